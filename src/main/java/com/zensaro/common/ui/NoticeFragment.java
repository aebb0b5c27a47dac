/*
 * Drives a notice screen that moves through four panels shown by visibility: categories, the
 * notice list of one category, a web detail view, and a reply form with up to three picture slots.
 * Every server request is queued to TaskService as a ServiceTask with a numeric id and a parameter
 * map, and the outcome comes back through refresh(taskId, args), which updates list_type,
 * list_notice or imageList and notifies the adapters. curTypeIndex links the two lists: it is set
 * when a category is clicked, is read by every list and back request, and is shifted when a pushed
 * notice reorders the categories. onBackClick walks back one panel at a time and finally hands
 * control to a main fragment.
 */
package com.zensaro.common.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyImageViewHelper;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.NoticeAdapter;
import com.zensaro.common.adapter.NoticeTypeAdapter;
import com.zensaro.common.models.NoticeInfo;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.common.models.PictureInfo;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明:通知Fragment
 */
public class NoticeFragment extends MyFragmentBase implements IFragment,
		View.OnClickListener {

	private static boolean DEBUG = false;// 是否调试模式
	private List<NoticeTypeInfo> list_type;// 通知类型列表
	private NoticeTypeAdapter adapter_type;// 通知类型列表适配器
	/**
	 * Stays -1 until the first category click and is then used as an index into list_type; refresh
	 * for task 36 shifts it so it keeps pointing at the same category after reordering.
	 */
	private int curTypeIndex = -1;// 当前类型,从0开始
	private List<NoticeInfo> list_notice;// 通知列表
	private NoticeAdapter adapter_notice;// 通知列表适配器

	/**
	 * After resetImageList it holds exactly maxPicCnt slots, with filled slots first and blank
	 * PictureInfo entries (blank location) after them; deletePicture keeps that size by appending
	 * a new blank.
	 */
	private List<PictureInfo> imageList = null;// 图片列表
	private int maxPicCnt = 3;// 最大图片数
	/**
	 * Slot that the next picked or captured picture goes into; set by the image view clicks and
	 * read when refresh handles task 4.
	 */
	private int curPictureIndex = 0;// 当前图片下标
	/**
	 * Number of leading filled slots, recomputed by updateImageViewStatus; sendReply uses it to
	 * reject an empty reply and to decide whether to attach ImageList.
	 */
	private int curPictureCnt = 0;// 当前图片数

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// TAG is later used by MainActivity.removeFragmentByName in onBackClick, and FRAG_ID by
		// putToFragmentList in onResume.
		TAG = ".NoticeFragment";
		FRAG_ID = 40;

		View rootView = inflater.inflate(R.layout.notice_fragment, container,
				false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");

		MainActivity.putToFragmentList(FRAG_ID, this);

		// initUI runs on every resume, so listeners and adapters are rebuilt and categories are
		// requested again, while the data lists live in fields and survive between resumes.
		initUI(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Field initializers have already run at this point, so resetImageList sees maxPicCnt as 3 and
	 * creates three blank slots.
	 */
	public NoticeFragment() {
		list_type = new ArrayList<NoticeTypeInfo>();
		list_notice = new ArrayList<NoticeInfo>();
		imageList = new ArrayList<>();
		resetImageList();
		maxPicCnt = 3;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		// Every button and picture slot routes to onClick; rootView and getView() are the same
		// view here because onResume passes getView() in.
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);

		rootView.findViewById(R.id.btnBack_list).setOnClickListener(this);
		rootView.findViewById(R.id.btnBack_detail).setOnClickListener(this);
		rootView.findViewById(R.id.btnReply).setOnClickListener(this);
		rootView.findViewById(R.id.btnBack_reply).setOnClickListener(this);
		rootView.findViewById(R.id.btnOK_reply).setOnClickListener(this);
		getView().findViewById(R.id.imageView1).setOnClickListener(this);
		getView().findViewById(R.id.imageView2).setOnClickListener(this);
		getView().findViewById(R.id.imageView3).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon1).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon2).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon3).setOnClickListener(this);

		rootView.findViewById(R.id.panel_popup_mask).setOnClickListener(this);
		getView().findViewById(R.id.btn_pop_cancel).setOnClickListener(this);
		getView().findViewById(R.id.btn_camera).setOnClickListener(this);
		getView().findViewById(R.id.btn_picture).setOnClickListener(this);

		ListView typeListView = (ListView) getView().findViewById(
				R.id.list_type);
		adapter_type = new NoticeTypeAdapter(this.getActivity(), list_type);
		typeListView.setAdapter(adapter_type);
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NoticeTypeInfo item = list_type.get(position);

				// Only a different category (or the first pick) reloads; clicking the current
				// category again just reopens its list panel with the notices already loaded.
				if (curTypeIndex == -1 || curTypeIndex != position) {
					curTypeIndex = position;
					list_type.get(position).setNewMsgCnt(0);
					if (adapter_type != null)
						adapter_type.notifyDataSetChanged();

					// 切换通知分类,清空通知列表
					list_notice.clear();
					if (adapter_notice != null) {
						adapter_notice.notifyDataSetChanged();
					}
					// Start index 1 asks for the first page and also reattaches the load-more
					// listener.
					getNoticeList(1);
				}

				getView().findViewById(R.id.field_type).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);

				((TextView) getView().findViewById(R.id.title_list))
						.setText(item.getCategoryName());
				((TextView) getView().findViewById(R.id.title_detail))
						.setText(item.getCategoryName());
			}
		});

		MyPullRefreshListView noticeListView = (MyPullRefreshListView) getView()
				.findViewById(R.id.list);
		adapter_notice = new NoticeAdapter(this.getActivity(), list_notice);
		noticeListView.setAdapter(adapter_notice);
		noticeListView
				.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Start index 0 marks a pull-to-refresh, which refresh answers by
						// replacing the whole list.
						getNoticeList(0);
					}
				});
		// refresh may detach this listener when the first page is short; getNoticeList(1) attaches
		// it again.
		noticeListView.setOnLoadMoreListener(mOnLoadMoreListener);

		WebView webView = (WebView) getView().findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBlockNetworkImage(false);
		// With caching off, each detail page is fetched fresh instead of coming from the web
		// cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// onBackClick loads about:blank to clear the page when leaving the detail panel,
				// so that load does not raise the loading overlay.
				if (!MyUtils.isBlank(url) && !url.equals("about:blank")) {
					MyUIHelper.showProgressView(getActivity(),
							getString(R.string.msg_loading), getResources()
									.getColor(android.R.color.black));
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.getSettings().setBlockNetworkImage(false);
				// The overlay is hidden on finish and on error, so a failed load cannot leave it
				// on screen.
				MyUIHelper.hideProgressView(getActivity());
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				MyUIHelper.hideProgressView(getActivity());
			}
		});

		// Sent after adapter_type exists, so the task 37 result in refresh can notify it.
		getTypeList();

		EditText editContent = (EditText) rootView
				.findViewById(R.id.replyContent);
		editContent.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter, so the key only hides the keyboard instead of
				// inserting a line into the reply text.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					MyUIHelper.hideKeyBoard(getActivity());
					return true;
				}
				return false;
			}
		});

		// Syncs picture slot visibility and the count label with imageList, which may still hold
		// pictures from an earlier resume.
		updateImageViewStatus();
	}

	/**
	 * 获取通知类型列表
	 */
	private void getTypeList() {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		// Trunk type 1 matches the filter in refresh for task 36, which handles only notices of
		// that trunk type.
		params.put("NoticeTrunkType", 1);
		taskList.add(new ServiceTask(37, params));
		TaskService.AddToTaskQuene(false, taskList);// 将任务添加到Service里
	}

	/**
	 * 获取通知列表
	 * 
	 * @param startIndex
	 */
	private void getNoticeList(int startIndex) {
		// Start index 1 is the first page of a category; reattaching is needed because a short
		// first page earlier set the listener to null.
		if (startIndex == 1) {
			MyPullRefreshListView noticeListView = (MyPullRefreshListView) getView().findViewById(R.id.list);
			noticeListView.setOnLoadMoreListener(mOnLoadMoreListener);
		}

		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		// Reads list_type at curTypeIndex, so a category must already be chosen; the list panel
		// only becomes visible after a category click sets it.
		params.put("NoticeCategoryID", list_type.get(curTypeIndex).getCategoryID());
		params.put("NoticeCategoryName", list_type.get(curTypeIndex).getCategoryName());
		// Values used: 0 for refresh, 1 for the first page, and the current list size for more,
		// e.g. 10 loaded notices give 10, which refresh treats as load-more because it is above 1.
		params.put("StartIndex", startIndex);

		// The first and last loaded notices are sent only when there are some, giving the request
		// the boundaries of what is already shown.
		if (list_notice.size() > 0) {
			params.put("FirstNotice", list_notice.get(0));
			params.put("LastNotice", list_notice.get(list_notice.size() - 1));
		}

		taskList.add(new ServiceTask(39, params));
		TaskService.AddToTaskQuene(false, taskList);// 将任务添加到Service里
	}

	// 加载更多
	private MyPullRefreshListView.OnLoadMoreListener mOnLoadMoreListener = new MyPullRefreshListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			getNoticeList(list_notice.size());
		}
	};

	/**
	 * 重置回复窗口
	 */
	private void resetReplyView() {
		((EditText) getView().findViewById(R.id.replyContent)).setText("");
		// Reset before redraw, so every slot shows the add-picture background and the count drops
		// to zero.
		resetImageList();
		updateImageViews();
	}

	/**
	 * 重置图片列表
	 */
	private void resetImageList() {
		imageList.clear();
		for (int i = 0; i < maxPicCnt; i++) {
			PictureInfo picInfo = new PictureInfo();
			imageList.add(picInfo);
		}
	}

	/**
	 * 更新图片数据
	 * 
	 * @param index
	 * @param picInfo
	 */
	private void updataPicture(int index, PictureInfo picInfo) {
		// The existing slot object is updated in place, so imageList keeps its size and order.
		imageList.get(index).setName(picInfo.getName());
		imageList.get(index).setLocation(picInfo.getLocation());

		ImageView imageView = getImageView(index);
		if (imageView != null) {
			// showLocalImage's boolean result decides the case: true keeps the picture and
			// refreshes the slots; false deletes the file only when it lies under the notice cache
			// folder, where btn_camera puts captures, and then clears the slot.
			if (MyImageViewHelper.showLocalImage(imageView,
					picInfo.getLocation(), null)) {
				updateImageViewStatus();
			} else {
				// Prefixing "" turns a null location into the string "null", so startsWith cannot
				// throw.
				if (("" + picInfo.getLocation()).startsWith(APP_DATA.USER_DATA_CACHE_NOTICE + "/")) {
					MyFileHelper.deleteFile(picInfo.getLocation());
				}
				deletePicture(index);
			}
		}
	}

	/**
	 * 刪除图片
	 * 
	 * @param index
	 */
	private void deletePicture(int index) {
		// Removing shifts later pictures left and appending a blank keeps the size, e.g. [A, B,
		// blank] with slot 0 deleted becomes [B, blank, blank].
		imageList.remove(index);

		PictureInfo picInfo = new PictureInfo();
		imageList.add(picInfo);

		updateImageViews();
	}

	/**
	 * 更新图片界面
	 */
	private void updateImageViews() {
		for (int i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			// Slots with a location show their image; the rest get the add-picture background.
			if (imageView != null && !MyUtils.isBlank(info.getLocation())) {
				MyImageViewHelper.showLocalImage(imageView,
						info.getLocation(), null);
			} else {
				imageView.setBackgroundResource(R.drawable.addpicture);
			}
		}

		updateImageViewStatus();
	}

	/**
	 * 更新图片界面状态
	 */
	private void updateImageViewStatus() {
		int i;
		// Counts filled slots from the front and stops at the first blank one, showing each filled
		// slot with its delete icon.
		for (i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);

			if (imageView != null) {
				if (MyUtils.isBlank(info.getLocation())) {
					break;
				} else {
					imageView.setVisibility(View.VISIBLE);
					deleteIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		// The break leaves i at the first blank slot, e.g. [A, blank, blank] gives 1 and the label
		// "1/3"; three filled slots give 3.
		curPictureCnt = i;
		((TextView) getView().findViewById(R.id.addCount)).setText("附加图片："
				+ i + "/" + maxPicCnt);

		// The first blank slot stays visible without a delete icon so it acts as the add button;
		// with all slots filled nothing is shown here.
		if (i < imageList.size()) {
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.INVISIBLE);
			}
			++i;
		}

		// Blank slots after the add button are hidden, so pictures can only be added in order.
		if (i < imageList.size()) {
			for (; i < imageList.size(); i++) {
				ImageView imageView = getImageView(i);
				ImageView deleteIcon = getDeleteIcon(i);

				if (imageView != null) {
					imageView.setVisibility(View.INVISIBLE);
					deleteIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Maps slots 0 to 2 to their views and returns null for any other index.
	 */
	private ImageView getImageView(int index) {
		ImageView imageView = null;

		switch (index) {
		case 0:
			imageView = (ImageView) getView().findViewById(R.id.imageView1);
			break;
		case 1:
			imageView = (ImageView) getView().findViewById(R.id.imageView2);
			break;
		case 2:
			imageView = (ImageView) getView().findViewById(R.id.imageView3);
			break;
		}
		return imageView;
	}

	private ImageView getDeleteIcon(int index) {
		ImageView imageView = null;

		switch (index) {
		case 0:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon1);
			break;
		case 1:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon2);
			break;
		case 2:
			imageView = (ImageView) getView().findViewById(R.id.deleteIcon3);
			break;
		}
		return imageView;
	}

	/**
	 * 发送回复信息
	 */
	private void sendReply() {
		MyUIHelper.hideKeyBoard(getActivity());

		EditText replayContentView = (EditText) getView().findViewById(
				R.id.replyContent);
		String replayContent = "" + replayContentView.getText();

		// A reply needs text or at least one picture; whitespace-only text with no picture counts
		// as empty if MyUtils.isBlank treats it so.
		if (MyUtils.isBlank(replayContent) && curPictureCnt == 0) {
			MyUIHelper.showShortToast(getActivity(), "回复内容为空, 请先填写内容或者选择图片");

		} else {
			MyUIHelper.showProgressView(getActivity(),
					getString(R.string.msg_processing), getResources()
							.getColor(android.R.color.black));

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			// Notice id and title are read from the replyID and replyTitle views, not from a field
			// of this class.
			param.put("NoticeID",
					((TextView) getView().findViewById(R.id.replyID)).getText());
			param.put("NoticeTitle",
					((TextView) getView().findViewById(R.id.replyTitle))
							.getText());
			param.put("ReplyContent", replayContent);

			if (imageList != null && curPictureCnt > 0) {
				// The whole slot list is passed, trailing blank slots included; curPictureCnt only
				// decides whether it is attached.
				param.put("ImageList", imageList);
			}

			taskList.add(new ServiceTask(83,
					param));
			TaskService.AddToTaskQuene(false, taskList);// 将任务添加到Service里
		}
	}

	@Override
	public void onBackClick() {
		// Panels are checked from the deepest level down, so each back press leaves exactly one
		// level: reply, detail, list, then the fragment itself.
		if (getView().findViewById(R.id.field_reply).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
		} else if (getView().findViewById(R.id.field_detail).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			((WebView) getView().findViewById(R.id.webView))
					.loadUrl("about:blank");
		} else if (getView().findViewById(R.id.field_list).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_type).setVisibility(View.VISIBLE);

			// Leaving a category's list sends task 38 with its id; the result sets that category's
			// new message count through curTypeIndex.
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NoticeCategoryID", list_type.get(curTypeIndex).getCategoryID());
			taskList.add(new ServiceTask(38, params));
			TaskService.AddToTaskQuene(false, taskList);// 将任务添加到Service里
		} else {
			MainActivity.removeFragmentByName(TAG);

			Fragment fragment;
			// Style 1 selects MainFragment and any other value, including the default 2, selects
			// MainFragment_S2; an existing instance is reused before a new one is created.
			int style = MyUtils.getSharedPreference(getActivity()).getInt("Style",
					2);
			if (style == 1) {
				fragment = MainActivity.getFragmentByName(".MainFragment");
				if (fragment == null)
					fragment = new MainFragment();
			} else {
				fragment = MainActivity.getFragmentByName(".MainFragment_S2");
				if (fragment == null)
					fragment = new MainFragment_S2();
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, final Object args) {
		// Each branch casts args to a map and reads "Result" as an Integer; 0 is the success code
		// in every branch.
		if (taskId == 37) {// 获取通知类型列表
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");

			if (res == 0) {
				List<NoticeTypeInfo> tempList = (List<NoticeTypeInfo>) result
						.get("List");
				// The list is refilled in place, keeping the same object that adapter_type and the
				// click listener were built with.
				list_type.clear();
				list_type.addAll(tempList);
				if (adapter_type != null)
					adapter_type.notifyDataSetChanged();
			}

		} else if (taskId == 39) {// 获取通知列表
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");

			MyPullRefreshListView noticeListView = (MyPullRefreshListView) getView().findViewById(R.id.list);

			int _startIndex = (Integer) result.get("StartIndex");
			// Finishing the refresh or load-more spinner depends only on the start index, not on
			// success; start index 1 shows neither spinner.
			if (_startIndex == 0) {// 刷新
				MyUIHelper.showShortToast(getActivity(), "已更新");
				noticeListView.onRefreshComplete();
			} else if (_startIndex > 1) {
				noticeListView.onLoadMoreComplete();
			}

			if (res == 0) {
				List<NoticeInfo> tempList = (List<NoticeInfo>) result
						.get("List");

				// A first page under 10 items means there is nothing more to load, so load-more is
				// switched off until the next first-page request.
				if (_startIndex == 1 && tempList.size() < 10) {
					noticeListView.setOnLoadMoreListener(null);
				}
				if (_startIndex == 0) {
					list_notice.clear();
				}
				list_notice.addAll(tempList);
				if (adapter_notice != null)
					adapter_notice.notifyDataSetChanged();

				if (_startIndex == 0) {// 刷新
					// After a refresh the newest notice at index 0 becomes the summary shown on
					// the current category row.
					list_type.get(curTypeIndex).setLastNoticeInfo(list_notice.get(0).getTitle());
					list_type.get(curTypeIndex).setLastNoticeTime(list_notice.get(0).getTime());
					if (adapter_type != null)
						adapter_type.notifyDataSetChanged();
				}
			} else if (res == 5) {// 没有数据
				if (_startIndex == 1) {
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_data));
				} else if (_startIndex > 1) {
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_more_data));
				}
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		} else if (taskId == 36) {// 有新的通知信息
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");

			if (res == 0) {// 获取信息成功，
				NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo) result.get("NoticeTypeInfo");
				int noticeTrunkType = noticeTypeInfo.getTrunkType();
				if (noticeTrunkType == 1) {// 只处理本界面所请求类型的通知信息
					// The && short-circuit reads list_type at curTypeIndex only when the list
					// panel is visible, which implies a category was chosen.
					if (getView().findViewById(R.id.field_list).getVisibility() == android.view.View.VISIBLE
							&& list_type.get(curTypeIndex).getCategoryID().equals(noticeTypeInfo.getCategoryID())) {// 如果当前是显示该类型的通知列表,
						list_notice.add(0, (NoticeInfo) result.get("NoticeInfo"));
						if (adapter_notice != null)
							adapter_notice.notifyDataSetChanged();
					}

					// 将该类型移到通知类型列表的最前面
					int removedIndex = list_type.size();
					for (int i = 0; i < list_type.size(); i++) {
						String noticeCategoryName = "" + list_type.get(i).getCategoryName();
						if (noticeCategoryName.equals("" + noticeTypeInfo.getCategoryName())) {
							removedIndex = i;
							list_type.remove(i);
							break;
						}
					}

					list_type.add(0, noticeTypeInfo);
					// Keeps curTypeIndex on the same category: with the current one at 2 and the
					// match at 4, inserting at 0 shifts it to 3; a match at the current index
					// moves it to 0; a match below it leaves it unchanged.
					if (curTypeIndex == removedIndex) {
						curTypeIndex = 0;
					} else if (curTypeIndex != -1 && curTypeIndex < removedIndex) {
						curTypeIndex++;
					}
					if (adapter_type != null)
						adapter_type.notifyDataSetChanged();
				}
			}
		} else if (taskId == 38) {// 获取通知类型信息
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");

			if (res == 0) {// 获取成功
				list_type.get(curTypeIndex).setNewMsgCnt((Integer) result.get("NewMsgCnt"));
				if (adapter_type != null)
					adapter_type.notifyDataSetChanged();
			}
		} else if (taskId == 83) {// 提交回复
			// Hides the overlay that sendReply raised whatever the result, and the server's ErrMsg
			// is toasted in every case.
			MyUIHelper.hideProgressView(getActivity());

			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");

			if (res == 0) {// 回复成功
				getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
				// On success the form is emptied, so reopening the reply panel starts blank.
				resetReplyView();
			}
			MyUIHelper.showShortToast(getActivity(),
					result.get("ErrMsg") + "");

		} else if (taskId == 4) {// 选择完照片
			try {
				Map<String, Object> result = (Map<String, Object>) args;
				// Type 5001 carries a file path from the camera and 5002 a Uri from the gallery;
				// the picture goes into slot curPictureIndex.
				int type = (Integer) result.get("Type");
				Object data = result.get("Data");

				if (data != null) {
					PictureInfo picInfo = new PictureInfo();
					String srcFile;

					if (type == 5001) {// 拍照
						srcFile = data + "";
						if (!MyUtils.isBlank(srcFile)) {
							// The name is the text after the last slash, e.g. "/x/y/abc_temp.jpg"
							// gives "abc_temp.jpg".
							picInfo.setName("" + srcFile.substring(srcFile.lastIndexOf("/") + 1));
							picInfo.setLocation(srcFile);
							updataPicture(curPictureIndex, picInfo);
						}
					} else if (type == 5002) {// 从相册选择
						Uri uri = (Uri) data;
						srcFile = MyUtils.getRealPathByUri(getActivity(), uri)
								+ "";
						if (!MyUtils.isBlank(srcFile)) {
							String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));

							// A gallery picture gets a generated name from the current time and
							// UserCode, while its location stays the resolved original path.
							picInfo.setName(desFileName + ".jpg");
							picInfo.setLocation(srcFile);
							updataPicture(curPictureIndex, picInfo);
						}
					}
				}
			} catch (Exception e) {
				// A bad payload, such as a failed cast, is logged and the slots are left unchanged
				// instead of crashing.
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
		// Every back button, including the title bar one, steps back one panel through
		// onBackClick.
		case R.id.btnBack_detail:
		case R.id.btnBack_reply:
		case R.id.btnBack_list:
			onBackClick();
			break;

		case R.id.btnReply:
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_reply).setVisibility(View.VISIBLE);
			break;

		case R.id.btnOK_reply:
			if (MyNetHelper.isNetworkAvailable(getActivity())) {
				sendReply();
			} else {
				// Without a network the reply is not sent and the error for code 9 is shown.
				MyUIHelper.showErrMsg(getActivity(), 9);
			}
			break;

		case R.id.imageView1:
			MyUIHelper.hideKeyBoard(getActivity());
			// The index is stored before the chooser opens, so the later task 4 result knows which
			// slot to fill.
			curPictureIndex = 0;
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
			break;
		case R.id.deleteIcon1:
			deletePicture(0);
			break;
		case R.id.imageView2:
			MyUIHelper.hideKeyBoard(getActivity());
			curPictureIndex = 1;
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
			break;
		case R.id.deleteIcon2:
			deletePicture(1);
			break;
		case R.id.imageView3:
			MyUIHelper.hideKeyBoard(getActivity());
			curPictureIndex = 2;
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.VISIBLE);
			break;
		case R.id.deleteIcon3:
			deletePicture(2);
			break;

		case R.id.panel_popup_mask:
		case R.id.btn_pop_cancel:
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_camera:
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);

			String desFileName = MyUtils.makeDesFileName(
					MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0,
					MyUtils.getSharedPreference(getActivity()).getString(
							"UserCode", ""));
			// Captures go under the notice cache folder with a "_temp.jpg" suffix, which is what
			// lets updataPicture delete a capture it could not show.
			String filePath = APP_DATA.USER_DATA_CACHE_NOTICE + "/"
					+ desFileName + "_temp.jpg";

			MyImageUtils.openCameraImage(getActivity(), filePath);
			break;
		case R.id.btn_picture:
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			MyImageUtils.openLocalImage(getActivity(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
			break;
		default:
			break;
		}
	}
}
