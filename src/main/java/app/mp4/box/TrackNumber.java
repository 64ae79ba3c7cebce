package app.mp4.box;

/**
 * The value of a 'trkn' item: track number and track count.
 */
public final class TrackNumber {
    public final int number;
    public final int total;

    public TrackNumber(int number, int total) {
        this.number = number;
        this.total = total;
    }

    @Override
    public String toString() {
        return number + "/" + total;
    }
}
