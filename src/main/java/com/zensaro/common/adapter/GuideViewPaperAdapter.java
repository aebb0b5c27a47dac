/*
 * Feeds a fixed list of ready-made views to a ViewPager. Each view is its own page key, so pages
 * are added and removed without inflating anything.
 */
package com.zensaro.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页 ViewPager Adapter: 每页一个 View
 */
public class GuideViewPaperAdapter extends PagerAdapter {
	private List<View> pageViews = null;

	public GuideViewPaperAdapter(List<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews != null ? pageViews.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so identity is the whole test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view object is reused, so it must have been removed by destroyItem before it is
		// added again.
		container.addView(pageViews.get(position));
		return pageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
