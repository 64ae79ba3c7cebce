package ntfs;

/**
 * Marker for what index and attribute code is handed to read more records: the NTFS volume.
 */
public interface IoContext {
}
