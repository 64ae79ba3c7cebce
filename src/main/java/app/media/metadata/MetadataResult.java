package app.media.metadata;

/** What BaseExtractor.createThumbnail hands back: the metadata it read, or null. */
public interface MetadataResult {
}
