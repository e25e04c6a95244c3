package jp.co.brivetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The scroll view of a playback timeline. It holds a MinutesImageView or HoursImageView and tells its
 * listener the time at the scroll position while scrolling, once the scroll has settled after a touch,
 * at touch up (the touched time), and at either edge, where the listener may turn the child to the next
 * or previous day. Touches are ignored while scrolling is disabled.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
	private static final int STOP_CHECK_MSEC = 100;

	private ChildImageView mChild;
	private ICustomHorizontalScrollView mListener;
	private boolean mEnableScrolling = true;
	private boolean mTouching = false;
	private boolean mPaging = false;
	private int mLastScrollX;

	/** Reports the stop once the scroll position holds still for a check interval. */
	private final Runnable mStopCheck = new Runnable() {
		public void run() {
			int x = getScrollX();
			if (mTouching || mChild == null || mListener == null) {
				return;
			}
			if (x != mLastScrollX) {
				mLastScrollX = x;
				postDelayed(this, STOP_CHECK_MSEC);
			} else {
				mListener.onHorizontalScrollStopped(mChild, mChild.getTime_origine(x));
			}
		}
	};

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildImageView(ChildImageView child) {
		mChild = child;
	}

	public void setOnHorizontalScrollViewListener(ICustomHorizontalScrollView listener) {
		mListener = listener;
	}

	public void setEnableScrolling(boolean enable) {
		mEnableScrolling = enable;
	}

	/** The child image views set their own size while they are measured: then they are measured again. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mChild != null && mChild.isLayoutRequested()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnableScrolling) {
			return false;
		}
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			removeCallbacks(mStopCheck);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			if (action == MotionEvent.ACTION_UP && mChild != null && mListener != null) {
				mListener.onHorizontalScrollTouchUp(mChild, mChild.getTime_touchpoint((int) ev.getX() + getScrollX()));
			}
			mLastScrollX = getScrollX();
			postDelayed(mStopCheck, STOP_CHECK_MSEC);
		}
		return handled;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mChild == null || mListener == null || mPaging) {
			return;
		}
		mListener.onHorizontalScrollChanged(mChild, mChild.getTime_origine(l));
		int max = getChildCount() > 0 ? getChildAt(0).getWidth() - getWidth() : 0;
		if (max > 0 && l > oldl && l >= max) {
			page(true, l);
		} else if (max > 0 && l < oldl && l <= 0) {
			page(false, l);
		}
	}

	/** At an edge: when the listener has turned the child's day, the same time is scrolled to in it. */
	private void page(boolean next, int x) {
		long time = mChild.getTime_origine(x);
		if (next ? mListener.onReqNextPage(mChild) : mListener.onReqPrevPage(mChild)) {
			mPaging = true;
			scrollTo(mChild.getScrollX(time), 0);
			// ends a fling, which would otherwise carry on from the old position
			smoothScrollBy(0, 0);
			mPaging = false;
		}
	}
}
