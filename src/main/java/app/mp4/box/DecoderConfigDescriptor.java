package app.mp4.box;

/**
 * Holds the result of the tag 4 descriptor parse in BoxReader2: the object type indication, a
 * 6-bit stream type, a 24-bit buffer size, the maximum and average bit rates and the
 * decoder-specific info. That last field is null when no tag 5 follows.
 */
public final class DecoderConfigDescriptor {
    public final int avgBitRate;
    public final int bufferSizeDB;
    public final DecoderSpecificInfo decoderSpecificInfo;
    public final int maxBitRate;
    public final int objectTypeIndication;
    public final int streamType;

    public DecoderConfigDescriptor(int objectTypeIndication, int streamType, int bufferSizeDB, int maxBitRate, int avgBitRate, DecoderSpecificInfo decoderSpecificInfo) {
        this.objectTypeIndication = objectTypeIndication;
        this.streamType = streamType;
        this.bufferSizeDB = bufferSizeDB;
        this.maxBitRate = maxBitRate;
        this.avgBitRate = avgBitRate;
        this.decoderSpecificInfo = decoderSpecificInfo;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("DecoderConfigDescriptor{objectTypeIndication=");
        sb.append(this.objectTypeIndication);
        sb.append(", streamType=");
        sb.append(this.streamType);
        sb.append(", bufferSizeDB=");
        sb.append(this.bufferSizeDB);
        sb.append(", maxBitRate=");
        sb.append(this.maxBitRate);
        sb.append(", avgBitRate=");
        sb.append(this.avgBitRate);
        sb.append(", decoderSpecificInfo=");
        // A missing decoderSpecificInfo is appended as the text null.
        sb.append(this.decoderSpecificInfo);
        sb.append("}");
        return sb.toString();
    }
}
