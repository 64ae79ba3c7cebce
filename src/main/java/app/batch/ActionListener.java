package app.batch;

/**
 * The host of file actions (UsbExplorerActivity): ActionViewModel's MessageHandler delivers the
 * action states to it.
 */
public interface ActionListener {
}
