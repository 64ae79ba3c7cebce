/*
 * Video metadata of type 4 whose field text adds the width and height, only when both are present,
 * and the frame rate.
 */
package media.metadata;

public final class VideoMetadata extends MimeMetadata {
    public VideoMetadata() {
        super(4);
    }

    @Override
    public final void appendFields(StringBuilder builder) {
        super.appendFields(builder);
        // Values under keys 512 to 514 must be stored as Integer and Float, or these casts throw.
        Integer width = (Integer) get((short) 512);
        Integer height = (Integer) get((short) 513);
        if (width != null && height != null) {
            builder.append(",width=");
            builder.append(width);
            builder.append(",height=");
            builder.append(height);
        }
        Float fps = (Float) get((short) 514);
        if (fps != null) {
            builder.append(",fps=");
            builder.append(fps);
        }
    }
}
