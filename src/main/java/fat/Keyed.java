package fat;

/**
 * An object that can be looked up by key.
 */
public interface Keyed {

    /**
     * @return A key that can be used to access the object.
     */
    Object getKey();

}
