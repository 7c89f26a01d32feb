/*
 * Builds one equal-width TextView tab for each page of the bound ViewPager, titled by the
 * adapter's page titles. It keeps the tabs' selected state in step with the pager. The indicator
 * installs itself as the pager's page change listener and forwards every page event on to the
 * listener set through setOnPageChangeListener. setViewPager must run before setCurrentItem or
 * notifyDataSetChanged, since both read the pager.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one a page of the bound ViewPager, titled by its adapter.
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any listener already on the pager, so other listeners must be registered
		// through setOnPageChangeListener to keep getting events.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		selectTab(item);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		// Tabs are rebuilt from scratch, so call this again whenever the adapter's page count or
		// titles change.
		for (int i = 0; i < adapter.getCount(); i++) {
			// The final copy gives each click handler its own page index, rather than the loop
			// variable.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 16, 0, 16);
			tab.setTextColor(getResources().getColorStateList(android.R.color.tab_indicator_text));
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A click only moves the pager; the tab's selected state then follows through
					// onPageSelected.
					mViewPager.setCurrentItem(index);
				}
			});
			// Zero width with weight 1 splits the row equally, so with two pages each tab takes
			// half.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Rebuilding dropped every selection, so the tab of the pager's current page is marked
		// again.
		selectTab(mViewPager.getCurrentItem());
	}

	private void selectTab(int item) {
		// Exactly one tab ends up selected when item is in range; with two tabs and item 5, none
		// is.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == item);
	}

	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null)
			mListener.onPageSelected(position);
	}
}
