package storage;

/** The file-system manager's slots that the documents provider offers as roots. */
public enum RootType {
    FIRST, SECOND
}
