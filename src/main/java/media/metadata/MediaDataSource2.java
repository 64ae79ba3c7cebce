/*
 * Wraps either an in-memory ByteDataSource (type 0) or a FileNode (type 1) as image info.
 * getSource casts source according to type. If type is changed after construction, the cast in
 * getSource can fail.
 */
package media.metadata;

import storage.file.DataSource;
import storage.file.FileDataSource;
import storage.file.FileNode;

public final class MediaDataSource2 extends AbstractImageInfo implements SourceSupplier {
	public int type;
	public final Object source;
	
	public MediaDataSource2(ImageSize size, ByteDataSource dataSource) {
		super(size, (byte)0);
		type = 0;
		this.source = dataSource;
	}
	
	public MediaDataSource2(FileNode file) {
		this(file, ImageSize.UNKNOWN, (byte)0);
	}
	
	public MediaDataSource2(FileNode file, ImageSize size, byte sType) {
		super(size, sType);
		type = 1;
		this.source = file;
	}
	
	@Override
	public final DataSource getSource() {
		switch (type) {
			case 0:
				return (DataSource)source;
		}
		// Each call makes a new FileDataSource over the file.
		return new FileDataSource((FileNode)source);
	}
	
	@Override
	public final byte getFormatCode() {
		return 1;
	}
}
