/*
 * Runs one chat conversation screen: it loads the current chat from shared preferences, shows the
 * message history in a pull-to-refresh list, and sends text, voice and picture messages. Each
 * request, whether loading history, asking for the other user's online status or sending, is
 * queued on TaskService as a ServiceTask with a numeric id. Results come back through
 * refresh(taskId, paramObj), which edits dataList and tells the adapter. New messages are appended
 * through chatMsgHandler. initCommonData must run before initCommonUI, because the adapter is
 * built from curUserID and curChatUserType, and dataList, which starts null, must be set before
 * initCommonUI builds the adapter.
 */
package com.zensaro.common.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatDetailInfo;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.media.MyImageUtils;
import com.zalmerio.media.audio.MyMediaRecorder;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.ChatDetailAdapter;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailBaseFragment extends MyFragmentBase implements IFragment,
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Passed as the first argument to each MyLogger call in this class.
	 */
	private static boolean DEBUG = false;
	/**
	 * Read from the "UserCode" preference and given to the adapter.
	 */
	protected String curUserID = "";
	/**
	 * Parsed from the "CurChatInfo" preference; sendMessage and refresh read the ChatUserCode key
	 * and other keys from it.
	 */
	protected JSONObject curChatInfo = null;
	/**
	 * Stays 1 unless initCommonData reads ChatUserType successfully.
	 */
	protected int curChatUserType = 1;
	/**
	 * Base text of the title view; refresh appends an online or offline suffix to it.
	 */
	protected String title = "";

	protected MyPullRefreshListView mListView = null;
	/**
	 * Kept oldest first: older pages are inserted at index 0 and new messages are added at the
	 * end. The adapter holds this same list, so each change is followed by notifyDataSetChanged.
	 */
	protected List<ChatDetailInfo> dataList = null;
	protected ChatDetailAdapter adapter = null;
	/**
	 * Message id of the first row shown, captured on each pull-to-refresh.
	 */
	protected int lastMsgID = 0;

	/**
	 * Data index of the long-pressed row, read back when a dialog item is chosen.
	 */
	protected int curSelectIndex = 0;
	/**
	 * Optional attachment panel; every use checks it for null first.
	 */
	protected View fieldAdd = null;

	/**
	 * Copied from ChatStudent and ChatParent, and sent with every outgoing message.
	 */
	protected int checkStudent = 0;
	protected int checkParent = 0;

	/**
	 * Recording state that lives from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	private MediaRecorder mediaRecorder = null;
	private String recordFileName = "";
	private String startRecordTime = "";

	/**
	 * Reads the stored chat. An empty or malformed CurChatInfo throws JSONException, which is only
	 * logged, so curChatInfo is left unset. Any fields read before a missing key keep the values
	 * they were given.
	 */
	protected void initCommonData() {
		try {
			SharedPreferences preference = MyUtils
					.getSharedPreference(getActivity());
			curUserID = preference.getString("UserCode", "");

			String curChatInfoStr = preference.getString("CurChatInfo", "");
			curChatInfo = new JSONObject(curChatInfoStr);
			curChatUserType = curChatInfo.getInt("ChatUserType");
			checkStudent = curChatInfo.getInt("ChatStudent");
			checkParent = curChatInfo.getInt("ChatParent");
		} catch (JSONException e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Wires the speak toggle, the record button, the text input and the list. mListView comes from
	 * getView() rather than rootView, so the fragment's view must already be set when this runs.
	 */
	protected void initCommonUI(View rootView) {
		((CheckBox) rootView.findViewById(R.id.btn_speak))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the toggle hides field1 and shows the record button. INVISIBLE
						// keeps field1's layout space, so the bar does not shift.
						MyUIHelper.hideKeyBoard(getActivity());
						if ((fieldAdd != null)
								&& (fieldAdd.getVisibility() == View.VISIBLE)) {
							fieldAdd.setVisibility(View.GONE);
						}
						if (isChecked) {
							getView().findViewById(R.id.field1).setVisibility(
									View.INVISIBLE);
							getView().findViewById(R.id.btn_recorder)
									.setVisibility(View.VISIBLE);
						} else {
							getView().findViewById(R.id.btn_recorder)
									.setVisibility(View.INVISIBLE);
							getView().findViewById(R.id.field1).setVisibility(
									View.VISIBLE);
						}
					}
				});

		((View) rootView.findViewById(R.id.btn_recorder))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Press-and-hold recording: DOWN starts it, UP stops and sends it, and
						// CANCEL stops it and deletes the file.
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN) {
							((Button) v).setText("放　开　发　送");
							// The name is built from the current time, 0 and the user code; the
							// file goes into the chat cache folder with an .amr extension.
							String desFileName = MyUtils
									.makeDesFileName(
											MyTimeHelper.formatTimeStr(MyTimeHelper
													.getCurTime()),
											0,
											MyUtils.getSharedPreference(
													getActivity()).getString(
													"UserCode", ""));
							recordFileName = APP_DATA.USER_DATA_CACHE_CHAT
									+ "/" + desFileName + ".amr";
							mediaRecorder = MyMediaRecorder
									.startRecord(recordFileName);
							getView().findViewById(R.id.tip_recorder)
									.setVisibility(View.VISIBLE);
							// The press time is saved so the release can measure how long the clip
							// is.
							startRecordTime = MyTimeHelper.getCurTime();
						} else if (action == MotionEvent.ACTION_UP) {
							((Button) v).setText("按　住　说　话");
							MyMediaRecorder.stopRecord(mediaRecorder);
							mediaRecorder = null;
							getView().findViewById(R.id.tip_recorder)
									.setVisibility(View.INVISIBLE);
							long recordTime = MyTimeHelper.DateTimeCompare(
									MyTimeHelper.getCurTime(), startRecordTime);
							MyLogger.e(DEBUG, TAG,
									"recordtime=" + recordTime);
							// recordings shorter than 2 are discarded
							if (recordTime < 2) {
								MyUIHelper
										.showShortToast(getActivity(),
												"时间太短啦,没录到~~~T-T");
								// Deleting the file keeps the short clip from staying in the
								// cache.
								MyFileHelper.deleteFile(recordFileName);
							} else if (!MyUtils.isBlank(recordFileName)
									&& MyFileHelper
											.isFileExist(recordFileName)) {
								// The clip is sent only when a path is set and the file exists on
								// disk.
								sendVoice(recordFileName);
							}
						} else if (action == MotionEvent.ACTION_CANCEL) {
							((Button) v).setText("按　住　说　话");
							MyMediaRecorder.stopRecord(mediaRecorder);
							mediaRecorder = null;
							getView().findViewById(R.id.tip_recorder)
									.setVisibility(View.INVISIBLE);
							MyFileHelper.deleteFile(recordFileName);
						}
						// Returning false leaves the event unconsumed, so the button still runs
						// its own touch handling.
						return false;
					}
				});

		EditText inputEt = (EditText) rootView.findViewById(R.id.inputEt);
		inputEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Enter only hides the keyboard and is consumed, so no newline goes into the
				// field. Sending happens through btn_send.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					MyUIHelper.hideKeyBoard(getActivity());
					consumed = true;
				}
				return consumed;
			}
		});

		inputEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When a tap on the input is released, the attachment panel closes and a non-empty
				// list switches to always-scroll transcript mode, so it stays on its last row.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((fieldAdd != null)
							&& (fieldAdd.getVisibility() == View.VISIBLE)) {
						fieldAdd.setVisibility(View.GONE);
					}
					if (dataList.size() > 0) {
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					}
				}
				return false;
			}
		});

		mListView = (MyPullRefreshListView) getView().findViewById(
				R.id.listView1);
		// The adapter is given the same dataList reference that refresh later changes.
		adapter = new ChatDetailAdapter(getActivity(), curUserID,
				curChatUserType, dataList);
		mListView.setAdapter(adapter);

		mListView
				.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Asks for history older than the first row. For example, if the first id
						// is 57, this calls getListData(-1, 57). An id of 1 or less means nothing
						// older exists, so the header closes and a toast is shown.
						if (dataList.size() > 0) {
							lastMsgID = dataList.get(0).getMsgID();
							if (lastMsgID > 1) {
								// load older messages before the first one shown
								getListData(-1, lastMsgID);
							} else {
								mListView.onRefreshComplete();
								MyUIHelper.showShortToast(
										getActivity(),
										getString(R.string.errmsg_no_more_data));
							}
						}
					}
				});

		mListView.setOnItemLongClickListener(this);
	}

	/**
	 * Queues task 29 with the chat user's code and type; refresh branch 29 sets the title suffix
	 * from the answer.
	 */
	protected void getTargetUserStatus() {
		try {
			List<ServiceTask> taskList = new ArrayList();
			Map dataMap = new HashMap();
			dataMap.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
			dataMap.put("ChatUserType", curChatInfo.get("ChatUserType"));

			ServiceTask serviceTask = new ServiceTask(29, dataMap);
			taskList.add(serviceTask);

			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * With loadMode 0, the list is cleared and redrawn before the request goes out. With -1, older
	 * messages before lastMsgID are requested. Either way the reply arrives as task 28 in refresh.
	 */
	protected void getListData(int loadMode, int lastMsgID) {
		if (loadMode == 0) {
			dataList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		try {
			List<ServiceTask> taskList = new ArrayList();
			Map dataMap = new HashMap();
			dataMap.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
			dataMap.put("LoadMode", loadMode);
			dataMap.put("LastMsgID", lastMsgID);

			ServiceTask serviceTask = new ServiceTask(28, dataMap);
			taskList.add(serviceTask);

			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Rejects blank text and text over 2000 characters; for example, 2001 characters is refused
	 * and the input is kept. Otherwise it sends the text as MsgType 1 and empties the field.
	 */
	private void sendTextMessage() {
		EditText inputEt = (EditText) getView().findViewById(R.id.inputEt);
		String contentStr = inputEt.getText() + "";
		if (MyUtils.isBlank(contentStr)) {
			MyUIHelper.showShortToast(getActivity(), "内容不能为空");
			return;
		}
		if (contentStr.length() > 2000) {
			MyUIHelper.showShortToast(getActivity(), "内容不能超过2000字");
			return;
		}
		Map dataMap = new HashMap();
		dataMap.put("MsgType", 1);
		dataMap.put("Content", contentStr);
		sendMessage(dataMap);

		inputEt.setText("");
	}

	/**
	 * Sends a MsgType 4 message carrying the SrcFile and DesFileName map built in refresh branch
	 * 4.
	 */
	private void sendPicture(Map picItem) {
		Map dataMap = new HashMap();
		dataMap.put("MsgType", 4);
		dataMap.put("PicItem", picItem);
		sendMessage(dataMap);
	}

	/**
	 * DesFileName is the part after the last slash, so "cache/chat/abc.amr" gives "abc.amr". A
	 * path with no slash gives lastIndexOf -1, plus 1 is 0, so the whole string is used.
	 */
	private void sendVoice(String srcFile) {
		Map dataMap = new HashMap();
		dataMap.put("MsgType", 3);

		String desFileName = srcFile.substring(srcFile.lastIndexOf("/") + 1);
		dataMap.put("SrcFile", srcFile);
		dataMap.put("DesFileName", desFileName);

		sendMessage(dataMap);
	}

	/**
	 * Adds the chat identity fields from curChatInfo to the caller's map and queues task 31 with a
	 * first argument of true, where the load requests use false. A key missing from curChatInfo
	 * throws inside the try, so nothing is queued.
	 */
	private void sendMessage(Map dataMap) {
		try {
			List<ServiceTask> taskList = new ArrayList();

			dataMap.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
			dataMap.put("ChatUserName", curChatInfo.get("ChatUserName"));
			dataMap.put("ChatUserType", curChatInfo.get("ChatUserType"));
			dataMap.put("ChatUserHeadImageUrl",
					curChatInfo.get("ChatUserHeadImageUrl"));
			dataMap.put("TargetUserArray", curChatInfo.get("TargetUserArray"));
			dataMap.put("SendUserName", curChatInfo.get("SendUserName"));
			dataMap.put("ChatStudent", checkStudent);
			dataMap.put("ChatParent", checkParent);

			ServiceTask serviceTask = new ServiceTask(31, dataMap);

			taskList.add(serviceTask);

			TaskService.AddToTaskQuene(true, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MyLogger.d(DEBUG, TAG, "onItemLongClick, position=" + position);
		// The list view counts a header row at position 0 (pull-refresh header), so data index is
		// position minus one; a long click on that header is ignored.
		if (position < 1) {
			return false;
		}
		curSelectIndex = position - 1;
		ChatDetailInfo item = dataList.get(curSelectIndex);
		int msgType = item.getMsgType();
		// Only MsgType 1 rows get the copy menu.
		if (msgType != 1) {
			return false;
		}
		String[] strItems = { "复制文本" };
		new AlertDialog.Builder(getActivity()).setTitle("请选择")
				.setItems(strItems, mTextOperation)
				.setNegativeButton("返回", null).show();
		return false;
	}

	private DialogInterface.OnClickListener mTextOperation = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 is the only dialog item; curSelectIndex tells which row to copy from.
			dialog.dismiss();
			ChatDetailInfo item = dataList.get(curSelectIndex);
			String content = item.getMsgContent();
			switch (which) {
			case 0:
				MyUtils.copyTextToClipboard(getActivity(), content);
				MyUIHelper.showShortToast(getActivity(), "已复制到剪贴板");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles task results by id; each branch casts paramObj to a Map and checks it for the fields
	 * it needs.
	 */
	@Override
	public void refresh(int taskId, Object paramObj) {
		// Both sides are turned into strings with + "", so a numeric FriendID still matches a text
		// ChatUserCode. Only the current chat's user changes the title.
		if (taskId == 18) {
			Map resMap = (Map) paramObj;

			String friendId = resMap.get("FriendID") + "";
			try {
				if (friendId.equals(curChatInfo.get("ChatUserCode") + "")) {
					((TextView) getView().findViewById(R.id.title)).setText(title + "-在线");
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		} else if (taskId == 19) {
			Map resMap = (Map) paramObj;
			String friendId = resMap.get("FriendID") + "";
			try {
				if (friendId.equals(curChatInfo.get("ChatUserCode") + "")) {
					List<ServiceTask> taskList = new ArrayList();
					Map dataMap = new HashMap();
					dataMap.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
					dataMap.put("ChatUserType", curChatInfo.get("ChatUserType"));

					ServiceTask serviceTask = new ServiceTask(29, dataMap);
					taskList.add(serviceTask);

					TaskService.AddToTaskQuene(false, taskList);
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		} else if (taskId == 29) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				int isOnline = ((Integer) resMap.get("IsOnline")).intValue();
				if (isOnline == 1) {
					((TextView) getView().findViewById(R.id.title))
							.setText(title + "-在线");
				} else {
					((TextView) getView().findViewById(R.id.title))
							.setText(title + "-离线");
				}
			}
		} else if (taskId == 28) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			int loadMode = ((Integer) resMap.get("LoadMode")).intValue();
			if (result == 0) {
				MyLogger.d(DEBUG, TAG, "dataList.size()=" + dataList.size());
				if (loadMode == 0) {
					dataList.clear();
				}
				List<ChatDetailInfo> tempList = (List<ChatDetailInfo>) resMap
						.get("List");
				dataList.addAll(0, tempList);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				if (loadMode == 0) {
					mListView.setSelection(dataList.size() - 1);
				}
			}
			// The refresh header closes for loadMode -1 whatever the Result is, so a failed page
			// still ends the pull.
			if (loadMode == -1) {
				mListView.onRefreshComplete();
			}
		} else if (taskId == 31) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				ChatDetailInfo msgInfo = (ChatDetailInfo) resMap
						.get("ChatDetail");
				int msgType = msgInfo.getMsgType();
				if (msgType != -1) {
					Message chatMsg = chatMsgHandler.obtainMessage();
					chatMsg.obj = resMap.get("ChatDetail");
					chatMsgHandler.sendMessage(chatMsg);
				}
			} else {
				MyUIHelper.showErrMsg(getActivity(), result);
			}
		} else if (taskId == 35) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				String chatUserCode = (String) resMap.get("ChatUserCode");
				try {
					if (chatUserCode
							.equals(curChatInfo.get("ChatUserCode") + "")) {
						int chatMsgID = ((Integer) resMap.get("ChatMsgID"))
								.intValue();
						for (int i = dataList.size() - 1; i >= 0; i--) {
							ChatDetailInfo chatDetailInfo = dataList.get(i);
							if (chatMsgID == chatDetailInfo.getMsgID()) {
								dataList.get(i).setFlag(
										((Integer) resMap.get("Flag"))
												.intValue());

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return;
							}
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} else if ((taskId == 23)
				|| (taskId == 25)
				|| (taskId == 24)) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				ChatDetailInfo msgInfo = (ChatDetailInfo) resMap
						.get("ChatDetail");
				String chatUserCode = msgInfo.getChatUserCode();
				try {
					if (chatUserCode
							.equals(curChatInfo.get("ChatUserCode") + "")) {
						Message chatMsg = chatMsgHandler.obtainMessage();
						chatMsg.obj = msgInfo;
						chatMsgHandler.sendMessage(chatMsg);
					} else if (!APP_DATA.RUN_IN_BACKGROUND) {
						ChatInfo chatInfo = (ChatInfo) resMap.get("ChatInfo");
						MyUIHelper.showShortToast(getActivity(),
								chatInfo.getChatUserName() + " 有新消息");
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} else if (taskId == 4) {
			try {
				Map resMap = (Map) paramObj;
				int dataType = ((Integer) resMap.get("Type")).intValue();
				Object dataObj = resMap.get("Data");

				if (dataObj != null) {
					Map picItem = new HashMap();
					String srcFile = "";
					// 5001: camera file path, 5002: gallery Uri
					if (dataType == 5001) {
						srcFile = dataObj + "";
						picItem.put("SrcFile", srcFile);
						picItem.put("DesFileName",
								srcFile.substring(srcFile.lastIndexOf("/") + 1)
										+ "");
					} else if (dataType == 5002) {
						Uri uri = (Uri) dataObj;
						srcFile = MyUtils.getRealPathByUri(getActivity(), uri)
								+ "";
						picItem.put("SrcFile", srcFile);
						String desFileName = MyUtils.makeDesFileName(
								MyTimeHelper.formatTimeStr(MyTimeHelper
										.getCurTime()),
								0,
								MyUtils.getSharedPreference(getActivity())
										.getString("UserCode", ""));
						picItem.put("DesFileName", desFileName + ".jpg");
					}

					sendPicture(picItem);
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		} else if (taskId == 5) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				MediaPlayer mediaPlayer = (MediaPlayer) resMap
						.get("MediaPlayer");
				adapter.saveMediaPlayer(mediaPlayer);
			}
		} else if (taskId == 6) {
			Map resMap = (Map) paramObj;
			int result = ((Integer) resMap.get("Result")).intValue();
			if (result == 0) {
				adapter.saveMediaPlayer(null);
			}
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that creates the fragment, so appends run on
	 * that thread in the order they were posted. Each append then selects the last row.
	 */
	private Handler chatMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ChatDetailInfo chatItem = (ChatDetailInfo) msg.obj;
				dataList.add(chatItem);
				if (adapter != null) {
					adapter.notifyDataSetChanged();

					mListView.setSelection(dataList.size() - 1);
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	};

	/**
	 * Camera, picture and send first check the network and show error 9 when it is down.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft: {
			onBackClick();
			break;
		}
		case R.id.btn_camera: {
			if ((fieldAdd != null)
					&& (fieldAdd.getVisibility() == View.VISIBLE)) {
				fieldAdd.setVisibility(View.GONE);
			}
			if (MyNetHelper.isNetworkAvailable(getActivity())) {
				String desFileName = MyUtils.makeDesFileName(
						MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()),
						0, MyUtils.getSharedPreference(getActivity()).getString(
								"UserCode", ""));
				// The camera writes into the chat cache under a time-based name with a _temp.jpg
				// suffix.
				String tempFile = APP_DATA.USER_DATA_CACHE_CHAT + "/"
						+ desFileName + "_temp.jpg";
				MyImageUtils.openCameraImage(getActivity(), tempFile);
			} else {
				MyUIHelper.showErrMsg(getActivity(), 9);
			}
			break;
		}
		case R.id.btn_picture: {
			if ((fieldAdd != null)
					&& (fieldAdd.getVisibility() == View.VISIBLE)) {
				fieldAdd.setVisibility(View.GONE);
			}
			if (MyNetHelper.isNetworkAvailable(getActivity())) {
				MyImageUtils.openLocalImage(getActivity(),
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/jpeg");
			} else {
				MyUIHelper.showErrMsg(getActivity(), 9);
			}
			break;
		}
		case R.id.btn_send: {
			if (MyNetHelper.isNetworkAvailable(getActivity())) {
				sendTextMessage();
			} else {
				MyUIHelper.showErrMsg(getActivity(), 9);
			}
			break;
		}
		// Toggles the attachment panel between GONE and VISIBLE after hiding the keyboard.
		case R.id.btn_add: {
			MyUIHelper.hideKeyBoard(getActivity());
			if (fieldAdd != null) {
				if (fieldAdd.getVisibility() == View.GONE) {
					fieldAdd.setVisibility(View.VISIBLE);
				} else {
					fieldAdd.setVisibility(View.GONE);
				}
			}
			break;
		}
		}
	}

	/**
	 * Before leaving, a -1 marker is sent unless the last row already is one, so repeated exits
	 * don't stack markers. It then clears the adapter cache and the CurChatUserCode and
	 * CurChatInfo preferences, removes this fragment and opens the next screen.
	 */
	@Override
	public void onBackClick() {
		if (dataList.size() > 0) {
			ChatDetailInfo latestMsg = dataList.get(dataList.size() - 1);
			int msgType = latestMsg.getMsgType();
			// on leaving, send a MsgType -1 message carrying the latest message time
			if (msgType != -1) {
				Map dataMap = new HashMap();
				dataMap.put("MsgType", -1);
				dataMap.put("Content", latestMsg.getMsgTime());
				sendMessage(dataMap);
			}
		}
		try {
			adapter.clearCache();
			int Style = MyUtils.getSharedPreference(getActivity()).getInt(
					"Style", 2);
			// A StartFrom of 3 returns to the contacts screen. Otherwise Style, which defaults to
			// 2, picks the main screen when it is 1 and the chat list for any other value.
			if (curChatInfo.getInt("StartFrom") == 3) {
				SharedPreferences preference = MyUtils
						.getSharedPreference(getActivity());
				preference.edit().putString("CurChatUserCode", "").commit();
				preference.edit().putString("CurChatInfo", "").commit();
				MainActivity.removeFragmentByName(TAG);
				Fragment fragment = MainActivity
						.getFragmentByName(".ContactsFragment");
				if (fragment == null) {
					fragment = new ContactsFragment();
				}
				MyUIHelper.changeFragment(getActivity(), fragment, 2);
			} else {
				SharedPreferences preference = MyUtils
						.getSharedPreference(getActivity());
				preference.edit().putString("CurChatUserCode", "").commit();
				preference.edit().putString("CurChatInfo", "").commit();
				MainActivity.removeFragmentByName(TAG);
				Fragment fragment = null;
				if (Style == 1) {
					fragment = MainActivity.getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}
				} else {
					fragment = MainActivity
							.getFragmentByName(".ChatListFragment");
					if (fragment == null) {
						fragment = new ChatListFragment();
					}
				}
				MyUIHelper.changeFragment(getActivity(), fragment, 2);
			}
		} catch (Exception e) {
			// If anything above throws, such as a missing StartFrom key, the same cleanup runs and
			// the chat list is opened.
			MyExceptionHelper.printStackTrace(e);
			adapter.clearCache();
			SharedPreferences preference = MyUtils
					.getSharedPreference(getActivity());
			preference.edit().putString("CurChatUserCode", "").commit();
			preference.edit().putString("CurChatInfo", "").commit();
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment = MainActivity
					.getFragmentByName(".ChatListFragment");
			if (fragment == null) {
				fragment = new ChatListFragment();
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 2);
		}
	}
}
