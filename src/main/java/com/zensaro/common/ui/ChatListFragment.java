/*
 * Shows the user's chat conversations in a list, loads them through the shared task queue and
 * updates the rows as results come back. onResume registers the fragment and calls initUI, which
 * binds the list to chatList and queues tasks 26 and 30. Results arrive later in refresh, which
 * replaces, reorders or trims chatList and then notifies the adapter. A long press shows a per-row
 * delete button; after confirmation it queues task 27 and remembers the target in
 * deleteChatUserCode so refresh can drop the matching row. Tapping a row hands its data to a
 * detail screen through shared preferences, and each navigation first removes this fragment from
 * the activity's cache.
 */
package com.zensaro.common.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.ChatListAdapter;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatListFragment extends MyFragmentBase implements IFragment,
		View.OnClickListener {

	private static boolean DEBUG = false;

	// 列表
	private ChatListAdapter adapter_chat;

	// 加载中的对话框
	private ProgressDialog progressDialog = null;
	// 长按时的处理标记
	private boolean bLongClick = false;
	// 待删除的聊天对象
	private String deleteChatUserCode = null;

	/**
	 * 聊天列表数据
	 */
	private List<ChatInfo> chatList = new ArrayList<ChatInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// TAG is the key removeFragmentByName uses to drop this fragment from the activity's
		// cache, so it must be set before any button or row tap can navigate away.
		TAG = ".ChatListFragment";
		FRAG_ID = 5;

		View rootView = inflater.inflate(R.layout.chatlist_fragment, container,
				false);
		return rootView;

	}

	@Override
	public void onResume() {

		// Runs on every resume, so the listeners and adapter are rebuilt and the chat list is
		// requested again each time this screen comes back.
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");

		// 放入Fragment列表
		MainActivity.putToFragmentList(FRAG_ID, this);

		// 初始化UI
		initUI(getView());

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	/**
	 * 函数名: initUI 函数功能描述：初始化画面 参数说明：rootView 说明：
	 * 
	 * @param rootView
	 */
	private void initUI(View rootView) {

		// 设置按钮点击事件处理
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_add).setOnClickListener(this);

		// 获取列表类实例，并设置初期数据
		ListView chatListView = (ListView) getView().findViewById(R.id.list);
		// A new adapter wraps the same chatList field each time, so rows loaded earlier are shown
		// again until refresh replaces them.
		adapter_chat = new ChatListAdapter(getActivity(), chatList, false);
		chatListView.setAdapter(adapter_chat);

		// 点击打开详细界面
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// While a long press is pending, a tap does not open a chat. If this row's delete
				// button is hidden, as it stays for class chats of type 11, the tap only clears
				// the flag so the next tap opens normally.
				if (!bLongClick)
					startChat(position);
				else {
					if(View.INVISIBLE == view.findViewById(R.id.chatlist_btn_delete).getVisibility())
						bLongClick = false;
				}
			}
		});

		// 长按消息列表项时的事件处理
		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					final View view, final int position, long l) {

				// 处理中，再次点击列表项，则还原状态
				if (bLongClick) {
					// 隐藏删除按钮
					view.findViewById(R.id.chatlist_btn_delete).setVisibility(
							View.INVISIBLE);
				}
				// 按下时，点击列表项，显示删除按钮
				else {
					// The flag is set even for type 11 rows, which get no delete button; the next
					// tap on such a row clears it again.
					bLongClick = true;

					// 取得点击了删除按钮的记录
					ChatInfo item = chatList.get(position);
					final int chatUserType = item.getChatUserType();
					// 班级聊天不可删除
					if (chatUserType != 11) {
						final String targetUserID = item.getChatUserCode();
						final String name = item.getChatUserName();

						// 显示删除按钮
						view.findViewById(R.id.chatlist_btn_delete)
								.setVisibility(View.VISIBLE);

						// 删除键添加事件处理
						view.findViewById(R.id.chatlist_btn_delete)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The flag is cleared before the dialog appears, so taps
										// open chats again whether the user confirms or cancels.
										bLongClick = false;
										// 隐藏删除按钮
										view.findViewById(
												R.id.chatlist_btn_delete)
												.setVisibility(View.INVISIBLE);

										// 显示确认提示框
										DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 显示处理中的提示框
												progressDialog = MyUIHelper.showProgressDialog(
																getActivity(),
																getString(R.string.app_name),
																getString(R.string.msg_processing));

												// 创建任务队列
												List<ServiceTask> taskList = new ArrayList<ServiceTask>();
												Map<String, Object> param = new HashMap<String, Object>();
												// 任务参数
												param.put(
														"ChatUserCode",
														targetUserID);
												// Only the most recently confirmed target is kept.
												// refresh matches the task 27 result against this
												// code, not against the Position parameter.
												deleteChatUserCode = targetUserID;
												param.put("Position",
														position);
												taskList.add(new ServiceTask(
														27,
														param));

												// 发送到服务队列
												TaskService
														.AddToTaskQuene(
																false,
																taskList);
											}
										};
										// dialogClick runs only when the user confirms. Cancelling
										// just dismisses, so no task is queued and no progress
										// dialog is shown.
										MyUIHelper
												.showConfirmDialog(
														getActivity(),
														name,
														getString(R.string.confirm_delete_chat),
														getString(R.string.btn_ok),
														dialogClick,
														getString(R.string.btn_cancel),
														MyUIHelper.DismissClick);
									}
								});
					}

				}
				// Returning false leaves the long press unconsumed, so on release the list can
				// still report an item click; the bLongClick checks in onItemClick deal with it.
				return false;
			}
		});

		// 消息数据加载
		getListData();

	}

	/**
	 * 函数名: getListData 函数功能描述：聊天列表数据加载 参数说明： 说明：
	 */
	private void getListData() {

		// 创建任务队列
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();

		// 聊天列表加载
		taskList.add(new ServiceTask(26, params));
		// Task 26 fills the list through refresh. Task 30 is sent with no parameters, and refresh
		// here has no branch for its result.
		taskList.add(new ServiceTask(30, null));
		// 发送到服务队列
		TaskService.AddToTaskQuene(true, taskList);

	}

	/**
	 * 函数名: onBackClick 函数功能描述：返回上一画面时处理 参数说明： 说明：
	 */
	@Override
	public void onBackClick() {

		// Reuses the cached main screen when the activity still holds one, otherwise builds a new
		// one. Removing this fragment from the cache means a later lookup by its TAG finds nothing
		// and a fresh instance is created.
		Fragment fragment = MainActivity.getFragmentByName(".MainFragment_S2");
		if (fragment == null) 
		{
			fragment = new MainFragment_S2();
		}

		if (fragment != null)
		{

			// 退回本身，彻底回收
			MainActivity.removeFragmentByName(TAG);

			// 切换界面
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
		}

	}

	/**
	 * 函数名: refresh 函数功能描述：在异步线程的handler中被调用，供子类刷新画面使用 参数说明：taskType, _result 说明：
	 * 
	 * @param taskType
	 * @param _result
	 */
	@Override
	public void refresh(int taskType, Object _result) {

		// 成功取得列表数据的时候
		if (taskType == 26) {

			// 对返回的数据进行分解处理
			Map<String, Object> result = (Map<String, Object>) _result;
			final int res = (Integer) result.get("Result");
			// Any Result other than 0 or 5 leaves both the list and the mask unchanged.
			if (res == 0) {
				List<ChatInfo> tempList = (List<ChatInfo>) result
						.get("List");
				// An empty list only shows the mask and keeps the old rows, so chatList is
				// replaced only when at least one chat comes back.
				if (tempList.size() > 0) {

					// 隐藏遮罩
					getView().findViewById(R.id.mask).setVisibility(View.INVISIBLE);

					// 添加到列表中
					chatList.clear();
					// The adapter is notified after the clear and again after the refill, keeping
					// it in step with chatList at each change.
					if (adapter_chat != null) {
						// 执行刷新
						adapter_chat.notifyDataSetChanged();
					}
					chatList.addAll(tempList);
					if (adapter_chat != null) {
						// 执行刷新
						adapter_chat.notifyDataSetChanged();
					}
				} else {
					getView().findViewById(R.id.mask).setVisibility(View.VISIBLE);
				}
			}
			// 当前用户没有聊天列表
			else if (res == 5) {
				getView().findViewById(R.id.mask).setVisibility(View.VISIBLE);
			}
		}

		// 删除消息列表成功时调用
		else if (taskType == 27) {

			// 对返回的数据进行分解处理
			Map<String, Object> result = (Map<String, Object>) _result;
			final int res = (Integer) result.get("Result");
			// A failed delete leaves the list untouched, but the progress dialog is still closed
			// below.
			if (res == 0) {
				// 执行刷新
				// The row is looked up by its ChatUserCode, as the list may have been reordered
				// since the delete was confirmed.
				for (int i = 0; i < chatList.size(); i++) {
					if (chatList.get(i).getChatUserCode().equals(deleteChatUserCode)) {
						chatList.remove(i);
						break;
					}
				}
				if (adapter_chat != null) {
					adapter_chat.notifyDataSetChanged();
				}
			}

			// 终止进度条
			MyUIHelper.hideProgressDialog(progressDialog);

		}
		// 取得新消息后的处理
		else if (taskType == 23
				|| taskType == 25
				|| taskType == 24) {

			// 对返回的数据进行分解处理
			Map<String, Object> result = (Map<String, Object>) _result;
			final int res = (Integer) result.get("Result");
			// The mask is hidden because at least one conversation is about to be shown.
			if (res == 0) {
				// 隐藏遮罩
				getView().findViewById(R.id.mask).setVisibility(View.INVISIBLE);
				final ChatInfo chatInfo = (ChatInfo) result
						.get("ChatInfo");

				// 删除已有的消息记录对象
				int insertIndex = 0;
				// A new message moves its conversation to the top. For [A, B, C] and a message for
				// C, C's old entry is removed and the new ChatInfo is inserted at index 0, giving
				// [C, A, B]. A conversation not yet listed is simply added at the top.
				for (int i = 0; i < chatList.size(); i++) {
					ChatInfo item = chatList.get(i);
					final String chatUserCode = item.getChatUserCode();
					if (chatUserCode.equals(chatInfo.getChatUserCode())) {
						// The break right after remove stops the loop, so the shifted indexes are
						// never read.
						chatList.remove(item);
						break;
					}
				}

				// 重新添加到头部
				chatList.add(insertIndex, chatInfo);
				if (adapter_chat != null) {
					// 执行刷新
					adapter_chat.notifyDataSetChanged();
				}

			}

		}

	}

	/**
	 * 函数名: onClick 函数功能描述：按钮点击事件处理 参数说明：v 说明：
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_titleLeft:
			onBackClick();
			break;

		case R.id.btn_add:

			// Opens the contacts screen, reusing a cached instance when there is one, and drops
			// this fragment from the cache first, as onBackClick does.
			Fragment fragment = MainActivity.getFragmentByName(".ContactsFragment");
			if (fragment == null) 
			{
				fragment = new ContactsFragment();
			}

			if (fragment != null)
			{

				// 退回本身，彻底回收
				MainActivity.removeFragmentByName(TAG);

				// 切换界面
				MyUIHelper.changeFragment(getActivity(), fragment,
						0);
			}
			break;

		}

	}

	/**
	 * 函数名: startChat 函数功能描述：开始发送聊天 参数说明：position 说明：
	 * 
	 * @param position
	 */
	private void startChat(int position) 
	{

		// 取出点击行的信息
		final ChatInfo item = chatList.get(position);

		// A JSONException from put, or any other exception in this block, is caught and only
		// logged.
		try
		{
			if(null != item)
			{
				// This JSON reaches the detail screen through the CurChatInfo preference written
				// below rather than as fragment arguments.
				JSONObject chatInfo = new JSONObject();

				// 固定设置开始方式
				chatInfo.put("StartFrom", 5);

				chatInfo.put("ChatUserCode", item.getChatUserCode());
				chatInfo.put("ChatUserName", item.getChatUserName());
				chatInfo.put("ChatUserType", item.getChatUserType());
				chatInfo.put("ChatUserHeadImageUrl", item.getChatUserHeadImgUrl());
				chatInfo.put("TargetUserArray", item.getTargetUserArray());
				chatInfo.put("SendUserName", item.getMyName());

				// The type chooses both the detail screen and the ChatStudent/ChatParent flags. 11
				// is class (flags from the name test), 7 is student (1, 0), 2 is parent (0, 1), 1
				// is teacher (0, 0), and any other value opens the generic screen (0, 0).
				final int chatUserType = item.getChatUserType();
				Fragment fragment = null;

				// 班级
				if(chatUserType == 11)
				{
					// For class chats the flags depend only on whether the chat name contains the
					// escaped text. A match gives ChatStudent 0 and ChatParent 1; otherwise they
					// are 1 and 0.
					if(item.getChatUserName().contains("\u5bb6\u957f"))
					{
						chatInfo.put("ChatStudent", 0);
						chatInfo.put("ChatParent", 1); 
					}
					else
					{	
						chatInfo.put("ChatStudent", 1);
						chatInfo.put("ChatParent", 0); 
					}

					fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Class");
					if (fragment == null) 
					{
						fragment = new ChatDetailFragment_Class();
					}
				}
				// 学生聊天
				else if(chatUserType == 7)
				{
					chatInfo.put("ChatStudent", 1);
					chatInfo.put("ChatParent", 0); 

					fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Student");
					if (fragment == null) 
					{
						fragment = new ChatDetailFragment_Student();
					}
				}
				// 家长
				else if(chatUserType == 2)
				{
					chatInfo.put("ChatStudent", 0);
					chatInfo.put("ChatParent", 1); 

					fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Parent");
					if(fragment == null)
					{
						fragment = new ChatDetailFragment_Parent();
					}
				}
				// 老师
				else if(chatUserType == 1)
				{
					chatInfo.put("ChatStudent", 0);
					chatInfo.put("ChatParent", 0); 

					fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Teacher");
					if(fragment == null)
					{
						fragment = new ChatDetailFragment_Teacher();
					}
				}
				// 其他
				else
				{
					chatInfo.put("ChatStudent", 0);
					chatInfo.put("ChatParent", 0); 
					fragment = MainActivity.getFragmentByName(".ChatDetailFragment");
					if (fragment == null) 
					{
						fragment = new ChatDetailFragment();
					}
				}

				if (fragment != null)
				{
					// Both preferences are written with commit, which saves synchronously, before
					// this fragment is dropped and the screen changes.
					MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatUserCode", item.getChatUserCode()).commit();
					MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatInfo", chatInfo.toString()).commit();

					// 退回本身，彻底回收
					MainActivity.removeFragmentByName(TAG);

					// 切换界面
					MyUIHelper.changeFragment(getActivity(), fragment, 1);
				}
			}
		}
		catch(Exception ex)
		{
			MyExceptionHelper.printStackTrace(ex);
		}
	}
}
