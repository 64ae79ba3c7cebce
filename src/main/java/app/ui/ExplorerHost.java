package app.ui;

/** The activity that hosts the explorer's screens. */
public interface ExplorerHost {
}
