package filecopy;

/**
 * The owner of a TransferPump (a FileResponse), told when the transfer ends.
 */
public interface TransferListener {
}
