package app.ui;

/**
 * Fragment/Activity implementing this interface can have its
 * items selected or deselected.
 */
public interface Selectable {
    
    /**
     * @return True if items may be selected else false.
     */
    boolean isSelectable();
}
