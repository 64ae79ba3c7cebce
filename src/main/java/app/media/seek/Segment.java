package app.media.seek;

/** A chunk of an AVI file that a ChunkList keeps as its child. */
public interface Segment {
}
