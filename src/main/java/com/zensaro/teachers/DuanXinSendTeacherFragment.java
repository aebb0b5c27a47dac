/*
 * Builds a screen for composing a text message to teachers, choosing recipients from tabs,
 * optionally confirming a password, and queueing a send task. Data loads go through
 * TaskService.AddToTaskQuene with ServiceTask objects whose param maps carry this class's own
 * lists, and results come back through refresh, which only calls notifyDataSetChanged, so the
 * shown rows are whatever those tasks put into the shared lists. The field list backs the main
 * ListView and is cleared and refilled on each tab change, while sortList backs the custom tab.
 * getSelectData snapshots the checked rows into the select* fields, and onSendClick sends only
 * from that snapshot.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.ui.sortlist.SideBar;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.contacts.ContactsSelectAdapter;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.contacts.ContactsSortSelectAdapter;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DuanXinSendTeacherFragment extends MyFragmentBase implements View.OnClickListener,IFragment{
	private static final boolean DEBUG = false;
	/**
	 * Tab constants double as RadioButton view IDs, because addTabMenu calls setId(id) and
	 * onCheckedChanged switches on checkedId, so the values must stay distinct.
	 */
	private static final int TAB_SCHOOL = 0;
	private static final int TAB_GRADE = 1;
	private static final int TAB_GROUP_XINGZHENG = 2;
	private static final int TAB_GROUP_JIAOXUE = 3;
	private static final int TAB_GROUP_TEMP = 4;
	private static final int TAB_CUSTOM = 5;
	/**
	 * Shown in the counter as "n/180" and enforced by the TextWatcher on the content field.
	 */
	private static final int MAX_TEXT_CNT = 180;
	private ProgressDialog progressDialog = null;
	private LayoutInflater mInflater=null;
	/**
	 * Default 1 is kept when CurUserInfo cannot be parsed; 0 builds the six-tab layout and any
	 * other value builds the three group tabs.
	 */
	private int userType=1;
	private ListView sortListView;
	/**
	 * Selection snapshot written only by getSelectData; selectIDs has the quoted form '3','7' and
	 * is empty when nothing is checked.
	 */
	private int selectCnt=0;
	private String selectNames="";
	private String selectIDs="";
	private int curGradeIndex=0;
	private int curGroupIndex=0;
	/**
	 * curTabID follows the visible tab, and selectTabID records the tab at the last getSelectData,
	 * so onSendClick routes by what was confirmed and not by a later tab switch.
	 */
	private int curTabID=0;
	private int selectTabID=0;
	/**
	 * Shared by both btn_selectAll and btn_selectAll2, and reset to false on every tab change.
	 */
	private boolean bSelectAll=false;
	private boolean bSelectClassTeacher=false;
	/**
	 * Copy of bSelectClassTeacher taken in getSelectData; onSendClick reads this copy, so toggling
	 * the button only counts after OK.
	 */
	private boolean selectClassTeacher=false;

	private ContactsSelectAdapter adapter;
	/**
	 * Rows are maps with "Name", "Checked" and, for loaded rows, "ID"; Checked is 1 when selected
	 * and 0 or -1 otherwise, and every row must hold an Integer Checked because the click and
	 * selection code casts it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter_grade;
	private SimpleAdapter adapter_group;
	private ContactsSortSelectAdapter sortAdapter;
	private List<ContactsSortModel> sortList=new ArrayList<ContactsSortModel>();
	/**
	 * Passed to task 51 in onCreateView and later appended into spinner_grade and into list for
	 * the grade tab.
	 */
	private List<Map<String, Object>> gradeList=new ArrayList<Map<String, Object>>();
	/**
	 * Each spinner list starts with one placeholder entry added in the constructor; loaded entries
	 * are appended after it.
	 */
	private List<Map<String, Object>> spinner_grade = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> spinner_group = new ArrayList<Map<String, Object>>();
	
	/**
	 * Seeds index 0 of both spinner lists with ID 0 and Checked -1, so the spinners always have a
	 * first entry before any task result arrives.
	 */
	public DuanXinSendTeacherFragment(){
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("ID", 0);
		item.put("Name", "=全校老师=");
		item.put("Checked", -1);
		spinner_grade.add(item);

		item = new HashMap<String, Object>();
		item.put("ID", 0);
		item.put("Name", "=所有群组=");
		item.put("Checked", -1);
		spinner_group.add(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG is the name used by onBackClick to remove this fragment, and FRAG_ID is the key used
		// in onResume to register it with MainActivity.
		TAG = ".DuanXinSendTeacherFragment";
		FRAG_ID = 21;

		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.duanxin_fragment_send_teacher, container, false);
		
		//数据初始化
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("List", gradeList);
		taskList.add(new ServiceTask(51,param));
		param = new HashMap<String, Object>();
		param.put("List", spinner_group);
		param.put("GroupType", 0);        //0：全部；1：行政组；2：教学组；3：临时组
		param.put("Flag", 1);
		taskList.add(new ServiceTask(46,param));
		TaskService.AddToTaskQuene(false, taskList);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);
		
		// When the stored value is missing or has no UserType, the JSONException is only logged
		// and userType keeps its previous value.
		try {
			JSONObject userInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
			userType = userInfo.getInt("UserType");
		} catch (JSONException e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		// initUI must follow the userType read because the tab set depends on it; tabs are added
		// only while the RadioGroup is empty, so later resumes keep the existing tabs.
		initUI(getView());
		
		//接收人员
		EditText nameView = (EditText)getView().findViewById(R.id.msg_name);
		// Recomputes the selection from the current rows so the name field and count match
		// whatever is checked when the screen returns.
		getSelectData();
		nameView.setText(selectNames);
		getView().findViewById(R.id.panel_count).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.msg_count)).setText(selectCnt+"");
		nameView.setOnClickListener(this);
		nameView.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyUIHelper.hideKeyBoard(getActivity());
	}
	
	/**
	 * Runs on every resume, so listeners and adapters are recreated each time over the same list
	 * and sortList objects, keeping their contents.
	 */
	private void initUI(View rootView){
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btn_checkpassword).setOnClickListener(this);
		getView().findViewById(R.id.btn_send).setOnClickListener(this);
		getView().findViewById(R.id.btn_ok).setOnClickListener(this);
		getView().findViewById(R.id.btn_cancel).setOnClickListener(this);
		getView().findViewById(R.id.btn_selectAll).setOnClickListener(this);
		getView().findViewById(R.id.btn_selectClassTeacher).setOnClickListener(this);
		getView().findViewById(R.id.btn_selectAll2).setOnClickListener(this);
		
		//消息内容
		final EditText content = (EditText)getView().findViewById(R.id.msg_content);
		final TextView textCntView = (TextView)getView().findViewById(R.id.msg_text_count);
		// Counter starts from the current text length, for example "0/180" for an empty field.
		textCntView.setText(new StringBuilder(String.valueOf(content.getText().length())).append("/").append(MAX_TEXT_CNT).toString());

		//计算字数
		content.addTextChangedListener(new TextWatcher() { 
			// Latest text from onTextChanged, used in afterTextChanged to test the length against
			// MAX_TEXT_CNT.
			private CharSequence temp; 
			private int selectionStart; 
			private int selectionEnd; 
			@Override 
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
				temp = s; 
			} 
	
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, 
				int after) { 
			} 
	
			@Override 
			public void afterTextChanged(Editable s) { 
				textCntView.setText(new StringBuilder(String.valueOf(s.length())).append("/").append(MAX_TEXT_CNT).toString());
				
				selectionStart = content.getSelectionStart(); 
				selectionEnd = content.getSelectionEnd(); 
				// Once the text passes MAX_TEXT_CNT, the character before the cursor is removed
				// and the edited text is written back to the field.
				if (temp.length() > MAX_TEXT_CNT) { 
					s.delete(selectionStart-1, selectionEnd); 
					int tempSelection = selectionEnd; 
					content.setText(s); 
					content.setSelection(tempSelection);
				}
			} 
		}); 
		// Enter hides the keyboard and returns true, so the key event is consumed and not passed
		// on to the field.
		content.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				if(keyCode==KeyEvent.KEYCODE_ENTER){
					MyUIHelper.hideKeyBoard(getActivity());
					retVal = true;
				}
				return retVal;
			}
		});
		
		//显示内容
		ListView listView = (ListView) rootView.findViewById(R.id.list);
		// A row click depends on curTabID: the school tab is single choice and confirms at once,
		// grade and group tabs toggle, and the custom tab uses sortListView instead.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    switch(curTabID){
			    case TAB_SCHOOL: //全校
			    	// Clears every row before checking the clicked one, then runs the same confirm
			    	// steps as btn_ok, so one tap returns to the compose view.
			    	for(int i=0;i<list.size();i++){
			    		list.get(i).put("Checked", -1);
			    	}
			    	list.get(position).put("Checked", 1);

			    	getSelectData();
					((EditText)getView().findViewById(R.id.msg_name)).setText(selectNames);
					((TextView)getView().findViewById(R.id.msg_count)).setText(selectCnt+"");

					getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			    	getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
			    	break;
			    case TAB_GRADE: //年级
			    case TAB_GROUP_XINGZHENG: //行政组
				case TAB_GROUP_JIAOXUE: //教学组
				case TAB_GROUP_TEMP://临时组
					// Toggles between 1 and 0; a row still at -1 counts as unchecked and becomes
					// 1.
					int check = (Integer)list.get(position).get("Checked");
					if(check==1) check=0;
					else check=1;
			    	list.get(position).put("Checked", check);
			    	if(adapter!=null) adapter.notifyDataSetChanged();
			    	break;
			    case TAB_CUSTOM: //自定义
			    	break;
			    }
			}

		});
		// A new adapter over the same list, so rows already loaded survive a resume.
		adapter=new ContactsSelectAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		
		//年级
        Spinner spinnerView_grade = (Spinner) rootView.findViewById(R.id.spinner_grade);
		// Both spinners show the "Name" key of their maps; their selection listeners do nothing.
		adapter_grade = new SimpleAdapter(getActivity(),
				spinner_grade,
				R.layout.spinner_item_text,
				new String[]{"Name"},
				new int[] {android.R.id.text1});
		spinnerView_grade.setAdapter(adapter_grade); 
		spinnerView_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//组
		Spinner spinnerView_group = (Spinner) rootView.findViewById(R.id.spinner_group);
		adapter_group = new SimpleAdapter(getActivity(),
				spinner_group,
				R.layout.spinner_item_text,
				new String[]{"Name"},
				new int[] {android.R.id.text1});
		spinnerView_group.setAdapter(adapter_group); 
		spinnerView_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//绑定字母搜索框
		SideBar sideBar = (SideBar)rootView.findViewById(R.id.sidrbar);
		TextView dialog = (TextView)rootView.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		//设置字母搜索框滑动时的监听器
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener(){
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					sortListView.setSelection(position);
				}
			}
		});

		//设置字母排序列表的项单击监听器
		sortListView = (ListView)rootView.findViewById(R.id.sortlist);
		// Toggles the model's check and sets the row CheckBox directly, without
		// notifyDataSetChanged.
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int check = sortList.get(position).getCheck();
				if(check==1) check=0;
				else check=1;
				sortList.get(position).setCheck(check);

				if(check==1)
					((CheckBox)view.findViewById(R.id.checkBox)).setChecked(true);
				else
					((CheckBox)view.findViewById(R.id.checkBox)).setChecked(false);
			}
		});
		sortAdapter = new ContactsSortSelectAdapter(getActivity(), sortList);
		sortListView.setAdapter(sortAdapter);

		//标签页
		RadioGroup tabType1 = (RadioGroup)rootView.findViewById(R.id.tab_type1);
		// Tabs are built only once; a RadioGroup that already has children keeps its tabs and its
		// old listener.
		if(tabType1!=null&&tabType1.getChildCount()==0){
			int screenWidth = MyUtils.getScreenWidth(getActivity());
			// Six tabs share the width, and the last one takes the remainder so the widths add up
			// to the screen: at 1000 px each tab is 166 px and the custom tab is 1000 - 830 = 170
			// px.
			if(userType==0){
				int itemWidth=screenWidth/6;
				addTabMenu(tabType1, "全校", TAB_SCHOOL,itemWidth);
				addTabMenu(tabType1, "年级", TAB_GRADE,itemWidth);
				addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG,itemWidth);
				addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE,itemWidth);
				addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP,itemWidth);
				addTabMenu(tabType1, "自定义", TAB_CUSTOM,screenWidth-itemWidth*5);
				tabType1.check(TAB_SCHOOL);
				curTabID = TAB_SCHOOL;
				
				// Starting rows for the school tab: two fixed name rows with no ID, both
				// unchecked.
				list.clear();
				if(adapter!=null) adapter.notifyDataSetChanged();
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("Name", "全校老师");
				item.put("Checked",-1);
				list.add(item);
				item = new HashMap<String, Object>();
				item.put("Name", "全校班主任");
				item.put("Checked",-1);
				list.add(item);
				if(adapter!=null) adapter.notifyDataSetChanged();

			}else{
				// Three tabs: at 1000 px the first two are 333 px and the last is 1000 - 666 = 334
				// px.
				int itemWidth=screenWidth/3;
				addTabMenu(tabType1, "行政组", TAB_GROUP_XINGZHENG,itemWidth);
				addTabMenu(tabType1, "教学组", TAB_GROUP_JIAOXUE,itemWidth);
				addTabMenu(tabType1, "临时组", TAB_GROUP_TEMP,screenWidth-itemWidth*2);
				tabType1.check(TAB_GROUP_XINGZHENG);
				curTabID = TAB_GROUP_XINGZHENG;

				//行政组
				list.clear();
				if(adapter!=null) adapter.notifyDataSetChanged();
				//数据初始化
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("List", list);
				param.put("GroupType", 1);        //0：全部；1：行政组；2：教学组；3：临时组
				param.put("Flag", 1);
				taskList.add(new ServiceTask(46,param));
				TaskService.AddToTaskQuene(false, taskList);
			}
			
			// The listener is attached after the initial check() call, so that call does not
			// trigger a second load for the starting tab.
			tabType1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Each tab change clears list and rebuilds it, so checks made on the previous
					// tab are lost unless they live in shared map objects.
					curTabID=checkedId;
					switch(checkedId){
					case TAB_SCHOOL:
						list.clear();
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("Name", "全校老师");
						item.put("Checked",-1);
						list.add(item);
						item = new HashMap<String, Object>();
						item.put("Name", "全校班主任");
						item.put("Checked",-1);
						list.add(item);
						if(adapter!=null) adapter.notifyDataSetChanged();

				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	
				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.INVISIBLE);
						break;
					case TAB_GRADE: //年级
						bSelectAll=false;
						bSelectClassTeacher=false;
						list.clear();
						if(adapter!=null) adapter.notifyDataSetChanged();
				    	// makeGradeSelectList adds the same map objects held in gradeList, so
				    	// checking a grade row also changes that grade's map in gradeList and
				    	// spinner_grade, and the check is still there when the grade tab is opened
				    	// again.
				    	makeGradeSelectList(list);
				    	if(adapter!=null) adapter.notifyDataSetChanged();
				    	
				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectClassTeacher)).setImageResource(R.drawable.checkbox_normal);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll2)).setImageResource(R.drawable.checkbox_normal);

				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.VISIBLE);
				    	break;
					case TAB_GROUP_XINGZHENG: //行政组
						bSelectAll=false;
						list.clear();
						if(adapter!=null) adapter.notifyDataSetChanged();
						
						//数据初始化
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("List", list);
						param.put("GroupType", 1);        //0：全部；1：行政组；2：教学组；3：临时组
						param.put("Flag", 1);
						taskList.add(new ServiceTask(46,param));
						TaskService.AddToTaskQuene(false, taskList);

				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.INVISIBLE);
						break;
					case TAB_GROUP_JIAOXUE: //教学组
						bSelectAll=false;
						list.clear();
						if(adapter!=null) adapter.notifyDataSetChanged();
						taskList = new ArrayList<ServiceTask>();
						param = new HashMap<String, Object>();
						param.put("List", list);
						param.put("GroupType", 2);        //0：全部；1：行政组；2：教学组；3：临时组
						param.put("Flag", 1);
						taskList.add(new ServiceTask(46,param));
						TaskService.AddToTaskQuene(false, taskList);
				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.INVISIBLE);
						break;
					case TAB_GROUP_TEMP://临时组
						bSelectAll=false;
						list.clear();
						if(adapter!=null) adapter.notifyDataSetChanged();
						taskList = new ArrayList<ServiceTask>();
						param = new HashMap<String, Object>();
						param.put("List", list);
						param.put("GroupType", 3);        //0：全部；1：行政组；2：教学组；3：临时组
						param.put("Flag", 1);
						taskList.add(new ServiceTask(46,param));
						TaskService.AddToTaskQuene(false, taskList);
				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.INVISIBLE);
						break;
					case TAB_CUSTOM: //自定义
						bSelectAll=false;
						// curGradeIndex and curGroupIndex are never changed in this class, so
						// entering the custom tab always clears sortList and queues task 45 to
						// refill it.
						if(curGradeIndex==0&&curGroupIndex==0){
							sortList.clear();
							if(sortAdapter!=null)sortAdapter.notifyDataSetChanged();
							//数据初始化
							taskList = new ArrayList<ServiceTask>();
							param = new HashMap<String, Object>();
							param.put("SortList", sortList);
							param.put("UserType", 1);
							taskList.add(new ServiceTask(45,param));
							TaskService.AddToTaskQuene(false, taskList);
						}
						
				    	getView().findViewById(R.id.list).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);
				    	((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
				    	getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
				    	getView().findViewById(R.id.field_selectAll2).setVisibility(View.INVISIBLE);
				    	
				    	break;
					}
					
				}
				
			});
		}
	}

	@SuppressLint("InflateParams") 
	private void addTabMenu(RadioGroup radioGroup,String name,int id,int itemWidth){
		if(radioGroup!=null){
			RadioButton rdbtn = (RadioButton) mInflater.inflate(R.layout.tabmenu_radiobutton, null);
			rdbtn.setId(id);
			rdbtn.setText(name);
			if(itemWidth!=0){
				rdbtn.setWidth(itemWidth);
				rdbtn.setHeight(getResources().getDimensionPixelSize(R.dimen.tab_height));
			}
			radioGroup.addView(rdbtn);
		}
		
	}
	
	
	@SuppressLint("InflateParams") 
	private void getSelectData(){
	    //获取选择人
	    selectIDs="";
	    selectNames="";
	    selectCnt=0;
	    // Snapshot of the tab and the class-teacher flag so onSendClick uses the values confirmed
	    // with this selection.
	    selectTabID=curTabID;
	    selectClassTeacher=bSelectClassTeacher;
	    if(curTabID==TAB_CUSTOM){ //自定义
		    for(ContactsSortModel item : sortList){
		    	if(item.getCheck()==1){
		    		// The first checked item opens the quote, and each later one adds a name
		    		// separator and closes and reopens the quote around the next ID.
		    		if(MyUtils.isBlank(selectIDs)){
		    			selectIDs = selectIDs+"'";
		    		}else{
		    			selectNames+=",";
		    			selectIDs+="','";
		    		}
					selectNames +=item.getName();
					selectIDs+=item.getID();
					selectCnt++;
		    	}
		    }
	    }else{
		    for(Map<String, Object> item : list){
		    	if((Integer)item.get("Checked")==1){
		    		if(MyUtils.isBlank(selectIDs)){
		    			selectIDs = selectIDs+"'";
		    		}else{
		    			selectNames+=",";
		    			selectIDs+="','";
		    		}
					selectNames +=item.get("Name");
					selectIDs+=item.get("ID");
					selectCnt++;
		    	}
		    }
	    }
	    // The closing quote is added only when something was selected, so an empty selection stays
	    // an empty string, which onSendClick rejects.
	    if(!MyUtils.isBlank(selectIDs))
	    	selectIDs = selectIDs+"'";
	}
	
	@Override
	public void refresh(int taskId, Object args) {
		switch(taskId){
		// The send tasks share one handler: the ErrMsg is toasted, success leaves the screen
		// through onBackClick, and the progress dialog is hidden in either case.
		case 55:
		case 57:
		case 56:
		case 58:
		case 59:
		case 60:
			Map<String, Object> result=(Map<String, Object>)args;
			MyUIHelper.showShortToast(getActivity(), ""+result.get("ErrMsg"));
			int res=(Integer)result.get("Result");
			if(res==0){
				onBackClick();
			}
			MyUIHelper.hideProgressDialog(progressDialog);
			break;
		// On success the loaded grades are appended after the placeholder in spinner_grade.
		case 51:  //年级列表
			res=(Integer)((Map<String, Object>)args).get("Result");
			
			if(res==0){
				makeGradeSelectList(spinner_grade);
		    	if(adapter_grade!=null)adapter_grade.notifyDataSetChanged();
			}
			break;
		// GroupType 0 is the spinner load queued in onCreateView and refreshes the group spinner;
		// any other type filled list for a group tab. Either success shows the select-all button,
		// and a failure code goes to showErrMsg.
		case 46:
			result=(Map<String, Object>)args;
			res=(Integer)result.get("Result");
			if(res==0){
				int groupType=(Integer)result.get("GroupType");
				if(groupType==0){
				   	if(adapter_group!=null)adapter_group.notifyDataSetChanged();
				}else{
					if(adapter!=null)adapter.notifyDataSetChanged();
				}

				getView().findViewById(R.id.btn_selectAll).setVisibility(View.VISIBLE);
			}else
				MyUIHelper.showErrMsg(getActivity(), res);
			break;
		// Custom-tab contacts loaded into sortList; a failure here shows no message.
		case 45:
			res=(Integer)((Map<String, Object>)args).get("Result");
			if(res==0){
				if(sortAdapter!=null)sortAdapter.notifyDataSetChanged();
				getView().findViewById(R.id.btn_selectAll).setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Copies references, not maps, so the destination and gradeList share Checked state.
	 */
	private void makeGradeSelectList(List<Map<String, Object>> desList){
		desList.addAll(gradeList);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		case R.id.btn_send:
			onSendClick();
			break;
		// Leaves the selection panel without calling getSelectData, so the last confirmed
		// recipients stay in effect while row checks keep their toggled state.
		case R.id.btn_cancel:
			getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
			break;
		// Confirms the selection: the snapshot is rebuilt and shown, then the compose controls
		// come back.
		case R.id.btn_ok:
			getSelectData();
			((EditText)getView().findViewById(R.id.msg_name)).setText(selectNames);
			((TextView)getView().findViewById(R.id.msg_count)).setText(selectCnt+"");

			getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
	    	getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
			break;
		// Compares the typed password with "Password" in the LastLoginInfo JSON saved in the
		// "data" preferences. A match unlocks the send button and content panel, and the break
		// inside the try leaves the switch; a blank or missing stored value shows nothing.
		case R.id.btn_checkpassword:
			MyUIHelper.hideKeyBoard(getActivity());
			String password = ""+((EditText)getView().findViewById(R.id.password)).getText();
			if(MyUtils.isBlank(password)){
				MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_password));
				break;
			}
			
        	String lastLoginInfo=getActivity().getApplicationContext()
        			.getSharedPreferences("data", Context.MODE_PRIVATE)
        			.getString("LastLoginInfo", "");
        	if(!MyUtils.isBlank(lastLoginInfo)){
	        	try {
					JSONObject json = new JSONObject(lastLoginInfo);
					String savePass = json.getString("Password");
					if(password.equals(savePass)){
				    	getView().findViewById(R.id.field_password).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
						break;
					}else{
						MyUIHelper.showShortToast(getActivity(), "原密码错误");
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
	        }
			break;
		// Tapping the recipient field swaps the compose controls for the selection panel with OK
		// and Cancel.
		case R.id.msg_name:
	    	getView().findViewById(R.id.field_content).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
	    	getView().findViewById(R.id.field_select).setVisibility(View.VISIBLE);
			break;
		// Flips the shared bSelectAll and writes 1 or 0 into every row of the current tab's list,
		// overwriting any single checks.
		case R.id.btn_selectAll:
			bSelectAll=!bSelectAll;
			
			if(curTabID==TAB_CUSTOM){ //自定义
				for(int i=0;i<sortList.size();i++){
					sortList.get(i).setCheck(bSelectAll?1:0);
				}
				if(sortAdapter!=null)sortAdapter.notifyDataSetChanged();
			}else{
				for(int i=0;i<list.size();i++){
					list.get(i).put("Checked", bSelectAll?1:0);
				}
				if(adapter!=null)adapter.notifyDataSetChanged();
			}
			if(bSelectAll)
				((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_checked_all);
			else
				((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
			break;
		// Only flips the flag and its icon; the choice reaches a send only after OK copies it
		// through getSelectData.
		case R.id.btn_selectClassTeacher:
			bSelectClassTeacher=!bSelectClassTeacher;
			if(bSelectClassTeacher)
				((ImageView)getView().findViewById(R.id.icon_selectClassTeacher)).setImageResource(R.drawable.checkbox_checked_all);
			else
				((ImageView)getView().findViewById(R.id.icon_selectClassTeacher)).setImageResource(R.drawable.checkbox_normal);
			break;
		// Same toggle as btn_selectAll, showing its state on the grade tab's icon; since the flag
		// is shared, the two buttons invert each other's state.
		case R.id.btn_selectAll2:
			bSelectAll=!bSelectAll;
			
			if(curTabID==TAB_CUSTOM){ //自定义
				for(int i=0;i<sortList.size();i++){
					sortList.get(i).setCheck(bSelectAll?1:0);
				}
				if(sortAdapter!=null)sortAdapter.notifyDataSetChanged();
			}else{
				for(int i=0;i<list.size();i++){
					list.get(i).put("Checked", bSelectAll?1:0);
				}
				if(adapter!=null)adapter.notifyDataSetChanged();
			}
			if(bSelectAll)
				((ImageView)getView().findViewById(R.id.icon_selectAll2)).setImageResource(R.drawable.checkbox_checked_all);
			else
				((ImageView)getView().findViewById(R.id.icon_selectAll2)).setImageResource(R.drawable.checkbox_normal);
			break;
		}
	}

	@Override
	public void onBackClick() {
		((EditText)getView().findViewById(R.id.msg_name)).setText("");
		((EditText)getView().findViewById(R.id.msg_content)).setText("");
		list.clear();
		MainActivity.removeFragmentByName(TAG);
		Fragment fragment = MainActivity.getFragmentByName(".FaXianFragment");
		if(fragment ==null) fragment = new FaXianFragment();
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}

	/**
	 * Checks recipients first and then content, each failure giving its own toast, and after
	 * confirmation builds one send task from the snapshot taken by getSelectData.
	 */
	public void onSendClick(){
		MyUIHelper.hideKeyBoard(getActivity());

		final EditText contentView = (EditText)getView().findViewById(R.id.msg_content);
		final String content = ""+contentView.getText();
		if(!TextUtils.isEmpty(selectIDs)){
			if(!TextUtils.isEmpty(content)){
				MyUIHelper.showConfirmDialog(getActivity(),"是否发送？", "收件人："+selectNames+"\n\n内容："+content, getString(R.string.btn_ok), 
					new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						progressDialog = MyUIHelper.showProgressDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_processing));
						//开始发送
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("Content", content);
						// ToSelf is 1 when the btnSelf checkbox is checked and 0 otherwise.
						if(((CheckBox)getView().findViewById(R.id.btnSelf)).isChecked())
							param.put("ToSelf", 1);
						else
							param.put("ToSelf", 0);
						switch(selectTabID){
						// School rows have no ID, so the chosen name decides between task 55 and
						// task 57.
						case TAB_SCHOOL: //全校
						    if(selectNames.equals("全校老师")){
								taskList.add(new ServiceTask(55,param));
						    }else if(selectNames.equals("全校班主任")){
								taskList.add(new ServiceTask(57,param));
						    }
							break;
						case TAB_GRADE: //年级
					    	// Grade sends pass the quoted ID string as GradeStr; the class-teacher
					    	// flag from the snapshot picks task 58 over 56.
					    	param.put("GradeStr", selectIDs);
					    	if(selectClassTeacher)
					    		taskList.add(new ServiceTask(58,param));
					    	else
					    		taskList.add(new ServiceTask(56,param));
					    	break;
						case TAB_GROUP_XINGZHENG: //行政组
						case TAB_GROUP_JIAOXUE: //教学组
						case TAB_GROUP_TEMP://临时组
						    // All three group tabs send through the same task 59 with GroupStr;
						    // the group type is not passed.
						    param.put("GroupStr", selectIDs);
							taskList.add(new ServiceTask(59,param));
					    	break;
						case TAB_CUSTOM: //自定义
						    param.put("TeacherCodeStr", selectIDs);
							taskList.add(new ServiceTask(60,param));
						    break;
						}
						// Queues only when a case added a task; if nothing matched, no task is
						// queued.
						if(taskList.size()>0)
							TaskService.AddToTaskQuene(true, taskList);
				    	}
					}, getString(R.string.btn_cancel), MyUIHelper.DismissClick);
			}else{
				Toast.makeText(getActivity(), getString(R.string.errmsg_no_content), Toast.LENGTH_SHORT).show();
			}
	    }else{
	    	Toast.makeText(getActivity(), getString(R.string.hint_select_receiver), Toast.LENGTH_SHORT).show();
	    }
	}
	
}
