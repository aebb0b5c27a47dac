/*
 * Shows a pageable list of sent notices, either teacher or parent notices, chosen by a two-tab
 * bar, next to a web view detail pane. Each onResume hands the fragment to MainActivity under
 * FRAG_ID, empties the list, rewires the views and queues task 82 for the first page through
 * TaskService. Replies come back through refresh(taskId, obj): task 82 answers page, refresh and
 * load-more requests, and task 81 replaces the whole list. The list field is shared with the
 * adapter, so every change to it is followed by notifyDataSetChanged. The back and close buttons
 * either close the detail pane or switch to FaXianFragment.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.NoticeSendAdapter;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeSendListFragment extends MyFragmentBase implements View.OnClickListener, IFragment {

	/**
	 * The adapter is bound to this exact list object, so it is only cleared and refilled in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private List<NoticeInfo> list;
	private NoticeSendAdapter adapter;
	private LayoutInflater mInflater;

	// 列表
	private int isParent = 0;// 是否是家长通知 0：老师，1:家长

	public NoticeSendListFragment() {
		this.list = new ArrayList<NoticeInfo>();
	}

	/**
	 * The chosen value later becomes the checked tab, because the two tab buttons get ids 0 and 1.
	 */
	public NoticeSendListFragment(int isParent) {
		this.list = new ArrayList<NoticeInfo>();
		this.isParent = isParent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// TAG and FRAG_ID are set here, before onResume uses FRAG_ID to register the fragment and
		// the close handlers remove it by TAG.
		TAG = ".NoticeSendListFragment";
		FRAG_ID = 52;

		mInflater = inflater;

		View rootView = inflater.inflate(R.layout.notice_fragment_list_send,
				container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.putToFragmentList(FRAG_ID, this);

		// Clearing before initUI means the new adapter starts empty and the first request carries
		// no FirstNotice or LastNotice.
		list.clear();
		initUI(getView());

		getListData(1);
	}

	private MyPullRefreshListView.OnLoadMoreListener mOnLoadMoreListener = new MyPullRefreshListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			// Asks for the item after the last one held: with 10 notices loaded the request starts
			// at 11, while 1 means the first page and 0 a pull refresh.
			getListData(list.size() + 1);
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {

		getView().findViewById(R.id.btnBack_list).setOnClickListener(this);// 返回
		getView().findViewById(R.id.btn_close1).setOnClickListener(this);// 板块列表 返回
		rootView.findViewById(R.id.btnBack_detail).setOnClickListener(this);// 返回
		getView().findViewById(R.id.btn_close2).setOnClickListener(this);// 板块列表 返回

		// 列表初始化
		MyPullRefreshListView mListView = (MyPullRefreshListView) getView()
				.findViewById(R.id.list);
		// A fresh adapter is built on every resume, but always over the same list.
		adapter = new NoticeSendAdapter(getActivity(), list);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getListData(0);
			}
		});
		mListView.setOnLoadMoreListener(mOnLoadMoreListener);

		// 列表顶部tab初始化，老师通知，家长通知
		RadioGroup tabType = (RadioGroup) rootView
				.findViewById(R.id.tab_type1);
		// initUI runs on every resume, so the empty-group check keeps the two tabs from being
		// added again.
		if (tabType != null && tabType.getChildCount() == 0) {
			// Half the screen width goes to the first tab and the rest to the second: on a 1081 px
			// screen they get 540 and 541.
			int itemW = MyUtils.getScreenWidth(getActivity()) / 2;
			addTabMenu(tabType, "教师通知", 0, itemW);
			addTabMenu(tabType, "家长通知", 1, MyUtils.getScreenWidth(getActivity())
					- itemW * 1);// 剩余空间全部分给最后一个，填满整行
			// The tab is checked before the listener is attached, so this initial check does not
			// trigger a second load.
			tabType.check(isParent);

			tabType
					.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							MyUIHelper.hideKeyBoard(getActivity());
							try {
								// The old rows are cleared and shown as gone before isParent
								// changes and page 1 of the other kind is requested.
								switch (checkedId) {
								case 0:
									list.clear();
									if (adapter != null)
										adapter.notifyDataSetChanged();
									isParent = 0;
									getListData(1);
									break;
								case 1:
									list.clear();
									if (adapter != null)
										adapter.notifyDataSetChanged();
									isParent = 1;
									getListData(1);
									break;
								default:
									break;
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					});
		}

		WebView webView = (WebView) getView().findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// 设置支持JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置为false才能显示网页图片
		webSettings.setBlockNetworkImage(false);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 设置在webview内部刷新页面
		// setWebViewClient可以让网页中的超级链接在重定向 后在WebView里被打开而不是打开浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// No progress view is shown for an empty URL or about:blank, which is what
				// onBackClick loads when it closes the detail pane.
				if (!(MyUtils.isBlank(url) || url.equals("about:blank"))) {
					MyUIHelper.showProgressView(getActivity(),
							getString(R.string.msg_loading), getResources()
									.getColor(android.R.color.black));
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.getSettings().setBlockNetworkImage(false);// 设置为false才能显示网页图片
				MyUIHelper.hideProgressView(getActivity());
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Without this the progress view shown in onPageStarted would stay up after a
				// failed load, since onPageFinished is the only other place it is hidden.
				MyUIHelper.hideProgressView(getActivity());// 关闭进度条
			}
		});

	}

	/**
	 * 添加列表顶部菜单项
	 */
	@SuppressLint("InflateParams")
	private void addTabMenu(RadioGroup radioGroup, String name, int id,
			int itemWidth) {
		if (radioGroup != null) {
			RadioButton rdbtn;
			// Only a saved Style of 1 uses tabmenu_radiobutton; any other value, including the
			// default 2, uses the s2 layout.
			int theme = MyUtils.getSharedPreference(getActivity()).getInt(
					"Style", 2);
			if (theme == 1) {
				rdbtn = (RadioButton) mInflater.inflate(
						R.layout.tabmenu_radiobutton, null);
			} else {
				rdbtn = (RadioButton) mInflater.inflate(
						R.layout.s2_tabmenu_radiobutton, null);
			}
			rdbtn.setId(id);
			rdbtn.setText(name);
			// A width of 0 leaves the inflated button at its layout size and height.
			if (itemWidth != 0) {
				rdbtn.setWidth(itemWidth);
				rdbtn.setHeight(getResources().getDimensionPixelSize(
						R.dimen.tab_height));
			}
			radioGroup.addView(rdbtn);
		}
	}

	private void getListData(int startIndex) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IsParent", isParent);
		param.put("StartIndex", startIndex);
		// On an empty list the first and last notices are left out of the request; otherwise both
		// ends of the current list are sent with it.
		if (list.size() > 0) {
			param.put("FirstNotice", list.get(0));
			param.put("LastNotice", list.get(list.size() - 1));
		}
		// The reply for this task arrives in refresh with taskId 82 and echoes StartIndex and
		// IsParentNotice.
		taskList.add(new ServiceTask(82, param));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	public void onBackClick() {
		// While the detail pane is visible, back only returns to the list and blanks the web view;
		// only from the list does it leave the fragment.
		if (getView().findViewById(R.id.field_detail).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			((WebView) getView().findViewById(R.id.webView))
					.loadUrl("about:blank");
		} else {
			MainActivity.removeFragmentByName(TAG);
			Fragment frag = MainActivity.getFragmentByName(".FaXianFragment");
			if (frag == null)
				frag = new FaXianFragment();
			MyUIHelper.changeFragment(getActivity(), frag, 0);
		}
	}

	@Override
	public void refresh(int taskId, Object obj) {
		Map<String, Object> data;
		int result;
		int startIndex;

		if (taskId == 82) {
			data = (Map<String, Object>) obj;
			result = (Integer) data.get("Result");

			MyPullRefreshListView mListView = (MyPullRefreshListView) getView()
					.findViewById(R.id.list);
			startIndex = (Integer) data.get("StartIndex");
			// The spinners are stopped before the tab check below, so they end even when the reply
			// is discarded; a reply for page 1 stops neither.
			if (startIndex == 0) {
				MyUIHelper.showShortToast(getActivity(), "已更新");
				mListView.onRefreshComplete();
			} else if (startIndex > 1) {
				mListView.onLoadMoreComplete();
			}
			// A late reply for the other tab is not applied to the list shown now.
			if (isParent != (Integer) data.get("IsParentNotice"))
				return;

			// Only result 0 carries a list; 5 shows a no-data message and any other code goes to
			// showErrMsg.
			if (result == 0) {
				List<NoticeInfo> tempList = (List<NoticeInfo>) data.get("List");
				if (startIndex == 1) {
					// A first page shorter than 10 items means there is nothing more to load, so
					// load-more is switched off. A full first page or refresh turns it back on.
					if (tempList.size() < 10) {
						mListView.setOnLoadMoreListener(null);
					} else {
						mListView.setOnLoadMoreListener(mOnLoadMoreListener);
					}
				} else if (startIndex == 0 && tempList.size() >= 10) {
					mListView.setOnLoadMoreListener(mOnLoadMoreListener);
				}
				// A refresh replaces the current rows; page 1 and load-more replies are appended.
				if (startIndex == 0)
					list.clear();
				list.addAll(tempList);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (result == 5) {
				// For a refresh (start index 0) a result of 5 shows no message.
				if (startIndex == 1) {
					MyUIHelper.showShortToast(getActivity(),
							getString(R.string.errmsg_no_data));
				} else if (startIndex > 1) {
					MyUIHelper.showShortToast(getActivity(),
							getString(R.string.errmsg_no_more_data));
				}
			} else {
				MyUIHelper.showErrMsg(getActivity(), result);
			}
		} else if (taskId == 81) {
			// Task 81 swaps the whole list, but only when it is for the tab shown now.
			data = (Map<String, Object>) obj;
			int isParentNotice = (Integer) data.get("IsParentNotice");
			if (isParent == isParentNotice) {
				List<NoticeInfo> newList = (List<NoticeInfo>) data
						.get("NewList");
				list.clear();
				list.addAll(newList);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack_list:
		case R.id.btnBack_detail:
			onBackClick();
			break;
		case R.id.btn_close1:// 教学应用板块 返回
		case R.id.btn_close2:// 板块列表 返回
			// Unlike the back buttons, the close buttons skip the detail-pane check and always
			// switch to FaXianFragment, reusing a kept one when MainActivity has it.
			MainActivity.removeFragmentByName(TAG);
			Fragment frag = MainActivity.getFragmentByName(".FaXianFragment");
			if (frag == null)
				frag = new FaXianFragment();
			MyUIHelper.changeFragment(getActivity(), frag, 0);
			break;
		default:
			break;
		}
	}

}
