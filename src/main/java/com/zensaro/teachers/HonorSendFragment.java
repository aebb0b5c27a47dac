/*
 * Lets a teacher pick a student and send them an honor: either a flower with text and pictures, or
 * a star rating, depending on HonorGroupID in the stored "CurModelParams" JSON. onCreateView
 * parses those params and shows the star or flower field. onResume rebuilds the views and queues
 * service tasks to load trunk types, resolve the student (from params, a stored CardID or a class
 * picker) or load the class list. Each result comes back through refresh keyed by task id, which
 * fills the shared lists that the grid and list adapters display, and may chain the next request
 * (88 then 89, 85 then 101). Sending queues task 90 or 91, and a successful reply closes the
 * fragment.
 */
package com.zensaro.teachers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyGridViewAdapter;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.PictureMultiSelectFragment;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.RightListAdapter;
import com.zensaro.common.adapter.UserGridAdapter;
import com.zensaro.common.models.ClassInfo;
import com.zensaro.common.models.ItemInfo;
import com.zensaro.teachers.models.StudentInfo;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HonorSendFragment extends PictureMultiSelectFragment implements View.OnClickListener{
	
	/**
	 * Passed as the first argument of both MyLogger.d calls in this class.
	 */
	private final static boolean DEBUG = false;
	
	/**
	 * Sent as StudentCode. It is set from the stored params, from a task 87 reply or by btnOK in
	 * the picker.
	 */
	private String studentCode;
	/**
	 * A non-blank name at onResume means a student is already chosen, so the send panel is
	 * restored without queuing any task.
	 */
	private String studentName;
	/**
	 * -1 means no trunk type is selected; the task 88 reply sets it to 0 when the list is
	 * non-empty.
	 */
	private int curTrunkTypeIndex = -1;
	/**
	 * -1 means no branch is chosen, and sending then falls back to the selected trunk type's ID.
	 */
	private int curBranchTypeIndex = -1;
	private MyGridViewAdapter adapterTrunkType;
	private MyGridViewAdapter adapterBranchType;
	/**
	 * Both lists are cleared and refilled in place by refresh, so the adapters built on them keep
	 * seeing the same list objects; reassigning these fields would detach the adapters.
	 */
	private List<ItemInfo> trunkTypeList = new ArrayList<ItemInfo>();
	private List<ItemInfo> branchTypeList = new ArrayList<ItemInfo>();
	/**
	 * Supplies SchoolCode and HonorGroupID to every request, and optionally StudentCode and
	 * StudentName.
	 */
	JSONObject curModelParams;
	
	//------------------------------------------------------------------------------------------
	//-- The right slide menu section
	//------------------------------------------------------------------------------------------
	private int selectIndex = -1 ;
	private RightListAdapter adapterRight;
	/**
	 * Filled by the task 85 reply; while it is non-empty, onResume does not ask for classes again.
	 */
	private List<ClassInfo> rightList = new ArrayList<ClassInfo>() ;

	//------------------------------------------------------------------------------------------
	//-- The select student section
	//------------------------------------------------------------------------------------------
	private UserGridAdapter adapterStudent ;
	/**
	 * Students of the selected class, replaced on each task 101 reply.
	 */
	private List<StudentInfo> studentList = new ArrayList<StudentInfo>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// TAG is also the name onCloseClick passes to MainActivity.removeFragmentByName.
		TAG = ".HonorSendFragment";
		FRAG_ID = 54;
		setParam(3, APP_DATA.USER_DATA_CACHE_HONOR);
		// Clears the base class's picture selection, as resetSendView and onCloseClick also do.
		resetImageList();
		View rootView = inflater.inflate(R.layout.honor_fragment_send, container, false);
		MyUIHelper.resizeLayout(rootView,
			getResources());
		try{
			// If the stored value is not a valid JSON object, parsing throws and the catch below
			// leaves both icon fields as the layout declares them.
			curModelParams = new JSONObject(
					MyUtils.getSharedPreference(getActivity()).getString(
						"CurModelParams", 
						"")
					);
			int honorGroupID = curModelParams.getInt("HonorGroupID");
			// Group 1 shows the star field and any other group shows the flower field. onSendClick
			// later reads which field is visible to choose the rating send (task 90) or the
			// text-and-picture send (task 91).
			if(honorGroupID == 1){
				//star icon : 
				rootView.findViewById(R.id.field_send_flower).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.field_send_star).setVisibility(View.VISIBLE);
			}else{
				//flower icon:
				rootView.findViewById(R.id.field_send_star).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.field_send_flower).setVisibility(View.VISIBLE);			
			}

		}catch(Exception ex){
			MyExceptionHelper.printStackTrace(ex);
		}

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG,"onResume");
		
		MainActivity.putToFragmentList(FRAG_ID, this);
		
		try{
			// Runs on every resume and builds new adapters over the existing lists, so data loaded
			// earlier reappears without being fetched again.
			initUI(getView());
			if(!MyUtils.isBlank(studentName)){
				((TextView)(getView().findViewById(R.id.targetName))).setText(studentName);
				getView().findViewById(R.id.panel_select_student).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);
			}else{
				// Parsed again here, so changes to the stored params between resumes take effect.
				curModelParams = new JSONObject(
						MyUtils.getSharedPreference(getActivity()).getString(
							"CurModelParams", 
							"")
						);
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();

				// Trunk types are requested only while the list is empty, so an empty reply makes
				// the next resume ask again.
				if(trunkTypeList.size() == 0){
					Map<String, Object> honorParam = new HashMap<String, Object>();
					honorParam.put("SchoolCode", curModelParams.getString("SchoolCode"));
					honorParam.put("HonorGroupID", curModelParams.getString("HonorGroupID"));
					taskList.add(new ServiceTask(88, honorParam));
				}
				
				// optString yields an empty string when the key is absent, so the blank check
				// below falls through instead of throwing.
				studentCode = curModelParams.optString("StudentCode");
				String cardID = MyUtils.getSharedPreference(getActivity()).getString("CardID", "");
				// Student source order: a StudentCode in the stored params wins, then a stored
				// CardID resolved by task 87, else the class and student pickers.
				if(!MyUtils.isBlank(studentCode)){
					studentName = curModelParams.getString("StudentName");
					((TextView)(getView().findViewById(R.id.targetName))).setText(studentName);
					getView().findViewById(R.id.panel_select_student).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);
				}else if(!MyUtils.isBlank(cardID)){
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("CardID", MyUtils.getSharedPreference(getActivity()).getString("CardID", ""));
					taskList.add(new ServiceTask(87, param));
					// The send panel opens at once; the name and the send button are updated when
					// the task 87 reply reaches refresh.
					getView().findViewById(R.id.panel_select_student).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);
					
				}else{
					getView().findViewById(R.id.panel_send).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.panel_select_student).setVisibility(View.VISIBLE);
					if(rightList.size() == 0){
						taskList.add(new ServiceTask(85, null));
					}else{
						//班级列表没有更新，不需要请求数据
					}
				}
				// Every task gathered during this resume is queued in one call.
				TaskService.AddToTaskQuene(false,taskList);
			}
		}catch(Exception ex){
			MyExceptionHelper.printStackTrace(ex);
		}
	}

	/**
	 * Only logs the change; the level that is sent is read from the bar's progress when the user
	 * presses send.
	 */
	private RatingBar.OnRatingBarChangeListener mLevelListener = new RatingBar.OnRatingBarChangeListener(){
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			MyLogger.d(DEBUG, TAG, "\u73b0\u5728\u7684\u7b49\u7ea7\u4e3a rating="
							+ rating 
							+ ",\u662f\u5426\u662f\u7528\u6237\u89e6\u53d1 fromUser="
							+ fromUser
						);
		}
		
	};

	/**
	 * Wires the buttons of both panels to onClick and creates an adapter for each grid and list.
	 */
	private void initUI(View rootView) {
		
		rootView.findViewById(R.id.btn_back1).setOnClickListener(this);
		rootView.findViewById(R.id.btn_close1).setOnClickListener(this);
		rootView.findViewById(R.id.btnSwitch).setOnClickListener(this);
		rootView.findViewById(R.id.btnOK).setOnClickListener(this);
		
		rootView.findViewById(R.id.btn_back2).setOnClickListener(this);
		rootView.findViewById(R.id.btn_close2).setOnClickListener(this);
		rootView.findViewById(R.id.btnSend).setOnClickListener(this);
		

		//--------------------------------------------------------------------------------------------------------
		//-- the grid section
		//--------------------------------------------------------------------------------------------------------
		try{
			GridView trunkTypeView = (GridView) rootView.findViewById(R.id.gridView_trunk_type) ;
			adapterTrunkType = new MyGridViewAdapter(getActivity(), trunkTypeList, R.layout.grid_item,
			R.drawable.btn_white_alpha, R.drawable.btn_white_pressed, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// With a single trunk type, taps change nothing, because refresh already
					// preselected index 0.
					if(trunkTypeList.size() > 1){
						for(int i=0;i< trunkTypeList.size();i++){
							trunkTypeList.get(i).setCheck(false);
						}
						// The adapter reports the tapped position; the loop above cleared every
						// check so that only this item stays checked.
						curTrunkTypeIndex = adapterTrunkType.getCurSelectIndex();
						trunkTypeList.get(curTrunkTypeIndex).setCheck(true);
						// Each trunk change requests its branch types, and that reply resets the
						// branch selection to -1.
						if(adapterTrunkType != null){
							adapterTrunkType.notifyDataSetChanged();
						}
						
						//get the branch type list
						getBranchTypeList();
					}else{
						//only one item in the trunk type
					}

				}
			});
			trunkTypeView.setAdapter(adapterTrunkType);

			GridView branchTypeView = (GridView) rootView.findViewById(R.id.gridView_branch_type) ;
			adapterBranchType = new MyGridViewAdapter(getActivity(), branchTypeList, R.layout.grid_item,
			R.drawable.btn_white_alpha, R.drawable.btn_white_pressed, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Branch taps toggle. Tapping branch 2 sets the index to 2; tapping it again
					// sets -1 with nothing checked, and the send uses the trunk ID. With one
					// branch, taps are ignored, so the index stays -1.
					if(branchTypeList.size() > 1){
						for(int i=0;i< branchTypeList.size();i++){
							branchTypeList.get(i).setCheck(false);
						}
						
						if(curBranchTypeIndex != adapterBranchType.getCurSelectIndex()){
							curBranchTypeIndex = adapterBranchType.getCurSelectIndex();
							branchTypeList.get(curBranchTypeIndex).setCheck(true);
						}else{
							curBranchTypeIndex = -1;
						}
						if(adapterBranchType != null){
							adapterBranchType.notifyDataSetChanged();
						}
						
					}else{
						//only one item in the branch type
					}

				}
			});
			branchTypeView.setAdapter(adapterBranchType);
			//--------------------------------------------------------------------------------------------------------
			//-- the RatingBar assignment
			//--------------------------------------------------------------------------------------------------------
			final RatingBar mRatingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
			mRatingBar.setOnRatingBarChangeListener(mLevelListener);

			//--------------------------------------------------------------------------------------------------------
			//-- the right slide menu assignment
			//--------------------------------------------------------------------------------------------------------
			ListView rightListView = (ListView) rootView.findViewById(R.id.rigthList) ;

			adapterRight =  new RightListAdapter(getActivity(),rightList,this.getResources().getColor(android.R.color.white));
			rightListView.setAdapter(adapterRight);
			rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				// Tapping the class that is already selected does nothing. Any other position
				// loads that class's students and closes the slide menu.
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					//如果点击的是选中同一个项，那么直接退出
					if(position == selectIndex){
						//已经选择这个班级
					}else{
						switchTo(position);
						MyUIHelper.hideRightSlideMenu(getView());
					}
				}
			});

			//--------------------------------------------------------------------------------------------------------
			//-- the select student section
			//--------------------------------------------------------------------------------------------------------
			GridView studentView = (GridView) rootView.findViewById(R.id.gridView_student) ;
			adapterStudent = new UserGridAdapter(getActivity(), studentList, R.layout.grid_item,
			R.drawable.btn_white_alpha, R.drawable.btn_white_pressed, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Single selection: every student is unchecked before the tapped one is
					// checked.
					for(int i=0;i< studentList.size();i++){
						studentList.get(i).setCheck(false);
					}
					studentList.get(adapterStudent.getCurSelectIndex()).setCheck(true);
					if(adapterStudent != null){
						adapterStudent.notifyDataSetChanged();
					}
				}
			});
			studentView.setAdapter(adapterStudent);

		}catch(Exception ex){
			MyExceptionHelper.printStackTrace(ex);
		}
	}

	/**
	 * Moves the check mark, records selectIndex, then queues task 101 with the class's ID and
	 * flag. The reply replaces studentList and preselects its first entry.
	 */
	protected void switchTo(int position) {
		try{
			if(selectIndex != -1){
				rightList.get(selectIndex).setCheck(false);
			}
			rightList.get(position).setCheck(true);
			
			if(adapterRight != null){
				adapterRight.notifyDataSetChanged();
			}		
			selectIndex = position;
			
			ClassInfo classInfo = rightList.get(selectIndex);
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ClassCode", classInfo.getID());
			param.put("Flag", classInfo.getFlag());
			taskList.add(new ServiceTask(101, param));
			TaskService.AddToTaskQuene(false,taskList);
		}catch(Exception ex){
			MyExceptionHelper.printStackTrace(ex);
		}
	}


	/**
	 * Needs a valid curTrunkTypeIndex. At -1 the list lookup throws and the catch only logs it, so
	 * no request is queued.
	 */
	private void getBranchTypeList() {
		try{
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("SchoolCode", curModelParams.getString("SchoolCode"));
			param.put("ParentID", trunkTypeList.get(curTrunkTypeIndex).getID());
			param.put("HonorGroupID", curModelParams.getString("HonorGroupID"));
			taskList.add(new ServiceTask(89, param));
			TaskService.AddToTaskQuene(false,taskList);
		}catch(Exception ex){
			MyExceptionHelper.printStackTrace(ex);
		}
	}
	
	

	/**
	 * The visible icon field decides the kind of send. TypeID is the selected branch's ID when
	 * curBranchTypeIndex is not -1, otherwise the trunk's ID; for example trunk 0 with branch -1
	 * sends trunk 0's ID.
	 */
	public void onSendClick() {
		if(getView().findViewById(R.id.field_send_flower).getVisibility() == View.VISIBLE){
			try{
				MyUIHelper.showProgressView(getActivity(), getResources()
						.getString(R.string.msg_processing),
						getResources().getColor(android.R.color.black));
				
				EditText contentView = (EditText) getView().findViewById(R.id.content);			
				// Concatenating with an empty string turns the editor text into a String, and
				// empty input gives an empty string.
				String content = ""+contentView.getText();
				
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> param = new HashMap<String, Object>();
				if(curBranchTypeIndex != -1){
					param.put("TypeID", branchTypeList.get(curBranchTypeIndex).getID());
				}else{
					param.put("TypeID", trunkTypeList.get(curTrunkTypeIndex).getID());
				}
				param.put("StudentCode", studentCode);
				param.put("SchoolCode", curModelParams.getString("SchoolCode"));
				param.put("Content", content);
				
				// Pictures are attached only when the base class reports at least one picked.
				if(imageList != null && curPictureCnt > 0){
					param.put("ImageList",imageList);
				}
				
				taskList.add(new ServiceTask(91, param));
				// The progress view stays up until refresh receives the 91 reply; the catch hides
				// it if building the request fails.
				TaskService.AddToTaskQuene(true,taskList);	
			}catch(Exception ex){
				MyUIHelper.hideProgressView(getActivity());
				MyExceptionHelper.printStackTrace(ex);
			}

		}else{
			try{
				
				RatingBar mRatingBar = (RatingBar) getView().findViewById(R.id.ratingBar);
				// A progress of 0 is refused with a toast and nothing is queued; the progress view
				// is shown only for a non-zero level.
				int level = mRatingBar.getProgress();
				if(level == 0){
					MyUIHelper.showShortToast(getActivity(), "\u661f\u661f\u6570\u4e0d\u80fd\u4e3a 0 \u54e6~");
				}else{
					MyUIHelper.showProgressView(getActivity(), getResources()
							.getString(R.string.msg_processing),
							getResources().getColor(android.R.color.black));
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					Map<String, Object> param = new HashMap<String, Object>();
					if(curBranchTypeIndex != -1){
						param.put("TypeID", branchTypeList.get(curBranchTypeIndex).getID());
					}else{
						param.put("TypeID", trunkTypeList.get(curTrunkTypeIndex).getID());
					}
					param.put("StudentCode", studentCode);
					param.put("SchoolCode", curModelParams.getString("SchoolCode"));
					param.put("Level", mRatingBar.getProgress());

					taskList.add(new ServiceTask(90, param));
					TaskService.AddToTaskQuene(true,taskList);	
				}
			
			}catch(Exception ex){
				MyUIHelper.hideProgressView(getActivity());
				MyExceptionHelper.printStackTrace(ex);
			}
		}
	}
	
	/**
	 * Used when going back from the send panel to the picker, so the next student starts with
	 * empty text and no pictures. The rating bar is not reset.
	 */
	private void resetSendView(){
		EditText contentView = (EditText) getView().findViewById(R.id.content);
		contentView.setText("");
		resetImageList();
		updateImageViews();
	}

	/**
	 * Clears the stored CardID so the next open does not resolve the same card again. It then
	 * returns to MainFragment when Style is 1, otherwise to HonorFragment (Style defaults to 2),
	 * reusing an existing instance if MainActivity has one.
	 */
	private void onCloseClick(){
		MyUIHelper.hideKeyBoard(getActivity());
		MyUIHelper.hideProgressView(getActivity());
		
		MainActivity.removeFragmentByName(TAG);
		MyUtils.getSharedPreference(getActivity()).edit().putString("CardID", "").commit();
		resetImageList();
		updateImageViews();
		
		Fragment fragment ;
		if(MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1){
			//风格 1.0
			fragment = MainActivity.getFragmentByName(".MainFragment");
			if(fragment == null){
				fragment = new MainFragment();
			}
		}else{
			//风格 2.0
			fragment = MainActivity.getFragmentByName(".HonorFragment");
			if(fragment == null){
				fragment = new HonorFragment();
			}
		}
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}
	@Override
	public void onBackClick() {
		// From the send panel without a stored CardID, back returns to the student picker; this
		// also applies when the student came from the stored params. With a CardID, or from the
		// picker, back closes the fragment.
		if(getView().findViewById(R.id.panel_send).getVisibility() == View.VISIBLE){
			if(MyUtils.isBlank(MyUtils.getSharedPreference(getActivity()).getString("CardID", ""))){
				getView().findViewById(R.id.panel_send).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.panel_select_student).setVisibility(View.VISIBLE);
				resetSendView();
			}else{
				onCloseClick();
			}
		}else{
			onCloseClick();
		}
	}
	
	/**
	 * Dispatches service replies by task id. Every handled reply carries an Integer "Result",
	 * where 0 means success. Ids not handled here go to the base class.
	 */
	@Override
	public void refresh(int taskId, Object args) {
		if(taskId == 88){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				
				trunkTypeList.clear();
				trunkTypeList.addAll((List<ItemInfo>)result.get("List"));
				// The first trunk type is preselected so a send always has a TypeID. An empty
				// result list leaves no trunk type selected.
				curTrunkTypeIndex = trunkTypeList.size() > 0 ? 0 : -1;
				if(curTrunkTypeIndex == 0){
					trunkTypeList.get(curTrunkTypeIndex).setCheck(true);
				}
				if(adapterTrunkType != null){
					adapterTrunkType.notifyDataSetChanged();
				}
				//还需要请求下面的数据
				getBranchTypeList();
			}
		}else if(taskId == 89){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				
				branchTypeList.clear();
				branchTypeList.addAll((List<ItemInfo>)result.get("List"));
				// Reset on every new branch list so an old index never points into the new list.
				curBranchTypeIndex = -1;
				if(adapterBranchType != null){
					adapterBranchType.notifyDataSetChanged();
				}
			}
		}else if(taskId == 85){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				rightList.clear();
				rightList.addAll((List<ClassInfo>)result.get("List"));
				//update the ui
				int classCnt = rightList.size();
				// The switch button appears only when there is more than one class. The first
				// class is selected automatically through switchTo(0), which chains task 101.
				if(classCnt > 0){
					if(classCnt > 1){
						getView().findViewById(R.id.btnSwitch).setVisibility(View.VISIBLE);
					}else{
						getView().findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
					}
					switchTo(0);
				}else{
					//没有数据
					getView().findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
					MyUIHelper.showShortToast(getActivity(), "\u6ca1\u6709\u627e\u5230\u60a8\u7ba1\u7406\u6216\u4efb\u6559\u7684\u73ed\u7ea7\u4fe1\u606f");
				}
			}
		}else if(taskId == 101){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				studentList.clear();
				studentList.addAll((List<StudentInfo>)result.get("List"));
				if(studentList.size()>0){
					// The first student is preselected so that btnOK picks them even without a
					// tap.
					studentList.get(0).setCheck(true);
				}
				if(adapterStudent != null){
					adapterStudent.notifyDataSetChanged();
				}
			}else{
				// A non-zero result is shown as an error message; the old student list is kept.
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}else if(taskId == 87){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer)result.get("Result");
			if(res == 0){
				//获取到对应的学生信息
				studentCode = ""+result.get("StudentCode");
				studentName = ""+result.get("StudentName");
				((TextView)(getView().findViewById(R.id.targetName))).setText(studentName);
				getView().findViewById(R.id.btnSend).setVisibility(View.VISIBLE);
			}else{
				//没有找到对应的学生信息
				getView().findViewById(R.id.maskInvalidStudent).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btnSend).setVisibility(View.INVISIBLE);
			}
		}else if(taskId == 91 || 
				taskId == 90){
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>)args;
			//只要收到这个命令结果，就隐藏窗口
			MyUIHelper.hideProgressView(getActivity());			
			MyUIHelper.showShortToast(getActivity(), ""+result.get("ErrMsg"));
			int res = (Integer)result.get("Result");
			if(res == 0){
				//发送成功，关闭当前界面
				onCloseClick() ;
			}
		}else{
			super.refresh(taskId, args);
		}
	}
	

	@Override
	public void onClick(View v) {
		// btn_back1 and btn_back2 share one handler, and so do btn_close1 and btn_close2.
		switch (v.getId()) {
		case R.id.mask:
			MyUIHelper.hideRightSlideMenu(getView());
			break;
		case R.id.btn_back1:
			onBackClick();
			break;
		case R.id.btn_back2:
			onBackClick();
			break;
			
		case R.id.btn_close1:
			onCloseClick();
			break;
		case R.id.btnSwitch:
			MyUIHelper.showRightSlideMenu(getView(),this);
			break;
		case R.id.btn_close2:
			onCloseClick();
			break;
		case R.id.btnOK:
			// Copies the first checked student. If none is checked, the previous studentCode is
			// kept, and the send panel still opens.
			for(int i=0;i<studentList.size();i++){
				if(studentList.get(i).getCheck()){
					studentCode = studentList.get(i).getID();
					studentName = studentList.get(i).getName();
					((TextView)(getView().findViewById(R.id.targetName))).setText(studentName);
					break;
				}
			}
			getView().findViewById(R.id.panel_select_student).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.panel_send).setVisibility(View.VISIBLE);
			
			break;
		case R.id.btnSend:
			onSendClick();
			break;
		}
	}

}
