/*
 * Runs a six-page swipe introduction with a row of dot indicators, then moves on to MainActivity
 * once the last page is reached. initWidget inflates the pages, adds one dot ImageView per page to
 * the viewGroup container, and hands the pages to GuideViewPaperAdapter. The page-change listener
 * keeps the selected page's dot focused and the others plain. When a scroll reports the last page
 * as its position, it starts MainActivity and finishes this activity.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensaro.common.adapter.GuideViewPaperAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面 Activity
 */
public class GuidePageActivity extends Activity {
	private ViewPager viewPaper;
	private List<View> pageViews;
	private ImageView imageView;
	private ImageView[] imageViews;
	// 包裹滑动图片
	private ViewGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWidget();
	}

	// 初始化组件
	@SuppressLint("InflateParams")
	private void initWidget() {
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.guide_item01, null));
		pageViews.add(inflater.inflate(R.layout.guide_item02, null));
		pageViews.add(inflater.inflate(R.layout.guide_item03, null));
		pageViews.add(inflater.inflate(R.layout.guide_item04, null));
		pageViews.add(inflater.inflate(R.layout.guide_item05, null));
		pageViews.add(inflater.inflate(R.layout.guide_item06, null));
	

		// The array is sized from pageViews, so adding a guide layout above also adds its dot in
		// the loop below.
		imageViews = new ImageView[pageViews.size()];
		// 设置布局并获取装载滑动图片的ViewGroup和ViewPager
		setContentView(R.layout.guide_activity);
		group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPaper = (ViewPager) findViewById(R.id.guidePages);

		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(GuidePageActivity.this);
			// Each dot is 20 by 20 with 20 pixels of padding left and right.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageView.setPadding(20, 0, 20, 0);

			imageViews[i] = imageView;
			// Only dot 0 starts focused, matching the pager, which opens on page 0.
			if (i == 0) {
				// 默认选中第一张图片
				imageViews[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}

			group.addView(imageViews[i]);

		}

		viewPaper.setAdapter(new GuideViewPaperAdapter(pageViews));
		viewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// 更换背景色
				for (int i = 0; i < imageViews.length; i++) {
					// For example, with six pages and page 2 selected, dot 2 gets the focused
					// drawable and dots 0, 1, 3, 4 and 5 get the plain one.
					imageViews[arg0]
							.setBackgroundResource(R.drawable.page_indicator_focused);
					if (arg0 != i) {
						imageViews[i]
								.setBackgroundResource(R.drawable.page_indicator);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// 滑到最后一页时进入主界面
				if (arg0 == imageViews.length - 1) {
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}

}
