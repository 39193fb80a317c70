/*
 * Draws fading vertical and horizontal scrollbars over a RecyclerView and hit-tests their thumbs.
 * The constructor sizes the drawables, wires the show/hide animator, and registers this object
 * with the view as item decoration, item touch listener and scroll listener. onDrawOver paints the
 * track and thumb from the cached view size and the thumb position fields, and paints nothing
 * while the fade is fully out. setState moves between hidden, visible and dragging, fading in
 * through animateShow and posting the hide runnable after a delay. computeScrollOffset turns a
 * drag distance into a scroll amount.
 */
package widget.scrollbar;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class ScrollbarDecoration extends ItemDecoration {
	public final StateListDrawable verticalThumbDrawable;
	public final Drawable verticalTrackDrawable;
	public final StateListDrawable horizontalThumbDrawable;
	public final Drawable horizontalTrackDrawable;
	public final int verticalThumbWidth;
	public final int verticalTrackWidth;
	public final int horizontalThumbHeight;
	public final int horizontalTrackHeight;
	public final int marginStart;
	public final int marginEnd;
	public RecyclerView recyclerView;
	public int recyclerViewWidth;
	public int recyclerViewHeight;
	public int verticalThumbHeight;
	public int verticalThumbCenterY;
	public int horizontalThumbWidth;
	public int horizontalThumbCenterX;
	public boolean verticalThumbVisible;
	public boolean horizontalThumbVisible;
	public float verticalDragY;
	public float horizontalDragX;
	public final int[] verticalRange;
	public final int[] horizontalRange;
	public final ValueAnimator showHideAnimator;
	public int state;
	public int previousState;
	public int animationState;
	private static final int STATE_HIDDEN = 0;
	private static final int STATE_VISIBLE = 1;
	private static final int STATE_DRAGGING = 2;
	private static final int ANIMATION_STATE_OUT = 0;
	private static final int ANIMATION_STATE_FADING_IN = 1;
	private static final int ANIMATION_STATE_FADING_OUT = 3;
	public static final int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
	public static final int[] EMPTY_STATE_SET = {};
	public final ProgressRunnable hideRunnable;

	public ScrollbarDecoration(RecyclerView recyclerView, StateListDrawable verticalThumbDrawable, Drawable verticalTrackDrawable, StateListDrawable horizontalThumbDrawable, Drawable horizontalTrackDrawable, int defaultThickness, int marginStart, int marginEnd) {
		super();
		recyclerViewWidth = 0;
		recyclerViewHeight = 0;
		verticalThumbVisible = false;
		horizontalThumbVisible = false;
		state = STATE_HIDDEN;
		previousState = STATE_HIDDEN;
		verticalRange = new int[2];
		horizontalRange = new int[2];
		showHideAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
		animationState = ANIMATION_STATE_OUT;
		hideRunnable = new ProgressRunnable(this, 0);
		final ScrollListener scrollListener = new ScrollListener(this, 0);
		this.verticalThumbDrawable = verticalThumbDrawable;
		this.verticalTrackDrawable = verticalTrackDrawable;
		this.horizontalThumbDrawable = horizontalThumbDrawable;
		this.horizontalTrackDrawable = horizontalTrackDrawable;
		// Each thickness is at least defaultThickness. With 8 and an intrinsic width of 4 the
		// result is 8; with an intrinsic width of 12 it is 12.
		verticalThumbWidth = Math.max(defaultThickness, verticalThumbDrawable.getIntrinsicWidth());
		verticalTrackWidth = Math.max(defaultThickness, verticalTrackDrawable.getIntrinsicWidth());
		horizontalThumbHeight = Math.max(defaultThickness, horizontalThumbDrawable.getIntrinsicWidth());
		horizontalTrackHeight = Math.max(defaultThickness, horizontalTrackDrawable.getIntrinsicWidth());
		this.marginStart = marginStart;
		this.marginEnd = marginEnd;
		verticalThumbDrawable.setAlpha(255);
		verticalTrackDrawable.setAlpha(255);
		showHideAnimator.addListener(new ShowHideListener(this));
		showHideAnimator.addUpdateListener(new ThumbUpdateListener(this, 0));
		// Moves the decoration from any previously attached view to the new one. On the old view
		// it first drops every registration and the pending hide.
		RecyclerView oldRecyclerView = this.recyclerView;
		if(oldRecyclerView != recyclerView) {
			if(oldRecyclerView != null)  {
				LayoutManager layout = oldRecyclerView.mLayout;
				if(layout != null) {
					layout.assertNotInLayoutOrScroll("Cannot remove item decoration during a scroll  or layout");
				}
				oldRecyclerView.mItemDecorations.remove(this);
				// When no decorations remain, the view stops drawing itself only if its overscroll
				// mode is 2, View.OVER_SCROLL_NEVER; other modes keep drawing.
				if(oldRecyclerView.mItemDecorations.isEmpty()) {
					oldRecyclerView.setWillNotDraw(oldRecyclerView.getOverScrollMode() == 2);
				}
				oldRecyclerView.markItemDecorInsetsDirty();
				oldRecyclerView.requestLayout();
				RecyclerView oldView = this.recyclerView;
				oldView.mOnItemTouchListeners.remove(this);
				if(oldView.mInterceptingOnItemTouchListener == this) {
					oldView.mInterceptingOnItemTouchListener = null;
				}
				ArrayList scrollListeners = this.recyclerView.mScrollListeners;
				if(scrollListeners != null) {
					scrollListeners.remove(scrollListener);
				}
				this.recyclerView.removeCallbacks(hideRunnable);
			}
			this.recyclerView = recyclerView;
			if(recyclerView != null) {
				recyclerView.addItemDecoration(this);
				this.recyclerView.mOnItemTouchListeners.add(this);
				this.recyclerView.addOnScrollListener(scrollListener);
			}
		}
	}

	@Override
	public final void onDrawOver(Canvas canvas, RecyclerView parent) {
		// A size change refreshes the cached width and height, hides the bars and skips this
		// frame. The hit tests also read these cached values.
		if(recyclerViewWidth != recyclerView.getWidth() || recyclerViewHeight != recyclerView.getHeight()) {
			recyclerViewWidth = recyclerView.getWidth();
			recyclerViewHeight = recyclerView.getHeight();
			setState(STATE_HIDDEN);
			return;
		}
		if(animationState != ANIMATION_STATE_OUT) {
			if(verticalThumbVisible) {
				// For example, a width of 1080 and a thumb width of 24 give x = 1056; a centre of
				// 500 and a height of 200 give top = 400.
				int x = recyclerViewWidth - verticalThumbWidth;
				int top = verticalThumbCenterY - verticalThumbHeight / 2;
				Drawable thumbDrawable = verticalThumbDrawable;
				thumbDrawable.setBounds(0, 0, verticalThumbWidth, verticalThumbHeight);
				Drawable trackDrawable = verticalTrackDrawable;
				trackDrawable.setBounds(0, 0, verticalTrackWidth, recyclerViewHeight);
				// Layout direction 1 is RTL, so the track stays at the left edge. The thumb is
				// translated by its width and mirrored with scale(-1, 1), so it covers 0 to
				// verticalThumbWidth. Both transforms are then undone in reverse order.
				if(recyclerView.getLayoutDirection() == 1) {
					trackDrawable.draw(canvas);
					canvas.translate(verticalThumbWidth, top);
					canvas.scale(-1.0F, 1.0F);
					thumbDrawable.draw(canvas);
					canvas.scale(-1.0F, 1.0F);
					canvas.translate(-verticalThumbWidth, -top);
				}
				else {
					canvas.translate(x, 0.0F);
					trackDrawable.draw(canvas);
					canvas.translate(0.0F, top);
					thumbDrawable.draw(canvas);
					canvas.translate(-x, -top);
				}
			}
			if(horizontalThumbVisible) {
				// The horizontal bar sits along the bottom edge: y is the height minus the thumb
				// height, and left is the centre minus half the thumb width.
				int y = recyclerViewHeight - horizontalThumbHeight;
				int left = horizontalThumbCenterX - horizontalThumbWidth / 2;
				Drawable thumbDrawable = horizontalThumbDrawable;
				thumbDrawable.setBounds(0, 0, horizontalThumbWidth, horizontalThumbHeight);
				Drawable trackDrawable = horizontalTrackDrawable;
				trackDrawable.setBounds(0, 0, recyclerViewWidth, horizontalTrackHeight);
				canvas.translate(0.0F, y);
				trackDrawable.draw(canvas);
				canvas.translate(left, 0.0F);
				thumbDrawable.draw(canvas);
				canvas.translate(-left, -y);
			}
		}
	}

	public final boolean isPointOnHorizontalThumb(float x, float y) {
		// Only the bottom strip counts. With a centre of 300 and a width of 100, x from 250 to 350
		// hits; the half-width uses integer division.
		return(y >= (recyclerViewHeight - horizontalThumbHeight)) && (x >= (horizontalThumbCenterX - horizontalThumbWidth / 2)) && (x <= (horizontalThumbCenterX + horizontalThumbWidth / 2));
	}

	public final boolean isPointOnVerticalThumb(float x, float y) {
		int layoutDirection = recyclerView.getLayoutDirection();
		int threshold = verticalThumbWidth;
		// In RTL the thumb is on the left, so x must not exceed the thumb width; otherwise x must
		// reach the right-hand strip.
		if(layoutDirection == 1) {
			if(x > threshold) return false;
		}
		else if(x < (recyclerViewWidth - threshold)) return false;
		return(y >= (verticalThumbCenterY - verticalThumbHeight / 2)) && (y <= (verticalThumbCenterY + verticalThumbHeight / 2));
	}

	public final void setState(int newState) {
		ProgressRunnable runnable = hideRunnable;
		Drawable thumb = verticalThumbDrawable;
		// Entering a drag shows the pressed thumb and cancels any pending hide, so the bar cannot
		// fade under the finger.
		if (newState == STATE_DRAGGING && this.state != STATE_DRAGGING) {
			thumb.setState(PRESSED_STATE_SET);
			this.recyclerView.removeCallbacks(runnable);
		}
		if (newState == STATE_HIDDEN) {
			this.recyclerView.invalidate();
		} else {
			this.animateShow();
		}
		// Leaving a drag schedules the hide 1200 ms out, and becoming visible schedules it 1500 ms
		// out. Removing callbacks first keeps only one hide pending.
		if (this.state == STATE_DRAGGING && newState != STATE_DRAGGING) {
			thumb.setState(EMPTY_STATE_SET);
			this.recyclerView.removeCallbacks(runnable);
			this.recyclerView.postDelayed(runnable, 1200);
		} else if (newState == STATE_VISIBLE) {
			this.recyclerView.removeCallbacks(runnable);
			this.recyclerView.postDelayed(runnable, 1500);
		}
		// state is assigned last because the checks above compare newState with the old state.
		this.state = newState;
	}

	public final void animateShow() {
		int animationState = this.animationState;
		ValueAnimator animator = this.showHideAnimator;
		// Only a hidden or fading-out bar restarts the fade; any other animation state is left
		// alone.
		if(animationState == ANIMATION_STATE_OUT || animationState == ANIMATION_STATE_FADING_OUT) {
			if(animationState == ANIMATION_STATE_FADING_OUT) {
				animator.cancel();
			}
			this.animationState = ANIMATION_STATE_FADING_IN;
			// Starting from the current animated value lets a reversed fade-out carry on smoothly
			// instead of jumping to 0.
			float currentValue = (float) animator.getAnimatedValue();
			animator.setFloatValues(new float[] { currentValue, 1.0F });
			animator.setDuration(500L);
			animator.setStartDelay(0L);
			animator.start();
		}
	}

	public static int computeScrollOffset(float startDrag, float endDrag, int[] trackRange, int recyclerViewWidth, int currentOffset, int thumbWidth) {
		// Example: with track [0, 1000], a view of 1080 and a thumb of 80, maxScroll is 1000. A
		// drag from 100 to 150 gives 50, and with currentOffset 200 the target 250 is in range, so
		// 50 is returned.
		int trackLength = trackRange[1] - trackRange[0];
		// An empty track returns 0 rather than dividing by a zero length.
		if(trackLength == 0) return 0;
		int maxScroll = recyclerViewWidth - thumbWidth;
		int scrollOffset = (int) (((endDrag - startDrag) / trackLength * maxScroll));
		int result = currentOffset + scrollOffset;
		// A target below 0, or at or past maxScroll, gives 0, so nothing scrolls instead of
		// clamping.
		if(result < maxScroll && result >= 0) return scrollOffset;
		return 0;
	}
}
