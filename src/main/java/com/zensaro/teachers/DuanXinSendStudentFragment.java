/*
 * Composes a text message to students. The user picks recipients by scope: whole school, grade,
 * class, teaching class or a custom student list. They type content of at most MAX_TEXT_CNT
 * characters and send it after a confirmation dialog. Lists are filled by queuing ServiceTask
 * requests with TaskService, passing the fragment's own lists in the param maps; results arrive
 * later through refresh(taskId, args), which only notifies adapters or reports errors. The
 * selection panel and the compose panel share one screen and are swapped by visibility, and
 * getSelectData turns the checked rows into selectNames, selectCnt and a quoted selectIDs string
 * that onSendClick sends under a key chosen by selectTabID.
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

import org.json.JSONObject;

/**
 * 短信发送（学生）
 */
public class DuanXinSendStudentFragment extends MyFragmentBase
		implements View.OnClickListener, IFragment {
	private static final boolean DEBUG  = false;
	/**
	 * Enforced by the TextWatcher in initUI, which deletes the newest input once the text goes
	 * past this length and keeps the counter label as length/MAX_TEXT_CNT.
	 */
	private static final int 	MAX_TEXT_CNT = 180;		// 文本长度上限
	/**
	 * Read from the "UserType" shared preference in onResume, default 1; only 0 gets the five-tab
	 * layout with the whole-school and grade tabs, and any other value gets the class, teaching
	 * class and custom tabs only.
	 */
	private int	 	userType = 1;		// 用户类型 0 管理员用户

	private ProgressDialog progressDialog = null;

	/**
	 * Results of getSelectData: the number of checked rows, their names joined by commas, and
	 * their IDs each wrapped in single quotes and joined by commas; selectIDs stays empty when
	 * nothing is checked, which onSendClick uses to refuse sending.
	 */
	private int		selectCnt 	= 0;
	private String  selectNames = "";
	private String  selectIDs  	= "";
	
	private  ContactsSelectAdapter adapter;
	private ContactsSortSelectAdapter sortAdapter;
	/**
	 * Rows for the school, grade, class and teaching-class tabs, each a map with "Name" and
	 * "Checked" (1 checked, 0 or -1 not) and, from the list requests, "ID"; the same instance is
	 * handed to ContactsSelectAdapter and to service tasks, so it must be cleared and refilled in
	 * place, never replaced.
	 */
	private List<Map<String, Object>> list 		= new ArrayList<Map<String,Object>>();
	/**
	 * Students of the class picked in spinnerView_class, shown on the custom tab; like list, it is
	 * shared with sortAdapter and task 53 and is only cleared and refilled in place.
	 */
	private List<ContactsSortModel>   sortList = new ArrayList<ContactsSortModel>();
	private ListView sortListView;

	private SimpleAdapter adapter_class;
	/**
	 * Spinner entries, each with "Name" shown in android.R.id.text1 and with "ID" and "Flag"
	 * forwarded to task 53; filled by the task 52 request with Flag 3 queued in onCreateView.
	 */
	private List<Map<String, Object>>	spinner_class = new ArrayList<Map<String,Object>>();
	private Spinner	spinnerView_class;

	private LayoutInflater mInflater;

	/**
	 * These values double as the RadioButton IDs set by addTabMenu, so the checkedId received by
	 * the RadioGroup listener is compared with them directly.
	 */
	private static final int 	TAB_SCHOOL		= 0;	// 全校
	private static final int 	TAB_GRADE		= 1;	// 年级
	private static final int 	TAB_CLASS		= 2;	// 班级
	private static final int 	TAB_TEACHCLASS	= 3;	// 教学班
	private static final int 	TAB_CUSTOM		= 4;	// 自定义
	/**
	 * curTabID follows the tab shown now; selectTabID is copied from it in getSelectData, so a
	 * send uses the scope that was active when the selection was last applied, even if the user
	 * has since switched tabs without pressing OK.
	 */
	private int		curTabID  	= 0;
	private int		selectTabID	= 0;					// 选择数据所属的页签
	private String	classCode	= "";					// 选中的班级号
	/**
	 * Flipped before use by btn_selectAll; the tab listener resets it to false for the first four
	 * tabs, so the next tap there checks every row.
	 */
	private boolean bSelectAll	= true;					// 全选

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG is what onBackClick uses to remove this fragment from MainActivity, and FRAG_ID is
		// the key under which onResume registers it.
		TAG = ".DuanXinSendStudentFragment";
		FRAG_ID = 22;

		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.duanxin_fragment_send_student, container, false);

		// Requests the class list for the spinner right away; Flag 3 is what refresh checks to
		// route the task 52 result to adapter_class and select the first entry, which fires
		// onItemSelected and loads that class's students.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("List"	, spinner_class);
		param.put("Flag"	, 3);
		taskList.add(new ServiceTask(52, param));
		TaskService.AddToTaskQuene(DEBUG, taskList);

		return rootView;
	}

	@Override
	public void onResume() {
        super.onResume();
        
		MainActivity.putToFragmentList(FRAG_ID, this);
		
		// 用户类型
		userType = MyUtils.getSharedPreference(getActivity()).getInt("UserType", 1);
		// initUI runs on every resume; the tab bar is only built when it has no children, so the
		// tab set and the initial list content are created once per view while click listeners are
		// simply reattached.
		initUI(getView());
		
		EditText nameView =  (EditText)getView().findViewById(R.id.msg_name);
		// Recomputes the selection from the current list contents so the recipient field and count
		// match what is checked; right after the view is created nothing is checked, so both are
		// empty and zero.
		getSelectData();
		nameView.setText(selectNames);
		
		// 接收人数
		getView().findViewById(R.id.panel_count).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.msg_count)).setText(""+selectCnt);
		
		// 选择
		nameView.setOnClickListener(this);
		nameView.requestFocus();		
	}

	@Override
	public void onPause() {
        super.onPause();
        // Closes the soft keyboard so it does not stay open over the next screen.
        MyUIHelper.hideKeyBoard(getActivity());
	}

    // 初始化UI
	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btn_checkpassword).setOnClickListener(this);
		getView().findViewById(R.id.btn_send).setOnClickListener(this);
		getView().findViewById(R.id.btn_ok).setOnClickListener(this);		
		getView().findViewById(R.id.btn_cancel).setOnClickListener(this);
		getView().findViewById(R.id.btn_selectAll).setOnClickListener(this);

		final EditText content 	= (EditText)getView().findViewById(R.id.msg_content);
		final TextView textCntView   	= (TextView)getView().findViewById(R.id.msg_text_count);
		textCntView.setText(content.getText().length()+"/" + MAX_TEXT_CNT);
		content.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int		selectionStart;
			private int		selectionEnd;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// temp keeps the new text so afterTextChanged can compare its length with the
				// limit.
				temp = s;
			}
			@Override
			public void afterTextChanged(Editable s) {
				textCntView.setText(s.length()+"/" + MAX_TEXT_CNT);
				
                selectionStart = content.getSelectionStart();  
                selectionEnd   = content.getSelectionEnd();  
                  
                // 超过上限时删除最后输入的字符
                if (temp.length() > MAX_TEXT_CNT) {  
                    // Deletes from one character before the cursor start to the selection end, the
                    // character most likely just typed; calling setText reruns this watcher, but
                    // the text is then within the limit so this branch is not taken again.
                    s.delete(selectionStart - 1, selectionEnd);  
                    int tempSelection = selectionEnd;  
                    content.setText(s);  
                    content.setSelection(tempSelection);  
                }              
			}
		});
		content.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for Enter consumes both its down and up events, so the message
				// field gets no newline and the keyboard is closed instead.
				boolean bEnterKey = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					MyUIHelper.hideKeyBoard(getActivity());
					bEnterKey = true;
				}
				return bEnterKey;
			}
		});
		
		ListView listView = (ListView)rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps behave per tab: on the whole-school tab the single row is checked and the
				// selection is applied at once, as if OK were pressed; on the grade and class tabs
				// the tapped row's Checked flips and waits for OK.
				switch(curTabID) {
				case TAB_SCHOOL:
				{
					// 全校
					for(int i = 0; i < list.size(); i++) {
						// Resets every row to -1 so only the tapped row counts; getSelectData
						// counts rows whose Checked is exactly 1.
						list.get(i).put("Checked", -1);
					}
					list.get(position).put("Checked", 1);

					getSelectData();
					((EditText)getView().findViewById(R.id.msg_name)).setText(selectNames);
					((TextView)getView().findViewById(R.id.msg_count)).setText(selectCnt+"");

					// 选择
					getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
				} break;
				case TAB_GRADE:
				case TAB_CLASS:
				case TAB_TEACHCLASS:
				{
					// 年级、班级、教学班
					Map<String, Object> map = list.get(position);
		    		// A row whose Checked is -1 or 0 becomes 1, and 1 becomes 0.
		    		int		iChecked = (Integer)map.get("Checked");
					if(iChecked == 1) {
						iChecked = 0;
					} else {
						iChecked = 1;
					}
					list.get(position).put("Checked",iChecked);
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} break;
				default: break;
				}
			}
		});
		// The adapter wraps list itself, so later in-place changes to list only need
		// notifyDataSetChanged.
		adapter = new ContactsSelectAdapter(getActivity(), list);
		listView.setAdapter(adapter);

		spinnerView_class = (Spinner)rootView.findViewById(R.id.spinner_class);
		adapter_class = new SimpleAdapter(getActivity(), spinner_class,
				R.layout.spinner_item_text,
				new String[] {"Name"},  
				new int[] { android.R.id.text1,});
		spinnerView_class.setAdapter(adapter_class);
		spinnerView_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Empties the student list before requesting the new class so old students are
				// neither shown nor selectable while task 53 runs; refresh for 53 notifies
				// sortAdapter when it succeeds.
				sortList.clear();
				if(sortAdapter != null) {
					sortAdapter.notifyDataSetChanged();
				}

				// The "ID" of the chosen spinner row becomes classCode and goes to task 53
				// together with that row's "Flag".
				classCode = ""  + spinner_class.get(pos).get("ID");

				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("ClassCode"	, classCode);
				param.put("SortList"	, sortList);
				param.put("Flag"	, spinner_class.get(pos).get("Flag"));
				taskList.add(new ServiceTask(53, param));
				TaskService.AddToTaskQuene(DEBUG, taskList);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		SideBar sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection gives the first row for the touched letter, or -1 when no
				// row has it, in which case the list does not scroll.
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
		sortListView = (ListView) rootView.findViewById(R.id.sortlist);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The checkbox in the tapped row view is set directly instead of notifying
				// sortAdapter, so only that row is redrawn; the model's check value is what
				// getSelectData reads.
				int iChecked = sortList.get(position).getCheck();
				if (iChecked == 1) {
					iChecked = 0;
				} else {
					iChecked = 1;
				}
				sortList.get(position).setCheck(iChecked);
				if (iChecked == 1) {
					((CheckBox) view.findViewById(R.id.checkBox))
							.setChecked(true);
				} else {
					((CheckBox) view.findViewById(R.id.checkBox))
							.setChecked(false);
				}
			}
		});
		sortAdapter = new ContactsSortSelectAdapter(getActivity(), sortList);
		sortListView.setAdapter(sortAdapter);

		RadioGroup tabType1	 = (RadioGroup) rootView.findViewById(R.id.tab_type1);
		if (tabType1 != null && tabType1.getChildCount() == 0) {
			// Tab widths split the screen width evenly, and the last tab takes what is left so the
			// rounding remainder is not lost: with a width of 1078 the first four get 215 each and
			// the last gets 1078 - 860 = 218.
			final int dis = MyUtils.getScreenWidth(getActivity());
			if(userType == 0) {
				// 管理员用户 全校 年级 行政班 教学班 自定义
				int	 width = dis / 5;
				addTabMenu(tabType1, "全校", 		TAB_SCHOOL		, width);
				addTabMenu(tabType1, "年级", 		TAB_GRADE		, width);
				addTabMenu(tabType1, "行政班", 	TAB_CLASS		, width);
				addTabMenu(tabType1, "教学班",    	TAB_TEACHCLASS	, width);
				addTabMenu(tabType1, "自定义",      	TAB_CUSTOM		, dis - width * 4);
				
				// check runs before setOnCheckedChangeListener is attached below, so this default
				// selection does not trigger the listener; the default list content is therefore
				// set up here by hand.
				tabType1.check(TAB_SCHOOL);
				curTabID = TAB_SCHOOL;
				list.clear();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// 全校
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("Name"		, "全校学生");
				item.put("Checked"	, -1);

				list.add(item);
			} else {
				// 普通用户 行政班 教学班 自定义
				int	 width = dis / 3;
				addTabMenu(tabType1, "行政班",    	TAB_CLASS		, width);
				addTabMenu(tabType1, "教学班",    	TAB_TEACHCLASS	, width);
				addTabMenu(tabType1, "自定义",      	TAB_CUSTOM		, dis - width * 2);
				
				tabType1.check(TAB_CLASS);
				curTabID = TAB_CLASS;
				list.clear();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Non-admin users start on the class tab, so its list is requested right away with
				// Flag 2, the same request the class tab makes when chosen.
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("List"	, list);
				param.put("Flag"	, 2);
				taskList.add(new ServiceTask(52, param));
				TaskService.AddToTaskQuene(DEBUG, taskList);
			}
			
			tabType1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Every branch but the custom one resets bSelectAll, clears list and shows the
					// plain list; the custom tab keeps its student list and checks and only swaps
					// the visible panel and shows the select-all button.
					curTabID = checkedId;
					switch(checkedId) {
					case TAB_SCHOOL:	// 全校
					{
						bSelectAll = false;
						list.clear();

						// 全校
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("Name"		, "全校学生");
						item.put("Checked"	, -1);
						list.add(item);
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						// 全选
						getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
						((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
						// The select-all button stays hidden on this tab; on the grade and class
						// tabs refresh shows it again once the list request succeeds.
						getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
					} break;
					case TAB_GRADE:		// 年级
					{
						bSelectAll = false;
						list.clear();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("List"	, list);
						// Grade rows come from task 51, which carries no Flag; refresh for 51
						// notifies adapter and shows the select-all button.
						taskList.add(new ServiceTask(51, param));
						TaskService.AddToTaskQuene(DEBUG, taskList);
						
						// 全选
						getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
						((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
						getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
					} break;
					case TAB_CLASS:		// 班级
					{
						bSelectAll = false;
						list.clear();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}

						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("List"	, list);
						param.put("Flag"	, 2);
						taskList.add(new ServiceTask(52, param));
						TaskService.AddToTaskQuene(DEBUG, taskList);

						// 全选
						getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
						((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
						getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
					} break;
					case TAB_TEACHCLASS:// 教学班
					{
						bSelectAll = false;
						list.clear();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						List<ServiceTask> taskList = new ArrayList<ServiceTask>();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("List"	, list);
						// The teaching-class tab uses Flag 1 where the class tab uses Flag 2,
						// filling the same list; refresh treats both like any task 52 result whose
						// Flag is not 3.
						param.put("Flag"	, 1);
						taskList.add(new ServiceTask(52, param));
						TaskService.AddToTaskQuene(DEBUG, taskList);	
		
						// 全选
						getView().findViewById(R.id.field_sortlist).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
						((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
						getView().findViewById(R.id.btn_selectAll).setVisibility(View.INVISIBLE);
					} break;
					case TAB_CUSTOM:	// 自定义
						// 全选
						getView().findViewById(R.id.list).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.field_sortlist).setVisibility(View.VISIBLE);
						((ImageView)getView().findViewById(R.id.icon_selectAll)).setImageResource(R.drawable.checkbox_normal);
						getView().findViewById(R.id.btn_selectAll).setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			});
		}
	}

	@SuppressLint("InflateParams") 
	private void addTabMenu(RadioGroup radioGroup,String name, int id, int width) {
		if (radioGroup != null){
			RadioButton rdbtn = (RadioButton)mInflater.inflate(R.layout.tabmenu_radiobutton, null);
			rdbtn.setId(id);
			rdbtn.setText(name);
			if (width != 0) {
				rdbtn.setWidth(width);
				rdbtn.setHeight(getResources().getDimensionPixelSize(R.dimen.tab_height));
			}
			radioGroup.addView(rdbtn);
		}
	}

	@SuppressLint("InflateParams") 
	private void getSelectData() {
		selectIDs 	= "";
		selectNames = "";
		selectCnt	= 0;		// 选择数
		// Snapshots the tab so onSendClick sends with the scope this selection came from.
		selectTabID	= curTabID;
		if(curTabID == TAB_CUSTOM) {
			for(ContactsSortModel item : sortList) {
				if(item.getCheck() == 1) {
					if(MyUtils.isBlank(selectIDs)) {
						selectIDs += "'";
					} else {
						selectNames += ",";
						selectIDs += "','";
					}
					
					selectNames += item.getName();
					selectIDs += item.getID();
					
					selectCnt++;
				}
			}
		} else {
			for(Map<String, Object> item : list) {
	    		int		iChecked = (Integer)item.get("Checked");
				if(iChecked == 1) {
					if(MyUtils.isBlank(selectIDs)) {
						selectIDs += "'";
					} else {
						selectNames += ",";
						selectIDs += "','";
					}

					selectNames += item.get("Name");
					selectIDs	+= item.get("ID");
					
					selectCnt++;
				}
			}
		}
		
		// The closing quote is added only when at least one ID was written, so an empty selection
		// stays an empty string.
		if(!MyUtils.isBlank(selectIDs)) {
			selectIDs += "'";
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
		// Tasks 61 to 65 are the sends queued by onSendClick; the returned ErrMsg is always shown,
		// a Result of 0 leaves the screen through onBackClick, and the progress dialog is hidden
		// either way.
		if (taskId == 61 ||
				taskId == 62 ||
				taskId == 63 ||
				taskId == 64 ||
				taskId == 65) {
			Map<String, Object> result = (Map<String, Object>)args;

			MyUIHelper.showShortToast(getActivity(), ""+result.get("ErrMsg"));

			int res = (Integer)result.get("Result");
			if(res == 0) {
				onBackClick();
			}
			MyUIHelper.hideProgressDialog(progressDialog);
		} else if(taskId == 51) {		// 获取年级列表
			int res = (Integer)((Map<String, Object>)args).get("Result");
			if(res == 0) {
				// 更新列表
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				getView().findViewById(R.id.btn_selectAll).setVisibility(View.VISIBLE);
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		} else if(taskId == 52) {	// 获取班级列表
			Map<String, Object> result = (Map<String, Object>)args;
			int	 res  = (Integer)result.get("Result");
			if(res == 0) {
				// The Flag is read back from the result: 3 is the spinner request, handled by
				// notifying adapter_class and selecting row 0, which starts the student load; any
				// other Flag refreshes the tab list.
				if((Integer)result.get("Flag") == 3) {
					// 更新班级列表
					if(adapter_class != null) {
						adapter_class.notifyDataSetChanged();
					}
					if(spinnerView_class != null) {
						spinnerView_class.setSelection(0);
					}
				} else {
					// 更新列表
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					getView().findViewById(R.id.btn_selectAll).setVisibility(View.VISIBLE);
				}
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		} else if(taskId == 53) {	// 获取学生列表
			int res = (Integer)((Map<String, Object>)args).get("Result");
			if(res == 0) {
				// 更新列表
				if(sortAdapter != null) {
					sortAdapter.notifyDataSetChanged();
				}
			}
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:	// 返回
			onBackClick();
			break;
		case R.id.btn_send:			// 发送
			onSendClick();
			break;
		// Cancel leaves the selection panel without calling getSelectData, so the shown recipients
		// and the values sent stay as they were at the last OK even if rows were checked since.
		case R.id.btn_cancel:
			getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_ok:
			// OK applies the checks: it recomputes the selection, shows the names and count, and
			// swaps back to the compose panel.
			getSelectData();
			((EditText)getView().findViewById(R.id.msg_name)).setText(selectNames);
			((TextView)getView().findViewById(R.id.msg_count)).setText(selectCnt+"");

			// 选择
			getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_checkpassword:
		{
			// Compares the typed text with the "Password" field of the "LastLoginInfo" JSON kept
			// in the "data" preferences; only a match hides the password panel and reveals the
			// content and send button. With no stored info nothing happens, and a JSON error is
			// only logged.
			MyUIHelper.hideKeyBoard(getActivity());

			// 校验密码
			String password = ""+((EditText)getView().findViewById(R.id.password)).getText();
			if(MyUtils.isBlank(password)) {
				MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_password));
				return;
			}
			String	s = getActivity().getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE)
					.getString("LastLoginInfo", "");
			if(!MyUtils.isBlank(s)) {
				try {
					JSONObject j = new JSONObject(s);
					String savePass = j.getString("Password");
					if(password.equals(savePass)) {
						getView().findViewById(R.id.field_password).setVisibility(View.INVISIBLE);
						getView().findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
					} else {
						MyUIHelper.showShortToast(getActivity(), "原密码错误");
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
			break;
		}
		case R.id.msg_name:
			// 选择
			getView().findViewById(R.id.field_content).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);		
			getView().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.field_select).setVisibility(View.VISIBLE);
			
			break;
		case R.id.btn_selectAll:	// 全选
			// Flips first, then writes 1 or 0 into every row of the list for the current tab;
			// after a tab change has reset it to false the first tap checks everything and the
			// next unchecks it, while on the custom tab the state carries over from the last
			// toggle.
			bSelectAll = !bSelectAll;
			if(curTabID == TAB_CUSTOM) {
				for(int i = 0; i < sortList.size(); i++) {
					sortList.get(i).setCheck(bSelectAll ? 1 : 0);
				}
				if(sortAdapter != null) {
					sortAdapter.notifyDataSetChanged();
				}
			} else {
				for(int i = 0; i < list.size(); i++) {
					list.get(i).put("Checked", bSelectAll ? 1 : 0);
				}
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackClick() {
		((EditText)getView().findViewById(R.id.msg_name)).setText("");
		((EditText)getView().findViewById(R.id.msg_content)).setText("");
		// Clears the fields and list before leaving so the screen starts empty if this instance is
		// shown again.
		list.clear();

		// Unregisters this fragment by TAG, then reuses the registered ".FaXianFragment" if there
		// is one, otherwise a new one, and switches to it.
		MainActivity.removeFragmentByName(TAG);
		
		Fragment fragment = MainActivity.getFragmentByName(".FaXianFragment");
		if(fragment == null) {
			fragment = new FaXianFragment();
		}
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}

	/**
	 * 发送
	 */
	public  void onSendClick() {
		// Needs an applied selection in selectIDs, set by getSelectData, and non-empty content,
		// otherwise a toast says what is missing; the request is only queued after the user
		// confirms the dialog listing recipients and content.
		MyUIHelper.hideKeyBoard(getActivity());

		EditText contentView = (EditText)getView().findViewById(R.id.msg_content);
		final String content = ""+contentView.getText();
		if(TextUtils.isEmpty(selectIDs)) {
			Toast.makeText(getActivity(), getString(R.string.hint_select_receiver), Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), getString(R.string.errmsg_no_content), Toast.LENGTH_SHORT).show();
			return;
		}

	    // 确认提示框
    	MyUIHelper.showConfirmDialog(getActivity(), "是否发送？",
    			"收件人：" + selectNames + "\n\n内容：" + content,
            		getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

        		// The progress dialog stays up until refresh handles one of the tasks 61 to 65.
        		progressDialog = MyUIHelper.showProgressDialog(getActivity(), getString(R.string.app_name),
        				getString(R.string.msg_processing));

        		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("Content"	, content);
				param.put("ToSelf"	, 0);

        		// 按当前选择范围发送
    			switch(selectTabID) {
    			case TAB_SCHOOL:	// 全校
    				taskList.add(new ServiceTask(61,param));
    				break;
    			case TAB_GRADE:		// 年级
    				param.put("GradeStr"	, selectIDs);
    				taskList.add(new ServiceTask(62,param));
    				break;
    			case TAB_CLASS:		// 班级
    				param.put("ClassStr"	, selectIDs);
    				taskList.add(new ServiceTask(63,param));
    				break;
    			case TAB_TEACHCLASS:// 教学班
    				param.put("TeacherClassStr", selectIDs);
    				taskList.add(new ServiceTask(64,param));
    				break;
    			case TAB_CUSTOM:	// 自定义
    				param.put("StudentStr"	, selectIDs);
    				taskList.add(new ServiceTask(65,param));
    				break;
				default:
    				break;
    			}
				
				// 添加给自己发
	        	if(((CheckBox)getView().findViewById(R.id.btnSelf)).isChecked()) {
					// The send-to-self task 60 gets the "UserCode" preference wrapped in single
					// quotes, matching the ID format of getSelectData; it reuses param, so the
					// scope task's map carries TeacherCodeStr too.
					try {
						param.put("TeacherCodeStr"		, "'"+MyUtils.getSharedPreference
								(getActivity()).getString("UserCode", "")+"'");
						taskList.add(new ServiceTask(60,param));
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
	        	}
	        	
				// taskList is empty only if selectTabID matched no case and the self box is
				// unchecked.
				if(taskList.size() > 0) {
					TaskService.AddToTaskQuene(true, taskList);
				}
            }
        }, getString(R.string.btn_cancel), MyUIHelper.DismissClick);
	}
}
