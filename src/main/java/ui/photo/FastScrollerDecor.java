/*
 * Draws fading scroll thumbs and tracks over a RecyclerView and turns a press on a thumb into a
 * drag that scrolls the list. The constructor registers the object as item decoration, touch
 * listener and, through a ScrollCallback, scroll listener. updateScrollPosition then sizes and
 * places each thumb from the list's scroll range, and onDrawOver paints them whenever the fade
 * animation is not out. The touch methods capture drags and call scrollBy. setState moves between
 * the hidden, visible and dragging states and reschedules hideRunnable, while showScrollbar
 * restarts the fade-in on the animator that the AnimatorCallback and UpdateCallback listen to.
 */
package ui.photo;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.k_2;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import animation.UpdateCallback;

import com.lanmebex.nexususb.importer.R;


import recycler.AnimatorCallback;
import recycler.ScrollCallback;

/**
 * Item decoration that adds visual scroll indication and fast scrolling to a RecyclerView.
 */
public final class FastScrollerDecor extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

	/* Internal variables */
	public final StateListDrawable verticalThumb;
	public final Drawable verticalTrack;
	public final StateListDrawable horizontalThumb;
	public final Drawable horizontalTrack;
	public final int verticalThumbWidth;
	public final int verticalTrackWidth;
	public final int horizontalThumbHeight;
	public final int horizontalTrackHeight;
	/**
	 * This is the smallest view extent in pixels on an axis for that axis to get a thumb in
	 * updateScrollPosition.
	 */
	public final int minRange;
	/**
	 * Inset in pixels at both ends of the drag range used by onTouchEvent.
	 */
	public final int margin;
	/**
	 * Animates from 0 to 1; showScrollbar restarts it from its current value.
	 */
	public final ValueAnimator animator;
	/**
	 * setState posts this on the RecyclerView. Each post is preceded by removeCallbacks, so at
	 * most one is pending.
	 */
	public final k_2 hideRunnable;
	public RecyclerView recyclerView;

	/* Dynamic values */
	public int state;
	/**
	 * Records the axis captured by the current drag: DRAG_X or DRAG_Y, or DRAG_NONE when nothing
	 * is held.
	 */
	public int dragState;
	/**
	 * Holds the last pointer coordinate on the axis, used as the start of the next move delta; it
	 * is reset to 0 on release.
	 */
	public float verticalDragPos;
	public float horizontalDragPos;
	/**
	 * Holds the start and end of the drag range, rewritten on every move as margin and view size
	 * minus margin.
	 */
	public final int[] verticalBounds;
	public final int[] horizontalBounds;
	/**
	 * Last measured size; onDrawOver compares it with the RecyclerView to notice a resize.
	 */
	public int viewWidth;
	public int viewHeight;
	public boolean verticalThumbVisible;
	/**
	 * Thumb length in pixels; verticalThumbOffset is the position of its centre along the track.
	 */
	public int verticalThumbLength;
	public int verticalThumbOffset;
	public boolean horizontalThumbVisible;
	public int horizontalThumbLength;
	public int horizontalThumbOffset;

	/* Dynamic animation values */
	public int animationState;

	/* Scroll fade constants */
	private final static int FADE_DELAY = 1200;

	/* Scroll thumb not showing */
	private static final int STATE_HIDDEN = 0;

	/* Scroll thumb visible and moving along with the scrollbar */
	private static final int STATE_VISIBLE = 1;

	/* Scroll thumb being dragged by user */
	private static final int STATE_DRAGGING = 2;

	/* Drag capture none. */
	private static final int DRAG_NONE = 0;

	/* Drag capture X. */
	private static final int DRAG_X = 1;

	/* Drag capture Y. */
	private static final int DRAG_Y = 2;

	/* Thumb is not being dragged and is a normal color. */
	public final static int[] EMPTY_STATE = new int[]{};

	/* Thumb is being dragged and is themed color. */
	public final static int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};

	/* Animation states. */
	private static final int ANIMATION_STATE_OUT = 0;
	private static final int ANIMATION_STATE_FADING_IN = 1;
	private static final int ANIMATION_STATE_FADING_OUT = 3;

	/* Duration of animations in ms. */
	private static final int ANIMATION_IN_DURATION = 500;

	/* Minimal touch target size. */
	public final int touchTargetSize;

	public FastScrollerDecor(@NonNull RecyclerView recyclerView,
			@NonNull StateListDrawable verticalThumbDrawable,
			@NonNull Drawable verticalTrackDrawable,
			@NonNull StateListDrawable horizontalThumbDrawable,
			@NonNull Drawable horizontalTrackDrawable, int defaultWidth, int minRange,
			int margin) {
		final ScrollCallback scrollCallback = new ScrollCallback(this, 1);
		this.viewWidth = 0;
		this.viewHeight = 0;
		verticalThumbVisible = false;
		horizontalThumbVisible = false;
		state = STATE_HIDDEN;
		dragState = DRAG_NONE;
		verticalBounds = new int[2];
		horizontalBounds = new int[2];
		animator = ValueAnimator.ofFloat(0, 1);
		animationState = ANIMATION_STATE_OUT;
		hideRunnable = new k_2(23, this);

		verticalThumb = verticalThumbDrawable;
		verticalTrack = verticalTrackDrawable;
		horizontalThumb = horizontalThumbDrawable;
		horizontalTrack = horizontalTrackDrawable;
		// Thickness is at least defaultWidth; for example, defaultWidth 8 and an intrinsic width
		// of 6 give 8.
		verticalThumbWidth = Math.max(defaultWidth, verticalThumbDrawable.getIntrinsicWidth());
		verticalTrackWidth = Math.max(defaultWidth, verticalTrackDrawable.getIntrinsicWidth());
		horizontalThumbHeight =
				Math.max(defaultWidth, horizontalThumbDrawable.getIntrinsicWidth());
		horizontalTrackHeight =
				Math.max(defaultWidth, horizontalTrackDrawable.getIntrinsicWidth());
		this.minRange = minRange;
		this.margin = margin;

		// Starts fully opaque.
		verticalThumb.setAlpha(255);
		verticalTrack.setAlpha(255);

		animator.addListener(new AnimatorCallback(this, 2));
		animator.addUpdateListener(
				new UpdateCallback(2, this));
		touchTargetSize = defaultWidth * 4;

		// Detach from a previous RecyclerView and attach to the new one
		final RecyclerView oldRecyclerView = this.recyclerView;
		if (oldRecyclerView != recyclerView) {
			if (oldRecyclerView != null) {
				oldRecyclerView.removeItemDecoration(this);
				// Also drops this as the intercepting touch listener.
				oldRecyclerView.removeOnItemTouchListener(this);
				oldRecyclerView.removeOnScrollListener(scrollCallback);
				this.recyclerView.removeCallbacks(hideRunnable);
			}
			this.recyclerView = recyclerView;
			// Registers for drawing, touch and scroll events; without these three calls nothing
			// would draw or respond.
			recyclerView.addItemDecoration(this);
			this.recyclerView.addOnItemTouchListener(this);
			this.recyclerView.addOnScrollListener(scrollCallback);
		}
	}

	/**
	 * Adds a fast scroller to the provided RecyclerView and disables its default scroll bars.
	 *
	 * @param recyclerView RecyclerView to add fast scroller onto.
	 */
	public static void attach(@NonNull RecyclerView recyclerView) {
		// The built-in scroll bars are turned off so that only these thumbs show.
		recyclerView.setVerticalScrollBarEnabled(false);
		recyclerView.setHorizontalScrollBarEnabled(false);
		final Resources res = recyclerView.getResources();
		// The constructor registers the new instance with the RecyclerView, so no reference is
		// kept here.
		new FastScrollerDecor(recyclerView,
				(StateListDrawable) res.getDrawable(R.drawable.scroll_thumb_selector),
				res.getDrawable(R.drawable.scroll_line_selector),
				(StateListDrawable) res.getDrawable(R.drawable.scroll_thumb_selector),
				res.getDrawable(R.drawable.scroll_line_selector),
				res.getDimensionPixelSize(R.dimen.fastscroll_default_thickness),
				res.getDimensionPixelSize(R.dimen.fastscroll_minimum_range),
				res.getDimensionPixelOffset(R.dimen.fastscroll_margin));
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView parent, @NonNull MotionEvent motionEvent) {
		// Only an ACTION_DOWN on a visible thumb starts capturing. Once dragging, every event is
		// intercepted so onTouchEvent, not the list, handles the gesture.
		if (state == STATE_VISIBLE) {
			boolean insideVerticalThumb = isPointOnVerticalThumb(motionEvent.getX(),
					motionEvent.getY());
			boolean insideHorizontalThumb = isPointOnHorizontalThumb(motionEvent.getX(),
					motionEvent.getY());
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
					&& (insideVerticalThumb || insideHorizontalThumb)) {
				// When a press lies on both thumbs, for example near the corner, the horizontal
				// one wins.
				if (insideHorizontalThumb) {
					dragState = DRAG_X;
					horizontalDragPos = (int) motionEvent.getX();
				} else if (insideVerticalThumb) {
					dragState = DRAG_Y;
					verticalDragPos = (int) motionEvent.getY();
				}
				setState(STATE_DRAGGING);
				return true;
			}
		} else if (state == STATE_DRAGGING) {
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(@NonNull RecyclerView parent, @NonNull MotionEvent motionEvent) {
		// While hidden, no thumb can be hit, so events are ignored.
		if (state == STATE_HIDDEN) {
			return;
		}
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			final boolean insideVerticalThumb = isPointOnVerticalThumb(motionEvent.getX(),
					motionEvent.getY());
			boolean insideHorizontalThumb = isPointOnHorizontalThumb(motionEvent.getX(),
					motionEvent.getY());
			if (insideVerticalThumb || insideHorizontalThumb) {
				if (insideHorizontalThumb) {
					dragState = DRAG_X;
					horizontalDragPos = (int) motionEvent.getX();
				} else if (insideVerticalThumb) {
					dragState = DRAG_Y;
					verticalDragPos = (int) motionEvent.getY();
				}
				setState(STATE_DRAGGING);
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
				state == STATE_DRAGGING) {
			verticalDragPos = 0;
			horizontalDragPos = 0;
			setState(STATE_VISIBLE);
			dragState = DRAG_NONE;
		} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE &&
				state == STATE_DRAGGING) {
			// Keeps the thumbs shown during the drag and cancels a fade-out already under way.
			showScrollbar();
			final int margin = this.margin;
			if (dragState == DRAG_X) {
				final float x = motionEvent.getX();
				horizontalBounds[0] = margin;
				horizontalBounds[1] = viewWidth - margin;
				// Clamps the pointer into the drag range so a finger past either end acts as the
				// end.
				final float scrollbarX = Math.max(margin,
						Math.min(horizontalBounds[1], x));
				// A pointer within 2 px of the thumb centre is ignored, and horizontalDragPos
				// keeps its old value.
				if (!(Math.abs(horizontalThumbOffset - scrollbarX) < 2)) {
					final float oldDragPos = horizontalDragPos;
					final int scrollRange = recyclerView.computeHorizontalScrollRange();
					final int scrollOffset = recyclerView.computeHorizontalScrollOffset();
					final int scrollbarRange = horizontalBounds[1] - horizontalBounds[0];
					int scrollDelta = 0;
					if (scrollbarRange != 0) {
						final int maxOffset = scrollRange - viewWidth;
						// The pointer travel is mapped onto the scrollable distance. For example,
						// a 1000 px view with margin 10 has a 980 px range, and a scroll range of
						// 5000 gives maxOffset 4000. Moving 98 px then scrolls 98 / 980 × 4000 =
						// 400 px.
						scrollDelta = (int) ((scrollbarX - oldDragPos) / scrollbarRange * maxOffset);
						final int newOffset = scrollOffset + scrollDelta;
						// A delta that would reach maxOffset or go below 0 is dropped whole, not
						// clamped, yet the drag position still advances.
						if (newOffset >= maxOffset || newOffset < 0) {
							scrollDelta = 0;
						}
					}
					if (scrollDelta != 0) {
						recyclerView.scrollBy(scrollDelta, 0);
					}
					horizontalDragPos = scrollbarX;
				}
			}
			// Mirrors the horizontal case on the vertical axis using height, verticalBounds and
			// scrollBy(0, delta).
			if (dragState == DRAG_Y) {
				final float y = motionEvent.getY();
				verticalBounds[0] = margin;
				verticalBounds[1] = viewHeight - margin;
				final float scrollbarY = Math.max(margin,
						Math.min(verticalBounds[1], y));
				if (!(Math.abs(verticalThumbOffset - scrollbarY) < 2)) {
					final float oldDragPos = verticalDragPos;
					final int scrollRange = recyclerView.computeVerticalScrollRange();
					final int scrollOffset = recyclerView.computeVerticalScrollOffset();
					final int scrollbarRange = verticalBounds[1] - verticalBounds[0];
					int scrollDelta = 0;
					if (scrollbarRange != 0) {
						final int maxOffset = scrollRange - viewHeight;
						scrollDelta = (int) ((scrollbarY - oldDragPos) / scrollbarRange * maxOffset);
						final int newOffset = scrollOffset + scrollDelta;
						if (newOffset >= maxOffset || newOffset < 0) {
							scrollDelta = 0;
						}
					}
					if (scrollDelta != 0) {
						recyclerView.scrollBy(0, scrollDelta);
					}
					verticalDragPos = scrollbarY;
				}
			}
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	@Override
	public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		// On a resize, the new size is stored, the scroller hides, and this frame draws nothing;
		// thumbs return after updateScrollPosition shows them again.
		if (viewWidth != recyclerView.getWidth() || viewHeight !=
				recyclerView.getHeight()) {
			viewWidth = recyclerView.getWidth();
			viewHeight = recyclerView.getHeight();
			setState(STATE_HIDDEN);
			return;
		}

		// Thumbs draw during any animation state other than out, including while fading.
		if (animationState != ANIMATION_STATE_OUT) {
			if (verticalThumbVisible) {
				final int verticalLeft = viewWidth - verticalThumbWidth;
				// The thumb's top is its centre minus half its length; for example, centre 500 and
				// length 250 give 375.
				final int verticalTop = verticalThumbOffset - verticalThumbLength / 2;
				verticalThumb.setBounds(0, 0, verticalThumbWidth, verticalThumbLength);
				verticalTrack.setBounds(0, 0, verticalTrackWidth, viewHeight);
				// In RTL the track sits at the left edge. The thumb is translated by its width and
				// then mirrored by scale(-1, 1), so it covers 0 to verticalThumbWidth. The reverse
				// scale and translate restore the canvas for the horizontal bar.
				if (recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
					verticalTrack.draw(canvas);
					canvas.translate(verticalThumbWidth, verticalTop);
					canvas.scale(-1, 1);
					verticalThumb.draw(canvas);
					canvas.scale(-1, 1);
					canvas.translate(-verticalThumbWidth, -verticalTop);
				} else {
					canvas.translate(verticalLeft, 0);
					verticalTrack.draw(canvas);
					canvas.translate(0, verticalTop);
					verticalThumb.draw(canvas);
					canvas.translate(-verticalLeft, -verticalTop);
				}
			}
			if (horizontalThumbVisible) {
				// horizontalLeft is the y of the bar's top edge (view height minus thickness), and
				// horizontalTop is the x of the thumb's left edge.
				final int horizontalLeft = viewHeight - horizontalThumbHeight;
				final int horizontalTop = horizontalThumbOffset - horizontalThumbLength / 2;
				horizontalThumb.setBounds(0, 0, horizontalThumbLength, horizontalThumbHeight);
				horizontalTrack.setBounds(0, 0, viewWidth, horizontalTrackHeight);
				canvas.translate(0, horizontalLeft);
				horizontalTrack.draw(canvas);
				canvas.translate(horizontalTop, 0);
				horizontalThumb.draw(canvas);
				// Undoes both translations so the canvas ends unchanged.
				canvas.translate(-horizontalTop, -horizontalLeft);
			}
		}
	}

	/**
	 * Places each thumb for the given scroll offsets: its length is the visible share of the track
	 * and its centre follows the middle of the visible part. A list shorter than its view, or a
	 * view smaller than minRange, gets no thumb on that axis; with none the scroller hides.
	 */
	public void updateScrollPosition(int offsetX, int offsetY) {
		final int verticalRange = recyclerView.computeVerticalScrollRange();
		verticalThumbVisible = verticalRange - viewHeight > 0 && viewHeight >= minRange;
		final int horizontalRange = recyclerView.computeHorizontalScrollRange();
		horizontalThumbVisible = horizontalRange - viewWidth > 0 && viewWidth >= minRange;
		if (!verticalThumbVisible && !horizontalThumbVisible) {
			if (state != STATE_HIDDEN) {
				setState(STATE_HIDDEN);
			}
			return;
		}
		if (verticalThumbVisible) {
			// For example, with a 1000 px view, a range of 4000 and offsetY 1500, the middle is
			// 2000. The thumb centre becomes 1000 × 2000 / 4000 = 500 and the length min(1000,
			// 1000 × 1000 / 4000) = 250.
			final float middle = offsetY + viewHeight / 2.0f;
			verticalThumbOffset = (int) (viewHeight * middle / verticalRange);
			verticalThumbLength = Math.min(viewHeight, viewHeight * viewHeight / verticalRange);
		}
		if (horizontalThumbVisible) {
			final float middle = offsetX + viewWidth / 2.0f;
			horizontalThumbOffset = (int) (viewWidth * middle / horizontalRange);
			horizontalThumbLength = Math.min(viewWidth, viewWidth * viewWidth / horizontalRange);
		}
		// A drag in progress keeps STATE_DRAGGING; the hidden or visible state becomes visible,
		// which reposts hideRunnable.
		if (state == STATE_HIDDEN || state == STATE_VISIBLE) {
			setState(STATE_VISIBLE);
		}
	}

	public boolean isPointOnHorizontalThumb(float posX, float posY) {
		// The hit area is a strip of thumb height along the bottom, spanning half the thumb length
		// each side of its centre; integer halving makes a 251 px thumb reach 125 px each way.
		return posY >= viewHeight - horizontalThumbHeight &&
				posX >= horizontalThumbOffset - horizontalThumbLength / 2 &&
				posX <= horizontalThumbOffset + horizontalThumbLength / 2;
	}

	public boolean isPointOnVerticalThumb(float posX, float posY) {
		// The vertical strip is at the left edge in RTL and at the right edge otherwise, matching
		// where onDrawOver draws it.
		return (recyclerView.getLayoutDirection() ==
				View.LAYOUT_DIRECTION_RTL ? posX <= verticalThumbWidth :
				posX >= viewWidth - verticalThumbWidth) &&
				posY >= verticalThumbOffset - verticalThumbLength / 2 &&
				posY <= verticalThumbOffset + verticalThumbLength / 2;
	}

	public void setState(int newState) {
		final k_2 hideRunnable = this.hideRunnable;
		final Drawable verticalThumb = this.verticalThumb;
		final RecyclerView recyclerView = this.recyclerView;
		// Entering a drag gives the vertical thumb its pressed look and cancels any pending
		// hideRunnable so the thumb cannot vanish mid-drag.
		if (newState == STATE_DRAGGING && state != STATE_DRAGGING) {
			verticalThumb.setState(PRESSED_STATE);
			recyclerView.removeCallbacks(hideRunnable);
		}
		// Hiding only redraws the list, whereas any other state restarts the fade-in.
		if (newState == STATE_HIDDEN) {
			recyclerView.invalidate();
		} else {
			showScrollbar();
		}
		// Leaving a drag restores the normal look and reposts hideRunnable after 1200 ms; a plain
		// show waits 1500 ms instead.
		if (state == STATE_DRAGGING && newState != STATE_DRAGGING) {
			verticalThumb.setState(EMPTY_STATE);
			recyclerView.removeCallbacks(hideRunnable);
			recyclerView.postDelayed(hideRunnable, FADE_DELAY);
		} else if (newState == STATE_VISIBLE) {
			recyclerView.removeCallbacks(hideRunnable);
			recyclerView.postDelayed(hideRunnable, FADE_DELAY + 300);
		}
		// The new state is stored last because every check above compares against the old one.
		state = newState;
	}

	public void showScrollbar() {
		final ValueAnimator animator = this.animator;
		switch (animationState) {
			// A fade-out is cancelled and then turned into a fade-in by falling through.
			case ANIMATION_STATE_FADING_OUT:
				animator.cancel();
				// fall through
			case ANIMATION_STATE_OUT:
				animationState = ANIMATION_STATE_FADING_IN;
				// Starting from the current animated value lets a half-faded thumb continue to
				// full without a jump.
				animator.setFloatValues((float) animator.getAnimatedValue(), 1);
				animator.setDuration(ANIMATION_IN_DURATION);
				animator.setStartDelay(0);
				animator.start();
				break;
			// Any other animation state, such as fading in, needs no restart.
			default:
				return;
		}
	}
}
