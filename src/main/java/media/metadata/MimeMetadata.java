/*
 * Metadata base class that adds a mime entry, stored under key 1026, to the field text whenever
 * that entry is present.
 */
package media.metadata;

public abstract class MimeMetadata extends MediaMetadata2 {
    public static final Short FORMAT_KEY = (short)1024;

    public MimeMetadata(int type) {
        super(type);
    }

    @Override
    public void appendFields(StringBuilder builder) {
        super.appendFields(builder);
        String mime = (String) get((short) 1026);
        if (mime != null) {
            builder.append(",mime=");
            builder.append(mime);
        }
    }
}
