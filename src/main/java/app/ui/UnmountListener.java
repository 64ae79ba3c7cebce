package app.ui;

/**
 * A host that unmounts the volume chosen in the eject list (MainActivity).
 */
public interface UnmountListener {
    void unmountVolume(FileSummary summary);
}
