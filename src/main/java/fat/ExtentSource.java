package fat;

/**
 * Source of a file's extents.
 */
public interface ExtentSource {
    /**
     * @return Array of ClusterRun extents in a file's extent chain.
     */
    ClusterRun[] getExtents();

    /**
     * Combined length of the extents that getExtents returns.
     */
    long getTotalLength();
}
