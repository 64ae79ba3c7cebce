package fat;

/**
 * Marks the root node of a file system.
 */
public interface FileRoot {
}
