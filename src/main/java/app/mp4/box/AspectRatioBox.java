package app.mp4.box;

/**
 * A 'pasp' box; its spacing values are not kept.
 */
public final class AspectRatioBox {
}
