// Stand-in for the swipe-menu list library's row layout: a small working replacement written for
// this project. It holds a row's content view with a menu hidden past each side; a horizontal
// swipe scrolls a menu into view, and on release the row opens the menu (when more than half of
// it shows) or closes, animated. A menu that has finished opening tells its listener.
package com.baoyz.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeMenuLayout extends ViewGroup {
	private final View mContentView;
	private final SwipeMenuView mLeftView, mRightView;
	private float mDownX;
	private int mDownScroll;
	private boolean mOpen;
	private ValueAnimator mAnimator;

	public SwipeMenuLayout(View contentView, SwipeMenuView leftView, SwipeMenuView rightView) {
		super(contentView.getContext());
		mContentView = contentView;
		mLeftView = leftView;
		mRightView = rightView;
		addView(contentView);
		if (leftView != null)
			addView(leftView);
		addView(rightView);
	}

	public View getContentView() {
		return mContentView;
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void setPosition(int position) {
		if (mLeftView != null)
			mLeftView.mPosition = position;
		mRightView.mPosition = position;
	}

	// Scroll x is negative while the left menu shows and positive while the right one does.
	public void onSwipe(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mAnimator != null)
				mAnimator.cancel();
			mDownX = ev.getX();
			mDownScroll = getScrollX();
			break;
		case MotionEvent.ACTION_MOVE:
			int left = mLeftView == null ? 0 : mLeftView.getWidth();
			int x = mDownScroll - (int) (ev.getX() - mDownX);
			scrollTo(Math.max(-left, Math.min(mRightView.getWidth(), x)), 0);
			break;
		case MotionEvent.ACTION_UP:
			if (mLeftView != null && -getScrollX() > mLeftView.getWidth() / 2)
				smoothScrollTo(-mLeftView.getWidth(), mLeftView);
			else if (getScrollX() > mRightView.getWidth() / 2)
				smoothScrollTo(mRightView.getWidth(), mRightView);
			else
				smoothCloseMenu();
			break;
		}
	}

	public void smoothCloseMenu() {
		smoothScrollTo(0, null);
	}

	private void smoothScrollTo(final int x, final SwipeMenuView menu) {
		if (mAnimator != null)
			mAnimator.cancel();
		mOpen = menu != null;
		mAnimator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (menu != null && getScrollX() == x && menu.mOnMenuOpenListener != null)
					menu.mOnMenuOpenListener.onMenuOpen(menu);
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
		int height = mContentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		int menuHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mLeftView != null)
			mLeftView.measure(MeasureSpec.UNSPECIFIED, menuHeight);
		mRightView.measure(MeasureSpec.UNSPECIFIED, menuHeight);
		setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), height);
	}

	// The menus lie just outside the row's bounds, so scrolling brings them in.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mContentView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mContentView.getMeasuredWidth(),
				getPaddingTop() + mContentView.getMeasuredHeight());
		if (mLeftView != null)
			mLeftView.layout(-mLeftView.getMeasuredWidth(), 0, 0, b - t);
		mRightView.layout(r - l, 0, r - l + mRightView.getMeasuredWidth(), b - t);
	}
}
