/*
 * Supplies a data source for reading.
 */
package media.metadata;

import storage.file.DataSource;

public interface SourceSupplier {
    DataSource getSource();
}
