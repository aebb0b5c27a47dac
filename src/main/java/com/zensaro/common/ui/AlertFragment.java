/*
 * Shows a pull-to-refresh, pageable list of notices from one fixed category, a detail pane with a
 * WebView, and a reply pane that takes text plus up to three pictures. List loads (task 39) and
 * replies (task 83) are queued on TaskService as ServiceTask objects, and their results are
 * handled in refresh. refresh also prepends pushed notices (task 36) and places picked pictures
 * (task 4) into the slot chosen in onClick. The notice list, the picture slots in imageList and
 * the counters curPictureIndex and curPictureCnt are shared by these paths. onResume registers the
 * fragment with MainActivity and rebuilds the whole UI.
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
import android.widget.EditText;
import android.widget.ImageView;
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
 * The panes field_list, field_detail and field_reply are switched by visibility. onClick opens the
 * reply pane, and onBackClick steps back from reply to detail to list, then leaves the fragment.
 */
public class AlertFragment extends MyFragmentBase implements IFragment, View.OnClickListener {
	private static boolean DEBUG = false;

	private NoticeAdapter adapter;
	
	/**
	 * The field initializer has already set maxPicCnt to 3 when resetImageList runs, so imageList
	 * starts with three blank slots.
	 */
	public AlertFragment() {
		imageList = new ArrayList<PictureInfo>();
		resetImageList();
		maxPicCnt = 3;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here because onResume registers the fragment under FRAG_ID and
		// onBackClick removes it by TAG.
		TAG = ".AlertFragment";
		FRAG_ID = 41;
        View v = inflater.inflate(R.layout.alert_fragment, container, false);
        return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		
		MainActivity.putToFragmentList(FRAG_ID, this);
		// initUI runs on every resume, so listeners, adapter and notice list are rebuilt and
		// reloaded each time the fragment comes back.
		initUI(getView());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View v) {
		v.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		v.findViewById(R.id.btnBack_detail).setOnClickListener(this);
		v.findViewById(R.id.btnReply).setOnClickListener(this);
		v.findViewById(R.id.btnBack_reply).setOnClickListener(this);
		v.findViewById(R.id.btnOK_reply).setOnClickListener(this);
		getView().findViewById(R.id.imageView1).setOnClickListener(this);
		getView().findViewById(R.id.imageView2).setOnClickListener(this);
		getView().findViewById(R.id.imageView3).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon1).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon2).setOnClickListener(this);
		getView().findViewById(R.id.deleteIcon3).setOnClickListener(this);
		v.findViewById(R.id.panel_popup_mask).setOnClickListener(this);
		getView().findViewById(R.id.btn_pop_cancel).setOnClickListener(this);
		getView().findViewById(R.id.btn_camera).setOnClickListener(this);
		getView().findViewById(R.id.btn_picture).setOnClickListener(this);
		
		// Clearing first means the initial request below carries no FirstNotice or LastNotice, and
		// any previous adapter is told the list is now empty.
		list.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		
		MyPullRefreshListView list2 = (MyPullRefreshListView) getView().findViewById(R.id.list);

		adapter = new NoticeAdapter(getActivity(), list);
		list2.setAdapter(adapter);
		
		// Pull-to-refresh asks from index 0, which refresh treats as a full reload: the list is
		// cleared before the new page is added.
		list2.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getAlertList(0);
			}
		});
		// refresh may detach this listener after a short or empty page and re-attach it after a
		// full one.
		list2.setOnLoadMoreListener(mOnLoadMoreListener);
		
		WebView webView = (WebView) getView().findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBlockNetworkImage(false);
		// Caching is off, so each detail page is fetched fresh.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The about:blank load that onBackClick uses to clear the page is excluded, so
				// leaving the detail pane shows no loading overlay.
				if (!MyUtils.isBlank(url) && !url.equals("about:blank"))
					MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_loading), getResources().getColor(android.R.color.black));
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.getSettings().setBlockNetworkImage(false);
				MyUIHelper.hideProgressView(getActivity());
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Errors hide the overlay as well, otherwise a failed load would leave it on
				// screen.
				MyUIHelper.hideProgressView(getActivity());
			}
		});
		
		// StartIndex 1 marks the first load: refresh ends neither a pull refresh nor a load-more
		// for it, and a Result of 5 then shows the no-data message.
		getAlertList(1);
		
		EditText replayContentView = (EditText) v.findViewById(R.id.replyContent);
		replayContentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				// Enter hides the keyboard, and returning true consumes the key event so it is not
				// handed on to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// 按下回车键时隐藏键盘
					MyUIHelper.hideKeyBoard(getActivity());
					res = true;
				}
				return res;
			}
		});

		// Syncs the picture slots and the count label with whatever imageList holds, which may
		// still include pictures attached before a pause.
		updateImageViewStatus();
	}
	
	/**
	 * startIndex is 0 for refresh, 1 for the first load and the current list size for load-more
	 * (10 after one full page). When the list has items, its first and last notices go along as
	 * FirstNotice and LastNotice. Any exception while building or queuing the task is only
	 * printed.
	 */
	private void getAlertList(int startIndex) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NoticeCategoryID", "0:0:0:0");
			params.put("NoticeCategoryName", "温馨提示");
			params.put("StartIndex", startIndex);
			if (list.size() > 0) {
				NoticeInfo firstNotice = list.get(0);
				NoticeInfo lastNotice = list.get(list.size() - 1);
				params.put("FirstNotice", firstNotice);
				params.put("LastNotice", lastNotice);
			}
			taskList.add(new ServiceTask(39, params));
			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	// 恢复回复页面的默认值
	private void resetReplyView() {
		((EditText) getView().findViewById(R.id.replyContent)).setText("");
		resetImageList();
		updateImageViews();
	}
	
	/**
	 * Blank PictureInfo objects stand for empty slots, so imageList always holds maxPicCnt entries
	 * after this.
	 */
	private void resetImageList() {
		imageList.clear();
		for (int i = 0; i < maxPicCnt; i++) {
			PictureInfo picInfo = new PictureInfo();
			imageList.add(picInfo);
		}
	}
	
	/**
	 * Copies name and location into the slot, then tries to display the local file. On success the
	 * count and add button are refreshed. On failure, a file under the notice cache directory,
	 * where camera shots are written, is deleted and the slot is cleared, so a picture that cannot
	 * be shown does not stay attached.
	 */
	private void updataPicture(int index, PictureInfo picInfo) {		
		imageList.get(index).setName(picInfo.getName());
		imageList.get(index).setLocation(picInfo.getLocation());
		
		ImageView imageView = getImageView(index);
		if (imageView != null) {
			String localFile = picInfo.getLocation();
			
			boolean isOK = MyImageViewHelper.showLocalImage(imageView, localFile, null);
			if (isOK) {
				updateImageViewStatus();
			} else {
				if (localFile != null && localFile.startsWith(APP_DATA.USER_DATA_CACHE_NOTICE + "/"))
					MyFileHelper.deleteFile(localFile);
				deletePicture(index);
			}
		}
	}
	
	/**
	 * Removing the slot and appending a blank one keeps imageList at maxPicCnt entries with filled
	 * slots packed at the front, e.g. [a, b, c] with index 0 becomes [b, c, blank].
	 * updateImageViewStatus relies on that packing.
	 */
	private void deletePicture(int index) {
		imageList.remove(index);
		
		PictureInfo picInfo = new PictureInfo();
		imageList.add(picInfo);
		
		updateImageViews();
	}
	
	/**
	 * Filled slots show their file; empty ones get the add-picture background.
	 */
	private void updateImageViews() {
		for (int i = 0; i < imageList.size(); i++){
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			if (imageView != null && !MyUtils.isBlank(info.getLocation())){
				MyImageViewHelper.showLocalImage(imageView, info.getLocation(), null);
			}
			else {
				imageView.setBackgroundResource(R.drawable.addpicture);
			}
		}
		
		updateImageViewStatus();
	}
	
	// 根据图片的添加与删除情况更新界面，显示当前已有图片数量，以及显示下一张添加图片的界面
	private void updateImageViewStatus() {
		// i ends the first loop as the number of leading filled slots, then serves as the cursor
		// for the add button and the hidden slots.
		int i = 0;
		
		// 显示先前已有的图片
		for (i = 0; i < imageList.size(); i++) {
			PictureInfo info = imageList.get(i);
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			
			if (imageView != null) {
				if (!MyUtils.isBlank(info.getLocation())) {
					imageView.setVisibility(View.VISIBLE);
					deleteIcon.setVisibility(View.VISIBLE);
				}
				else {
					// The scan stops at the first blank slot; because deletePicture keeps filled
					// slots at the front, no filled slot lies beyond it.
					break;
				}
			}
		}
		
		// sendReply reads curPictureCnt to decide whether pictures go with the reply.
		curPictureCnt = i;
		
		((TextView) getView().findViewById(R.id.addCount)).setText("附加图片：" + i + "/" + maxPicCnt);
		
		// 显示当前的添加按钮
		if (i < imageList.size()) {
			// With [a, b, blank], i is 2, the label reads 2/3, slot 2 becomes the visible add
			// button with its delete icon hidden, and nothing is left to hide. With [a, blank,
			// blank], slot 1 is the add button and slot 2 is hidden. With all three filled, no add
			// button appears.
			ImageView imageView = getImageView(i);
			ImageView deleteIcon = getDeleteIcon(i);
			
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.INVISIBLE);
			}
			i++;			
		}
		
		// 隐藏后面多余的显示图片的view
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
	 * Maps slot index 0 to 2 onto its ImageView; any other index yields null.
	 */
	private ImageView getImageView(int index) {
		ImageView res = null;
		
		switch(index) {
		case 0:
			res = (ImageView) getView().findViewById(R.id.imageView1);
			break;
		case 1:
			res = (ImageView) getView().findViewById(R.id.imageView2);
			break;
		case 2:
			res = (ImageView) getView().findViewById(R.id.imageView3);
			break;
		}
		
		return res;
	}
	
	/**
	 * Same mapping as getImageView, for the delete icons; other indexes yield null.
	 */
	private ImageView getDeleteIcon(int index) {
		ImageView res = null;
		
		switch(index) {
		case 0:
			res = (ImageView) getView().findViewById(R.id.deleteIcon1);
			break;
		case 1:
			res = (ImageView) getView().findViewById(R.id.deleteIcon2);
			break;
		case 2:
			res = (ImageView) getView().findViewById(R.id.deleteIcon3);
			break;
		}
		
		return res;
	}
	
	/**
	 * Sends only if there is text or at least one picture; otherwise a toast asks for content. The
	 * notice id and title come from the reply pane's TextViews. The whole imageList, blank
	 * trailing slots included, is added only when curPictureCnt is above zero. The overlay shown
	 * here is hidden when task 83 answers in refresh.
	 */
	private void sendReply() {
		MyUIHelper.hideKeyBoard(getActivity());
		
		String replayContent = "";

		EditText replayContentView = (EditText) getView().findViewById(R.id.replyContent);
		// Appending to an empty string turns the Editable into a String.
		replayContent += replayContentView.getText();
		
		if (MyUtils.isBlank(replayContent) && curPictureCnt == 0) {
			MyUIHelper.showShortToast(getActivity(), "回复内容为空, 请先填写内容或者选择图片");
		}
		else {
			MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_processing), getResources().getColor(android.R.color.black));
			
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("NoticeID", ((TextView) getView().findViewById(R.id.replyID)).getText());
			param.put("NoticeTitle", ((TextView) getView().findViewById(R.id.replyTitle)).getText());
			param.put("ReplyContent", replayContent);
			
			if (imageList != null && curPictureCnt > 0)
				param.put("ImageList", imageList);

			taskList.add(new ServiceTask(83, param));
			TaskService.AddToTaskQuene(false, taskList);
		}
	}
	
	@Override
	public void onBackClick() {
		if (getView().findViewById(R.id.field_reply).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
		}
		else if (getView().findViewById(R.id.field_detail).getVisibility() == View.VISIBLE) {
			// Loading about:blank below clears the detail page, so its content does not linger
			// when the next notice is opened.
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			WebView webView = (WebView) getView().findViewById(R.id.webView);
			webView.loadUrl("about:blank");
		}
		else {		
			// Leaving unregisters this fragment by TAG and switches to the main screen chosen by
			// the Style preference: 1 selects MainFragment, any other value (2 when unset) selects
			// MainFragment_S2. An instance MainActivity still holds is reused.
			MainActivity.removeFragmentByName(TAG);
			
			Fragment frag = null;
			int style = MyUtils.getSharedPreference(getActivity()).getInt("Style", 2);
			
			if (style == 1) {
				frag = MainActivity.getFragmentByName(".MainFragment");
				if (frag == null) frag = new MainFragment();
			}
			else {
				frag = MainActivity.getFragmentByName(".MainFragment_S2");
				if (frag == null) frag = new MainFragment_S2();
			}
			
			MyUIHelper.changeFragment(getActivity(), frag, 0);			
		}
	}
	
	private MyPullRefreshListView.OnLoadMoreListener mOnLoadMoreListener = new MyPullRefreshListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// Requests the page that starts right after the notices already shown.
			getAlertList(list.size());
		}
	};
	
	// 处理返回结果，结构: Map<String,Object>
	@Override
	public void refresh(int taskId, Object args) {
		// Task 39: StartIndex 0 ends the pull refresh with an updated toast, values above 1 end a
		// load-more, and 1 (the first load) ends neither.
		if (taskId == 39){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			
			final MyPullRefreshListView list2 = (MyPullRefreshListView) getView().findViewById(R.id.list);
			int _startIndex = (Integer) result.get("StartIndex");
			
			if (_startIndex == 0) {
				MyUIHelper.showShortToast(getActivity(), "已更新");
				list2.onRefreshComplete();
			}
			else if (_startIndex > 1) {
				list2.onLoadMoreComplete();
			}
			
			if (res == 0) {
				@SuppressWarnings("unchecked")
				List<NoticeInfo> tempList = (List<NoticeInfo>) result.get("List");
				// A page of fewer than 10 notices is taken as the last one, so load-more is
				// detached; a full page re-attaches it.
				if (tempList.size() < 10) {
					list2.setOnLoadMoreListener(null);
				}
				else {
					list2.setOnLoadMoreListener(mOnLoadMoreListener);
				}
				
				if (_startIndex == 0)
					list.clear();
				
				list.addAll(tempList);
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if (res == 5) {
				if (_startIndex == 1)
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_data));
				else if (_startIndex > 1) {
					list2.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_more_data));
				}
			}
			else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
		else if (taskId == 36){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;
			
			int code = (Integer) result.get("Result");
			
			if (code == 0) {
				// Task 36 carries a single notice. It is prepended only when its type's trunk type
				// is 0; other types are ignored.
				NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo) result.get("NoticeTypeInfo");
				int noticeTrunkType = noticeTypeInfo.getTrunkType();
				if (noticeTrunkType == 0) {
					NoticeInfo noticeInfo = (NoticeInfo) result.get("NoticeInfo");
					list.add(0, noticeInfo);
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		else if (taskId == 83){
			// Hides the overlay from sendReply whatever the result. On success the reply pane
			// closes back to detail and is reset; the ErrMsg text is shown in every case.
			MyUIHelper.hideProgressView(getActivity());
			
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;
			int code = (Integer) result.get("Result");
			
			if (code == 0) {
				getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
				
				resetReplyView();
			}
			
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
		}
		else if (taskId == 4) {
			try{
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) args;
				// Task 4 delivers a picture for slot curPictureIndex. Type 5001 gives a file path
				// named by its last segment, e.g. /dir/abc_temp.jpg gives abc_temp.jpg. Type 5002
				// gives a content Uri, resolved to a file path and named from the current time and
				// UserCode plus .jpg. Other types and null data are ignored, and a failed cast is
				// only printed.
				int type = (Integer) result.get("Type");
				Object data = result.get("Data");
				if (data != null){
					PictureInfo picInfo = new PictureInfo();
					if (type == 5001){
						String srcFile = "" + data;
						if (!MyUtils.isBlank(srcFile)){
							picInfo.setName("" + srcFile.substring(srcFile.lastIndexOf("/") + 1));
							picInfo.setLocation(srcFile);
							updataPicture(curPictureIndex, picInfo);
						}
					}
					else if (type == 5002) {
						Uri uri = (Uri) data;
						String srcFile = "" + MyUtils.getRealPathByUri(getActivity(), uri);
						if (!MyUtils.isBlank(srcFile)){
							String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
							picInfo.setName(desFileName + ".jpg");
							picInfo.setLocation(srcFile);
							updataPicture(curPictureIndex, picInfo);
						}
					}
				}
			} catch(Exception ex){
				MyExceptionHelper.printStackTrace(ex);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
		case R.id.btnBack_detail:
		case R.id.btnBack_reply:
			onBackClick();
			break;
		case R.id.btnReply:
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_reply).setVisibility(View.VISIBLE);
			break;
		case R.id.btnOK_reply:
			if (MyNetHelper.isNetworkAvailable(getActivity()))
				sendReply();
			else
				MyUIHelper.showErrMsg(getActivity(), 9);
			break;
		case R.id.imageView1:
			// Tapping a slot records which one receives the next picture and opens the
			// camera/gallery popup.
			MyUIHelper.hideKeyBoard(getActivity());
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
			String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0, MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
			// The camera shot goes into the notice cache directory under a time- and user-based
			// name ending in _temp.jpg; updataPicture deletes files there that cannot be shown.
			String filePath = APP_DATA.USER_DATA_CACHE_NOTICE + "/" + desFileName + "_temp.jpg";
			MyImageUtils.openCameraImage(getActivity(), filePath);
			break;
		case R.id.btn_picture:
			getView().findViewById(R.id.panel_popup_mask).setVisibility(View.INVISIBLE);
			MyImageUtils.openLocalImage(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
			break;
		}
	}

	/**
	 * Notices shown by the adapter: cleared by initUI and by a StartIndex 0 result, appended to by
	 * task 39 pages, and prepended to by task 36.
	 */
	private List<NoticeInfo> list = new ArrayList<NoticeInfo>();
	
	private List<PictureInfo> imageList = null;			// 图片temp文件缓存地址列表
	private int maxPicCnt = 3;							// 最大照片张数
	private int curPictureIndex = 0;					// 当前选中的照片
	private int curPictureCnt = 0;						// 已有的照片张数
}
