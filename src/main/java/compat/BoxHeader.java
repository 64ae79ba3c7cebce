package compat;

/**
 * A tile set of TiledBitmapLayer (kind 9): the tiles by position and the sample size they were
 * decoded at.
 */
public final class BoxHeader {
    public final Object tiles;
    public final int sampleSize;

    public BoxHeader(Object tiles, int sampleSize, int kind) {
        this.tiles = tiles;
        this.sampleSize = sampleSize;
    }
}
