/*
 * Draws one dot per adapter page and a filled dot that slides between dots as the bound ViewPager
 * scrolls, and turns taps into one-page moves. setViewPager must be called first: it makes this
 * view the pager's page-change listener, and setCurrentItem dereferences the pager without a
 * check. The pager's callbacks update mCurrentPage, mPageOffset and mScrollState, which onDraw
 * reads. Each callback is then forwarded to the listener given to setOnPageChangeListener.
 */
package com.evdaro.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws one small circle per page of the bound ViewPager, centred in the view, and a filled circle
 * over the current page that moves along while the pages scroll. A tap left or right of the centre
 * moves one page back or on.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mPageOffset;
	private int mScrollState;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 3 dp turned into pixels, so dots keep their size across screen densities.
		// The spacing between dot centres is three radii.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPaintPage.setColor(0xFFCCCCCC);
		mPaintFill.setColor(0xFF444444);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		float spacing = 3 * mRadius;
		// Centres the row: for width 200, radius 3 and 5 pages, spacing is 9, and left = (200 -
		// 36) / 2 = 82, giving dots at 82 to 118 around 100.
		float left = (getWidth() - (count - 1) * spacing) / 2f;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, centerY, mRadius, mPaintPage);
		}
		if (count > 0) {
			// The fill sits between dots while scrolling: page 1 with offset 0.5 draws at 82 + 1.5
			// * 9 = 95.5, halfway between 91 and 100.
			canvas.drawCircle(left + (mCurrentPage + mPageOffset) * spacing, centerY, mRadius, mPaintFill);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A lift left of the middle steps back and one right of it steps on. The bounds check
			// drops moves past the first or last page.
			int page = mViewPager.getCurrentItem() + (event.getX() < getWidth() / 2f ? -1 : 1);
			if (page >= 0 && page < mViewPager.getAdapter().getCount()) {
				mViewPager.setCurrentItem(page);
			}
		}
		// Returning true also consumes ACTION_DOWN, which Android needs in order to deliver the
		// later ACTION_UP here.
		return true;
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// During a drag or settle, onPageScrolled already moves the fill, so the jump to the
		// selected page is applied only when idle.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPageOffset = 0;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
