/*
 * Serves a fixed list of views as pager pages. A page is added to the container when instantiated
 * and removed when destroyed, and the page view itself is the key object. Titles come by position
 * from two string resources.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows the given views, one a page: the preloaded list, then the regional list.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final List<View> mPages;
	private final String[] mTitles;

	public ViewPagerAdapter(List<View> pages, Context context) {
		mPages = pages;
		// Only two titles exist, so the page list must hold at most two views for every position
		// to have a title.
		mTitles = new String[] { context.getString(R.string.common_aps), context.getString(R.string.regional_aps) };
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so an identity check
		// matches them.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles[position];
	}
}
