/*
 * Builds a leave-request form for a teacher. The teacher picks a class, then a student from that
 * class's alphabetically indexed list, then a duration, a reason and a start date, and the form is
 * sent as a background task. Data arrives asynchronously: initUI queues task 52 to fill classList,
 * refresh(52) selects the first class, and that spinner's selection listener queues task 53 to
 * fill sortList, which refresh(53) redraws. refresh never adds rows itself; it only notifies
 * adapters built over the same list objects that were placed in the task parameters. Sending
 * queues task 68, and its result closes the progress dialog in refresh.
 */
package com.zensaro.teachers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.ui.sortlist.SideBar;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.contacts.ContactsSortAdapter;
import com.zensaro.contacts.ContactsSortModel;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QingJiaFragment extends MyFragmentBase implements View.OnClickListener, IFragment
{
	private ProgressDialog progressDialog = null;

	/**
	 * Binds each classList row's "Name" value to the class spinner's text; it is rebuilt on every
	 * initUI.
	 */
	private SimpleAdapter adapter_class;

	/**
	 * Copied from the selected class row's "ID" and "Name" values and sent with the leave request.
	 */
	private String classCode = "", className = "";
	/**
	 * Index into sortList of the chosen student, where -1 means none is chosen; it is reset
	 * whenever the class changes because sortList is rebuilt then.
	 */
	private int curSelectIndex = -1;

	private List<Map<String, Object>> classList = new ArrayList<Map<String, Object>>();
	private List<ContactsSortModel> sortList = new ArrayList<ContactsSortModel>();

	private ContactsSortAdapter contactsSortAdapter;

	/**
	 * Read from the form at send time; startTime also survives onResume, so a date picked earlier
	 * is not replaced by today's date (see initUI).
	 */
	private String studentName, askLen, content, startTime;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// TAG and FRAG_ID are the keys MainActivity uses to register, find and remove this
		// fragment.
		TAG = ".QingJiaFragment";
		FRAG_ID = 38;
		View rootView = inflater.inflate(R.layout.qingjia_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registers the fragment before initUI queues its first task.
		MainActivity.putToFragmentList(FRAG_ID, this);

		// initUI runs on every resume, so listeners are attached again and the class list is
		// reloaded each time the fragment comes back.
		initUI(getView());
	}

	private void initUI(View rootView)
	{
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);
		rootView.findViewById(R.id.btn_send).setOnClickListener(this);

		rootView.findViewById(R.id.qingjia_name).setOnClickListener(this);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.qingjia_starttime).setOnClickListener(this);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);

		Spinner spinnerView_period = (Spinner) rootView.findViewById(R.id.spinner_period);
		String[] spinnerArray_period = new String[6];
		spinnerArray_period[0] = "2节课";
		spinnerArray_period[1] = "4节课";
		spinnerArray_period[2] = "半天";
		spinnerArray_period[3] = "1天";
		spinnerArray_period[4] = "2天";
		spinnerArray_period[5] = "自定义";
		ArrayAdapter<String> adapter_period = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text,
				spinnerArray_period);
		spinnerView_period.setAdapter(adapter_period);
		spinnerView_period.setSelection(0);
		// Only the last period entry (position 5) shows the free-text period field; INVISIBLE
		// rather than GONE keeps its space in the layout.
		spinnerView_period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				EditText periodView = (EditText) getView().findViewById(R.id.edit_period);
				if (position == 5)
					periodView.setVisibility(View.VISIBLE);
				else
					periodView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		Spinner spinnerView_content = (Spinner) rootView.findViewById(R.id.spinner_content);
		String[] spinnerArray_content = new String[7];
		spinnerArray_content[0] = "自定义";
		spinnerArray_content[1] = "生病";
		spinnerArray_content[2] = "家里有事";
		spinnerArray_content[3] = "搬家";
		spinnerArray_content[4] = "旅游";
		spinnerArray_content[5] = "亲属结婚";
		spinnerArray_content[6] = "丧假";
		ArrayAdapter<String> adapter_content = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text,
				spinnerArray_content);
		spinnerView_content.setAdapter(adapter_content);
		spinnerView_content.setSelection(0);
		spinnerView_content.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the custom entry and leaves the reason box untouched; any other
				// entry overwrites the box with its own text, which also enables send through the
				// text watcher.
				if (position != 0)
				{
					TextView itemView = (TextView) view;
					if (itemView != null)
					{
						String content = "" + itemView.getText();
						EditText contentView = (EditText) getView().findViewById(R.id.content);
						contentView.setText(content);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		EditText nameView = (EditText) getView().findViewById(R.id.qingjia_name);
		// A null key listener stops keyboard editing, so the name can only be set by picking from
		// the student list; onTouch returns false so default touch handling still runs.
		nameView.setKeyListener(null);
		nameView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				showSelectView();
				return false;
			}
		});

		EditText content = (EditText) getView().findViewById(R.id.content);
		content.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Send is enabled only while the reason is non-empty; name and period are checked
				// only when send is pressed.
				int number = s.length();
				if (number > 0)
					getView().findViewById(R.id.btn_send).setEnabled(true);
				else
					getView().findViewById(R.id.btn_send).setEnabled(false);
			}
		});
		content.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean result = false;
				// Key code 66 hides the keyboard; returning true consumes the event so the
				// EditText never receives it.
				if (keyCode == 66)
				{
					MyUIHelper.hideKeyBoard(getActivity());
					result = true;
				}
				return result;
			}
		});

		// Fills today's date only on the first resume; Calendar.MONTH is zero-based, hence the +1,
		// and no zero padding is added, so month index 2 and day 5 end in "-3-5".
		if (MyUtils.isBlank(startTime))
		{
			Calendar now = Calendar.getInstance();
			startTime = "" + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
					+ now.get(Calendar.DAY_OF_MONTH);

			TextView startTimeView = (TextView) getView().findViewById(R.id.qingjia_starttime);
			startTimeView.setText(startTime);
		}

		Spinner spinnerView_class = (Spinner) rootView.findViewById(R.id.spinner_class);
		adapter_class = new SimpleAdapter(getActivity(), classList, R.layout.spinner_item_text,
				new String[]
				{ "Name" }, new int[]
				{ android.R.id.text1 });
		spinnerView_class.setAdapter(adapter_class);
		spinnerView_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// String concatenation turns a missing "ID" or "Name" into the text "null" rather
				// than failing.
				classCode = classList.get(position).get("ID") + "";
				className = classList.get(position).get("Name") + "";

				// The previous student belongs to the old class, so both the selection and the
				// shown name are cleared.
				curSelectIndex = -1;
				TextView nameView = (TextView) getView().findViewById(R.id.qingjia_name);
				nameView.setText("");

				// sortList is emptied and redrawn before the reload, so stale students disappear
				// at once; task 53 receives this same list object along with the class code and
				// the row's "Flag".
				sortList.clear();
				if (contactsSortAdapter != null)
					contactsSortAdapter.notifyDataSetChanged();

				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();

				param.put("SortList", sortList);
				param.put("ClassCode", classCode);
				param.put("Flag", classList.get(position).get("Flag"));

				taskList.add(new ServiceTask(53, param));
				TaskService.AddToTaskQuene(false, taskList);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		ListView sortListView = (ListView) rootView.findViewById(R.id.sortlist);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes sortList directly; picking a student fills the name field and
				// returns to the form.
				curSelectIndex = position;

				TextView nameView = (TextView) getView().findViewById(R.id.qingjia_name);
				nameView.setText(sortList.get(curSelectIndex).getName());
				hideSelectView();
			}
		});

		contactsSortAdapter = new ContactsSortAdapter(getActivity(), sortList);
		sortListView.setAdapter(contactsSortAdapter);
		SideBar sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// Maps the touched letter's first character to the first list position in that
				// section; -1 means no student falls under it, so the list is not scrolled.
				int position = contactsSortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1)
				{
					sortListView.setSelection(position);
				}
			}
		});

		// 创建任务发布到任务队列
		classList.clear();
		if (adapter_class != null)
			adapter_class.notifyDataSetChanged();

		// The class task gets classList itself under "List", with a Flag of 2.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("List", classList);
		param.put("Flag", 2);

		taskList.add(new ServiceTask(52, param));
		TaskService.AddToTaskQuene(false, taskList);
	}

	/**
	 * Swaps the form and title buttons for the student picker; hideSelectView reverses exactly
	 * these five views.
	 */
	private void showSelectView()
	{
		getView().findViewById(R.id.field_content).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_titleRight).setVisibility(View.INVISIBLE);

		getView().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.field_select).setVisibility(View.VISIBLE);
	}

	private void hideSelectView()
	{
		getView().findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.field_select).setVisibility(View.INVISIBLE);

		getView().findViewById(R.id.field_content).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_titleRight).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackClick()
	{
		MyUIHelper.hideKeyBoard(getActivity());
		// Removes this fragment from the registry, then reuses a cached FaXianFragment if there is
		// one and creates a new one otherwise.
		MainActivity.removeFragmentByName(TAG);

		Fragment fragment = MainActivity.getFragmentByName(".FaXianFragment");
		if (fragment == null)
			fragment = new FaXianFragment();
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args)
	{
		// args is always read as a Map whose Integer "Result" is 0 on success.
		if (taskId == 52)
		{
			int res = (Integer) ((Map<String, Object>) args).get("Result");
			if (res == 0)
			{
				// Only on success: classCode is preset from the first row, and selecting position
				// 0 lets the spinner listener load that class's students.
				if (!classList.isEmpty())
					classCode = classList.get(0).get("ID") + "";

				Spinner spinnerView_class = (Spinner) getView().findViewById(R.id.spinner_class);
				spinnerView_class.setSelection(0);

				if (adapter_class != null)
					adapter_class.notifyDataSetChanged();
			}
		}
		else if (taskId == 53)
		{
			// Success only redraws the student list, which task 53 has filled; any other result
			// shows an error message.
			int res = (Integer) ((Map<String, Object>) args).get("Result");
			if (res == 0)
			{
				if (contactsSortAdapter != null)
					contactsSortAdapter.notifyDataSetChanged();
			}
			else
			{
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
		else if (taskId == 68)
		{
			// The dialog opened by send is hidden before the result is checked, so it closes on
			// failure too.
			MyUIHelper.hideProgressDialog(progressDialog);

			int res = (Integer) ((Map<String, Object>) args).get("Result");
			if (res == 0)
			{
				MyUIHelper.showShortToast(getActivity(), getString(R.string.msg_action_finish));
			}
			else
			{
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_titleLeft:
		{
			onBackClick();
		}
			break;

		case R.id.btn_titleRight:
		{
			// Opens the leave list, using the same remove, reuse or create pattern as onBackClick.
			MyUIHelper.hideKeyBoard(getActivity());
			MainActivity.removeFragmentByName(TAG);

			Fragment fragment = MainActivity.getFragmentByName(".QingJiaListFragment");
			if (fragment == null)
				fragment = new QingJiaListFragment();
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
		}
			break;

		case R.id.btn_send:
		{
			MyUIHelper.hideKeyBoard(getActivity());

			TextView nameView = (TextView) getView().findViewById(R.id.qingjia_name);
			Spinner spinnerView_period = (Spinner) getView().findViewById(R.id.spinner_period);
			EditText periodView = (EditText) getView().findViewById(R.id.edit_period);
			EditText contentView = (EditText) getView().findViewById(R.id.content);

			// Checks run in the order name, period, reason; the first blank one shows a toast and
			// returns before the progress dialog opens.
			studentName = nameView.getText() + "";
			if (MyUtils.isBlank(studentName))
			{
				MyUIHelper.showShortToast(getActivity(), "请假人不能为空");
				return;
			}

			// For the custom period entry, the typed text replaces the entry's own label.
			askLen = spinnerView_period.getSelectedItem() + "";
			if (askLen.equals("自定义"))
				askLen = periodView.getText() + "";
			if (MyUtils.isBlank(askLen))
			{
				MyUIHelper.showShortToast(getActivity(), "请假天数不能为空");
				return;
			}

			content = contentView.getText() + "";
			if (MyUtils.isBlank(content))
			{
				MyUIHelper.showShortToast(getActivity(), "请假内容不能为空");
				return;
			}

			progressDialog = MyUIHelper.showProgressDialog(getActivity(), getString(R.string.app_name),
					getString(R.string.msg_processing));

			// Student code and name come from the sortList entry at curSelectIndex, not from the
			// name field's text.
			ContactsSortModel studentInfo = sortList.get(curSelectIndex);
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();

			param.put("ClassCode", classCode);
			param.put("ClassName", className);
			param.put("StudentCode", studentInfo.getID());
			param.put("StudentName", studentInfo.getName());

			param.put("MsgContent", content);
			param.put("AskLen", askLen);
			// startTime is either today's default from initUI or the date last confirmed with
			// btn_ok.
			param.put("StartTime", startTime);

			taskList.add(new ServiceTask(68, param));
			TaskService.AddToTaskQuene(true, taskList);
		}
			break;

		case R.id.btn_cancel:
		{
			hideSelectView();
		}
			break;

		case R.id.qingjia_starttime:
		{
			// Tapping the start time swaps the edit area for the date picker panel; btn_ok swaps
			// them back.
			View dataPickerView = (View) getView().findViewById(R.id.field_datapicker);
			View fieldEdit = (View) getView().findViewById(R.id.field_edit);

			dataPickerView.setVisibility(View.VISIBLE);
			fieldEdit.setVisibility(View.INVISIBLE);
		}
			break;

		case R.id.btn_ok:
		{
			View dataPickerView = (View) getView().findViewById(R.id.field_datapicker);
			View fieldEdit = (View) getView().findViewById(R.id.field_edit);
			TextView startTimeView = (TextView) getView().findViewById(R.id.qingjia_starttime);

			DatePicker datePicker = (DatePicker) getView().findViewById(R.id.datePicker1);
			int day = datePicker.getDayOfMonth();
			// DatePicker months are zero-based, so picker month 0 becomes "-1-" in the stored
			// string.
			int month = datePicker.getMonth() + 1;
			int year = datePicker.getYear();
			startTime = "" + year + "-" + month + "-" + day;
			startTimeView.setText(startTime);

			dataPickerView.setVisibility(View.INVISIBLE);
			fieldEdit.setVisibility(View.VISIBLE);
		}
			break;
		}
	}
}
