/*
 * Runs the teacher's chat-list screen. The list's first two rows open the notice and alert
 * screens, later rows open a chat screen picked by the row's user type, and a bottom bar switches
 * to the other top-level screens. Data loads in the background: the fragment queues numbered
 * ServiceTasks with TaskService and gets each result back through refresh(taskId, args), which
 * edits the shared chatList and notifies the adapter. bLongClick and deleteChatUserCode connect a
 * long press, the delete button, the confirm dialog and the later task 27 result. Each screen
 * switch looks up a cached fragment in MainActivity by name, removes this one by TAG, then calls
 * MyUIHelper.changeFragment.
 */
package com.zensaro.teachers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.ChatListAdapter;
import com.zensaro.common.models.NoticeTypeInfo;
import com.zensaro.common.ui.AlertFragment;
import com.zensaro.common.ui.ChatDetailFragment;
import com.zensaro.common.ui.ChatDetailFragment_Class;
import com.zensaro.common.ui.ChatDetailFragment_Parent;
import com.zensaro.common.ui.ChatDetailFragment_Student;
import com.zensaro.common.ui.ChatDetailFragment_Teacher;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.common.ui.FuWuFragment;
import com.zensaro.common.ui.NoticeFragment;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//老师圈子界面
public class MainFragment extends MyFragmentBase implements IFragment, View.OnClickListener{
	/**
	 * Passed as the first argument to every MyLogger.d call here.
	 */
	private static boolean DEBUG = false;
	/**
	 * Rebuilt on each initUI call and bound to chatList; refresh skips the notify while it is
	 * null, so only chatList changes.
	 */
	private ChatListAdapter adapter_chat;
	/**
	 * Shown when a delete is confirmed and hidden by refresh(27) whether the delete succeeded or
	 * not.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * True after a long press has revealed a delete button; while it is true, a plain tap opens
	 * nothing.
	 */
	private boolean bLongClick = false;
	/**
	 * Code of the conversation last confirmed for deletion; refresh(27) uses it to find the row to
	 * remove.
	 */
	private String deleteChatUserCode = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG is the name MainActivity.removeFragmentByName gets before each screen switch. Views
		// are wired later, because onResume passes getView() to initUI.
		TAG = ".MainFragment";
		FRAG_ID = 0;
		View rootView = inflater.inflate(R.layout.main_fragment, container,
				false);	

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		
		// Registers this fragment under FRAG_ID 0 again on every resume.
		MainActivity.putToFragmentList(FRAG_ID, this);
		
        // initUI runs on every resume, so the adapter, all listeners and a fresh list request are
        // set up each time. chatList is a field and keeps its rows, so the old rows show until new
        // results arrive.
        initUI(getView());
	}	
		
	@Override
	public void onPause() {
		super.onPause();

	}
	
	/**
	 * Shared by the adapter, the click handlers and refresh: index 0 is the notice row, index 1
	 * the alert row, and chats follow.
	 */
	private List<ChatInfo> chatList = new ArrayList<ChatInfo>();
	private void initUI(View rootView){
		View view = null;
        view = rootView.findViewById(R.id.btn_add);
		view.setOnClickListener(this);
		
		ListView listview = (ListView)getView().findViewById(R.id.list);
		adapter_chat = new ChatListAdapter(getActivity(), chatList, false);
		listview.setAdapter(adapter_chat);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// With no delete button showing, the position decides the target: 0 opens notices,
				// 1 clears HasNewAlert and opens alerts, and any other position opens that chat.
				if(bLongClick == false){
					if(arg2 == 0) {
						Fragment fragment = MainActivity.getFragmentByName(".NoticeFragment");
						if(fragment == null)fragment = new NoticeFragment();
						if(fragment != null){
							MainActivity.removeFragmentByName(TAG);
							MyUIHelper.changeFragment(getActivity(), fragment, 1);
				        }
					}
					else if(arg2 == 1){
						MyUtils.getSharedPreference(getActivity()).edit().putBoolean("HasNewAlert", false).commit();
						Fragment fragment = MainActivity.getFragmentByName(".AlertFragment");
						if(fragment == null)fragment = new AlertFragment();
						if(fragment != null){
							MainActivity.removeFragmentByName(TAG);
							MyUIHelper.changeFragment(getActivity(), fragment, 1);
				        }
					}
					else {
				        startChat(arg2);
					}
				}
				else{
					// A tap while bLongClick is set only resets it, and only if the tapped row's
					// delete button is hidden. Tapping the row that shows its button changes
					// nothing.
					if(View.INVISIBLE == 
					   arg1.findViewById(R.id.chatlist_btn_delete).getVisibility())
						bLongClick = false;
				}
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, final View arg1,
					final int arg2, long arg3) {
				// A second long press hides the button on the pressed row but leaves bLongClick
				// true, so the next tap on a row with a hidden button is needed to reset it.
				if(bLongClick){
					arg1.findViewById(R.id.chatlist_btn_delete).setVisibility(View.INVISIBLE);
				}
				else{
					bLongClick = true;
					
					ChatInfo item = chatList.get(arg2);
					int chatUserType = item.getChatUserType();
					// Rows with chat user type 5 get no delete button, though bLongClick has
					// already been set above.
					if(chatUserType != 5){
						// Copied into finals so the nested listeners can still read them when the
						// button is pressed later.
						final String targetUserID = item.getChatUserCode();
						final String name = item.getChatUserName();
						
					    arg1.findViewById(R.id.chatlist_btn_delete).setVisibility(View.VISIBLE);
					    arg1.findViewById(R.id.chatlist_btn_delete).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// The button is hidden and long-press mode cleared before the
								// confirmation, so pressing Cancel leaves the list in normal tap
								// mode.
								bLongClick = false;
								arg1.findViewById(R.id.chatlist_btn_delete).setVisibility(View.INVISIBLE);
								MyUIHelper.showConfirmDialog(getActivity(), name, getString(R.string.confirm_delete_chat), 
										getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
							  	        	public void onClick(DialogInterface dialog, int which) {
							  	        		progressDialog = MyUIHelper.showProgressDialog(getActivity(), 
													getString(R.string.app_name),
													getString(R.string.msg_processing));
							  	    		
							  	    		//删除与该用户的聊天记录
							  	    		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
							  	    		Map<String, Object> param = new HashMap<String, Object>();
							  	    		param.put("ChatUserCode", targetUserID);
							  	    		deleteChatUserCode = targetUserID;
							  	    		// The list position is captured when the button is
							  	    		// shown and is sent back with the task result;
							  	    		// refresh(27) looks the row up by ChatUserCode instead,
							  	    		// as the list may change order in between.
							  	    		param.put("Position", arg2);
							  	    		taskList.add(new ServiceTask(27, param));
							  	    		// The delete is queued with false, while the list load
							  	    		// in getListData passes true.
							  	    		TaskService.AddToTaskQuene(false, taskList);
							  	        	}
										}, 
										getString(R.string.btn_cancel), MyUIHelper.DismissClick);
							}
					    });
					}
				}
				// Returning false does not consume the long press.
				return false;
			}
		});
		
		//底部按钮栏
		RadioGroup bottomBar = (RadioGroup)rootView.findViewById(R.id.bottom_bar);
		// The check is made before the listener is set, so selecting this screen's own tab fires
		// no switch.
		bottomBar.check(R.id.btn_goutong);
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Fragment fragment = null;
				// Any other id, including this screen's own tab, leaves fragment null, and nothing
				// happens.
				switch(checkedId){	
				case R.id.btn_tongxunlu:
					fragment = MainActivity.getFragmentByName(".ContactsFragment");
					if(fragment == null)fragment = new ContactsFragment();
					break;
				case R.id.btn_faxian:
					fragment = MainActivity.getFragmentByName(".FaXianFragment");
					if(fragment == null)fragment = new FaXianFragment();
					break;
				case R.id.btn_fuwu:
					fragment = MainActivity.getFragmentByName(".FuWuFragment");
					if(fragment == null)fragment = new FuWuFragment();
					break;
				case R.id.btn_wode:
					fragment = MainActivity.getFragmentByName(".WoDeFragment");
					if(fragment == null)fragment = new WoDeFragment();
					break;
				default:break;
				}
				
				if(fragment != null){
					MainActivity.removeFragmentByName(TAG);
					// Tab switches pass 0, while the notice, alert and chat screens are opened
					// with 1.
					MyUIHelper.changeFragment(getActivity(), fragment, 0);
				}
			}
	   	});
		
		//获取聊天列表
		getListData();
	}

	//获取聊天列表
	private void getListData(){
		// Queues two tasks in one batch: 100, whose result refresh uses to fill chatList, and 30
		// with null params, which refresh has no branch for.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		taskList.add(new ServiceTask(100, params));
		taskList.add(new ServiceTask(30, null));
		TaskService.AddToTaskQuene(true, taskList);
	}
	
	//返回键退到后台
	@Override
	public void onBackClick() {
		// Back sends the app to the background instead of leaving this screen.
		MyUIHelper.quitToBackground(getActivity());
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Each result is a map whose integer Result is 0 on success; any other value leaves
		// chatList unchanged.
		if(taskId == 100){
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0) {
				List<ChatInfo> tempList = (List<ChatInfo>)result.get("List");
            	// An empty result keeps the current rows: if 5 rows show and the reload returns 0,
            	// the 5 stay.
            	if(tempList.size() > 0){
            		chatList.clear();
            		if(adapter_chat != null) adapter_chat.notifyDataSetChanged();

            		chatList.addAll(tempList);
            	    if(adapter_chat != null) adapter_chat.notifyDataSetChanged();
            	}	
			}
		}
		else if(taskId == 27){
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0) {
				int position = indexOfChatUser(deleteChatUserCode);
				if(position >= 0) chatList.remove(position);
                if(adapter_chat != null) adapter_chat.notifyDataSetChanged();
			}
			
    		// Runs on success and on failure, so the dialog from the confirm handler is always
    		// closed.
    		MyUIHelper.hideProgressDialog(progressDialog);
		}
		else if(taskId == 23 ||
				taskId == 25 ||
				taskId == 24){
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0) {
				ChatInfo chatInfo = (ChatInfo)result.get("ChatInfo");
				// Rows 0 and 1 are the fixed notice and alert entries, so an updated chat is
				// reinserted at index 2, the top of the real chat rows. An existing row with the
				// same ChatUserCode is removed first, so a conversation appears only once. If the
				// list holds fewer than two rows, it has not loaded yet and the row is not inserted.
				int insertIndex = 2;
				for(int i = 0; i < chatList.size(); i++){
					ChatInfo item = chatList.get(i);
					String chatUserCode = item.getChatUserCode();
					if(chatUserCode.equals(chatInfo.getChatUserCode())){
						chatList.remove(item);
						break;
					}
				}
				// Example: rows notice, alert, A, B, C and an update for C. C is removed from
				// index 4 and inserted at 2, giving notice, alert, C, A, B.
				if(chatList.size() >= insertIndex) chatList.add(insertIndex, chatInfo);
	            if(adapter_chat != null) adapter_chat.notifyDataSetChanged();
			}
		}
		else if(taskId == 36) {
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0) {
				NoticeTypeInfo noticeTypeInfo = (NoticeTypeInfo)result.get("NoticeTypeInfo");
				int noticeTrunkType = noticeTypeInfo.getTrunkType();
	            // Trunk type 1 updates row 0 (notice), type 0 updates row 1 (alert), and other
	            // types are ignored. Each result adds one to the row's unread count, e.g. 3
	            // becomes 4.
	            if(noticeTrunkType == 1 && chatList.size() > 0){
	            	chatList.get(0).setLastChatInfo(noticeTypeInfo.getLastNoticeInfo());
					chatList.get(0).setLastChatTime(noticeTypeInfo.getLastNoticeTime());
					int oldNewMsgCnt = chatList.get(0).getNewMsgCnt();
					chatList.get(0).setNewMsgCnt(oldNewMsgCnt + 1);
		            if(adapter_chat != null) adapter_chat.notifyDataSetChanged();
	            }
	            else if(noticeTrunkType == 0 && chatList.size() > 1){
	            	chatList.get(1).setLastChatInfo(noticeTypeInfo.getLastNoticeInfo());
					chatList.get(1).setLastChatTime(noticeTypeInfo.getLastNoticeTime());
					int oldNewMsgCnt = chatList.get(1).getNewMsgCnt();
					chatList.get(1).setNewMsgCnt(oldNewMsgCnt + 1);
		            if(adapter_chat != null) adapter_chat.notifyDataSetChanged();
	            }
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only btn_add is handled; it opens the contacts screen the same way the bottom bar does.
		switch(v.getId()){
		case R.id.btn_add:
			Fragment fragment = MainActivity.getFragmentByName(".ContactsFragment");
			if(fragment == null)fragment = new ContactsFragment();
			if(fragment != null){
				MainActivity.removeFragmentByName(TAG);
				MyUIHelper.changeFragment(getActivity(), fragment, 0);
			}
			break;
		default:break;
				
		}
	}
	
	/**
	 * Scans in order and returns the first row whose code equals the argument, or -1. A null
	 * argument matches no row, because String.equals(null) is false.
	 */
	private int indexOfChatUser(String chatUserCode){
		for(int i = 0; i < chatList.size(); i++){
			if(chatList.get(i).getChatUserCode().equals(chatUserCode)) return i;
		}
		return -1;
	}

	//开始聊天
	private void startChat(int position){
		// Called from onItemClick only for positions 2 and above, which are real chat rows.
		ChatInfo item = chatList.get(position);
		try{
			if(item != null){
				JSONObject chatInfo = new JSONObject();
		    	chatInfo.put("StartFrom", 5);
	        	chatInfo.put("ChatUserCode", item.getChatUserCode());
	        	chatInfo.put("ChatUserName", item.getChatUserName());
	        	chatInfo.put("ChatUserType", item.getChatUserType());
	        	chatInfo.put("ChatUserHeadImageUrl", item.getChatUserHeadImgUrl());
	        	chatInfo.put("TargetUserArray", item.getTargetUserArray());
	        	chatInfo.put("SendUserName", item.getMyName());

	        	int chatUserType = item.getChatUserType();
	    		Fragment fragment = null;
	    		// For chat user type 11, a name containing 家长, such as 三年级家长, sets ChatStudent 0
	    		// and ChatParent 1. Any other name sets the reverse.
	    		if(chatUserType == 11){
	    			//与班级聊天界面
	    			//为了区分是班级学生还是家长，根据用户名进行区分
	    			if(item.getChatUserName().contains("家长")){
	    				chatInfo.put("ChatStudent", 0);
	    				chatInfo.put("ChatParent", 1);
	    			}
	    			else{
	    				chatInfo.put("ChatStudent", 1);
	    				chatInfo.put("ChatParent", 0);
	    			}
	    			fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Class");
	    			if(fragment == null) fragment = new ChatDetailFragment_Class();
		    	}
		    	else if(chatUserType == 7){
		    		//与学生聊天界面
	    			chatInfo.put("ChatStudent", 1);
	    			chatInfo.put("ChatParent", 0);
		    		fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Student");
		    		if(fragment == null) fragment = new ChatDetailFragment_Student();
		    	}
		    	else if(chatUserType == 2){
		    		//与家长聊天界面
	    			chatInfo.put("ChatStudent", 0);
	    			chatInfo.put("ChatParent", 1);
		    		fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Parent");
		    		if(fragment == null) fragment = new ChatDetailFragment_Parent();
		    	}
		    	else if(chatUserType == 1){
		    		//与教师聊天界面
	    			chatInfo.put("ChatStudent", 0);
	    			chatInfo.put("ChatParent", 0);
		    		fragment = MainActivity.getFragmentByName(".ChatDetailFragment_Teacher");
		    		if(fragment == null) fragment = new ChatDetailFragment_Teacher();
		    	}
		    	else{
	    			chatInfo.put("ChatStudent", 0);
	    			chatInfo.put("ChatParent", 0);
	    			fragment = MainActivity.getFragmentByName(".ChatDetailFragment");
	    			if(fragment == null) fragment = new ChatDetailFragment();
	    		}
				
				if(fragment != null){
					// Both preferences are committed synchronously before the switch, so they are
					// stored by the time the new fragment is shown.
					MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatUserCode", item.getChatUserCode()).commit();
					MyUtils.getSharedPreference(getActivity()).edit().putString("CurChatInfo", chatInfo.toString()).commit();
					MainActivity.removeFragmentByName(TAG);
					MyUIHelper.changeFragment(getActivity(), fragment, 1);
				}
			}
		}catch(Exception e){
			// A failure while building the JSON is logged, and because it comes before
			// changeFragment, no screen switch happens.
			MyExceptionHelper.printStackTrace(e);
		}
	}
}
