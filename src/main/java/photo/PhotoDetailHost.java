package photo;

/**
 * The pager that hosts zoomable photo pages (DetailPagerFragment); a ScalingBitmapView keeps it.
 */
public interface PhotoDetailHost {
}
