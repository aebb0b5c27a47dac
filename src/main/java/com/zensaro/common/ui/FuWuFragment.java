/*
 * Shows a web page built from a service URL plus the stored UserCode in an in-app WebView, whose
 * page title and history drive the title bar. Each resume registers the fragment, configures the
 * WebView and its listeners in initUI, then reloads the page in updateUI. The isReady flag is true
 * between resume and pause, and it gates the progress view and title updates so page callbacks
 * arriving later do not change a fragment that is no longer in front. Back steps through web
 * history first and only then returns to the style's home screen, while the bottom bar switches
 * directly to the other main screens.
 */
package com.zensaro.common.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.MyWebChromeClient;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WoDeFragment;

public class FuWuFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
	private static final boolean DEBUG = false;

	private WebView webView = null;
	/**
	 * True from onCreateView and onResume until onPause; the WebViewClient callbacks read it
	 * before showing progress or changing the title.
	 */
	private boolean isReady = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".FuWuFragment";
		FRAG_ID = 42;
		isReady = true;

		// 根据系统设置决定展现哪种样式
		int styleID = MyUtils.getSharedPreference(getActivity()).getInt("Style", 2);

		View rootView;
		// Only Style 1 selects fuwu_fragment, while the default 2 and any other value use the s2
		// layout.
		if (styleID == 1) {
			rootView = inflater.inflate(R.layout.fuwu_fragment, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fuwu_fragment_s2, container, false);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		isReady = true;
		MainActivity.putToFragmentList(FRAG_ID, this);

		initUI(getView());
		// updateUI must run after initUI because it loads the page into the webView that initUI
		// looks up and configures.
		updateUI(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
		isReady = false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);

		webView = (WebView) rootView.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// On a mobile network, images are held back while the page loads. onPageFinished always
		// lifts the block, so images arrive after the rest of the page.
		webSettings.setBlockNetworkImage(MyNetHelper.getNetworkType(getActivity()) == MyNetHelper.NETWORK_TYPE_MOBILE);
		// LOAD_NO_CACHE makes every load go to the network, so each resume shows current content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Progress is shown only while the fragment is resumed, and it is hidden again by
				// onPageFinished or onReceivedError.
				if (isReady) {
					MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_loading), getResources()
							.getColor(android.R.color.black));
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.getSettings().setBlockNetworkImage(false);

				MyUIHelper.hideProgressView(getActivity());

				// 获取WebView中当前页面的Title，并显示
				try {
				// The title is updated only while resumed and when the layout has a title view.
				// Any exception here is logged, so the callback never throws.
				if (isReady && getView().findViewById(R.id.title) != null) {
					String title = webView.getTitle();

					// A blank title or the error-page title is ignored and the previous title
					// stays. One specific page title hides the back button, and any other title
					// shows it.
					if (!MyUtils.isBlank(title) && !title.equals("运行时错误")) {
						try{
							if (title.equals("教师服务")) {
								getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
							} else {
								getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
							}

						} catch (Exception e){
							MyExceptionHelper.printStackTrace(e);
						}

						((TextView) getView().findViewById(R.id.title)).setText(title);
					}
				}
			} catch (Exception e){
				MyExceptionHelper.printStackTrace(e);
			};
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			MyUIHelper.hideProgressView(getActivity());
		}

		// 跳转到新页面时仍然为本webview显示
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			// A non-null URL is loaded into this same WebView and the back button is shown,
			// because following a link leaves a page to go back to. A null URL returns true, so
			// nothing is loaded.
			if (url != null) {
				view.loadUrl(url);
				getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
			} else {
				result = true;
			}

			return result;
		}
	}

			);
			webView.setWebChromeClient(new MyWebChromeClient());

			RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
			// The fragment's own tab is checked before the listener is set, so this check does not
			// fire a switch.
			bottomBar.check(R.id.btn_fuwu);
			bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Fragment fragment = null;
					switch (checkedId) {
					case R.id.btn_faxian:
						fragment = MainActivity.getFragmentByName(".FaXianFragment");
						if (fragment == null) {
							fragment = new FaXianFragment();
						}
						break;
					case R.id.btn_tongxunlu:
						fragment = MainActivity.getFragmentByName(".ContactsFragment");
						if (fragment == null) {
							fragment = new ContactsFragment();
						}
						break;
					case R.id.btn_wode:
						fragment = MainActivity.getFragmentByName(".WoDeFragment");
						if (fragment == null) {
							fragment = new WoDeFragment();
						}
						break;
					case R.id.btn_goutong:
						// This tab leads to the style's home screen through homeFragment rather
						// than to a fixed fragment.
						fragment = homeFragment();
						break;
					}

					if (fragment != null) {
						// Only a matched tab removes this fragment's registration and switches
						// screens; an unmatched id does nothing.
						MainActivity.removeFragmentByName(TAG);
						MyUIHelper.changeFragment(getActivity(), fragment, 0);
					}
				}
			});
		}

		protected void updateUI(View rootView) {
			try {
				// UserCode defaults to an empty string, and the link is the constant prefix with
				// the code appended.
				String userCode = MyUtils.getSharedPreference(getActivity()).getString("UserCode", "");
				String link = APP_DEFINE.SERVICE_PAGE_URL + userCode;
				MyLogger.d(DEBUG, TAG, "Link=" + link);
				if (!TextUtils.isEmpty(link)) {
					webView.loadUrl(link);
				}

			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		@Override
		public void onBackClick() {
			// After stepping back, the title back button is hidden as soon as no earlier page
			// remains.
			if (webView.canGoBack()) {
				webView.goBack();

				if (!webView.canGoBack()) {
					getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
				}

			} else {
				// With no web history left, any progress view is hidden before switching, since
				// only a page finish or error would otherwise hide it.
				MyUIHelper.hideProgressView(getActivity());

				MyUIHelper.changeFragment(getActivity(), homeFragment(), 0);
			}
		}

		/**
		 * The home screen of the current style: MainFragment for style 1, else MainFragment_S2.
		 */
		private Fragment homeFragment() {
			Fragment fragment;
			if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
				fragment = MainActivity.getFragmentByName(".MainFragment");
				if (fragment == null) {
					fragment = new MainFragment();
				}
			} else {
				fragment = MainActivity.getFragmentByName(".MainFragment_S2");
				if (fragment == null) {
					fragment = new MainFragment_S2();
				}
			}
			return fragment;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_titleLeft:
				onBackClick();
				break;
			}
		}

		/**
		 * No task results are handled here; the page content comes only from the WebView.
		 */
		@Override
		public void refresh(int taskId, Object args) {
		}
	}
