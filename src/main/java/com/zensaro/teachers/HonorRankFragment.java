/*
 * Shows an honor ranking web page for one class in the base fragment's webView, with a slide-in
 * list for switching between classes. onResume reads the saved CurModelParams and its TargetUrl,
 * then initUI picks a mode. When ClassCode is blank, initUI wires the side class list and relies
 * on task 85 to fill it; otherwise it loads the page for that code directly and hides the switch
 * button. The task 85 reply reaches refresh, which fills rightList and selects the first class,
 * and switchTo keeps the check marks, selectIndex and the loaded page in step. Back walks web
 * history before returning to HonorFragment.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyWebFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.RightListAdapter;
import com.zensaro.common.models.ClassInfo;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HonorRankFragment extends MyWebFragmentBase implements View.OnClickListener, IFragment {
	private static final boolean DEBUG = false;
	private JSONObject curModelParam;// 动态传递过来的参数
	//----------------------------------------------------------------------------------------------
	private RightListAdapter adapterRight;
	private String targetUrl;
	/**
	 * Position of the checked class in rightList, or -1 while no class is selected.
	 */
	private int selectIndex = -1;
	private String classCode;// 班级code，为空时从右边的班级列表中切换班级
	
	/**
	 * Filled only from a task 85 reply; while it is empty, the class list is requested again.
	 */
	private List<ClassInfo> rightList = new ArrayList<ClassInfo>();
	//----------------------------------------------------------------------------------------------
	public HonorRankFragment() {
		super();
		rootTitle = "排行榜";
		selectIndex = -1;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".HonorRankFragment";
		FRAG_ID = 58;
		View rootView = inflater.inflate(R.layout.honor_rank_fragment, container, false);
		MyUIHelper.resizeLayout(rootView, getResources());
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);
		try {
			SharedPreferences preference = MyUtils.getSharedPreference(getActivity());
			// There is no fallback here: if CurModelParams is missing or not valid JSON,
			// curModelParam and targetUrl keep their earlier values and the exception is only
			// logged.
			this.curModelParam = new JSONObject(preference.getString("CurModelParams", ""));
			this.targetUrl = curModelParam.getString("TargetUrl");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		initUI(getView());
		// Task 85 is queued while the class list is empty; initUI makes the same check in
		// side-list mode.
		if(this.rightList.size() == 0) {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(85, null));
			TaskService.AddToTaskQuene(false, taskList);
		}
	}
	/**
	 * 初始化顶部区域
	 * @param rootView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_close).setOnClickListener(this);
		rootView.findViewById(R.id.btnSwitch).setOnClickListener(this);
		try {
			// A missing value reads as an empty string, so a blank code selects the
			// side-list mode.
			this.classCode = "" + curModelParam.optString("ClassCode");
			if(MyUtils.isBlank(this.classCode)) {
				//右边的班级列表--------------------------------------------------------------------------
				ListView rightListView = (ListView) rootView.findViewById(R.id.rigthList);
				this.adapterRight = new RightListAdapter(getActivity(), rightList, getResources().getColor(android.R.color.white));
				rightListView.setAdapter(this.adapterRight);
				rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Tapping the class that is already selected does nothing. Otherwise the
						// view is set to a blank page first, so the previous class's page is
						// cleared before the new link loads.
						if(position != selectIndex) {
							webView.loadUrl("about:blank");
							switchTo(position);
							MyUIHelper.hideRightSlideMenu(getView());
						}
					}
				});
				if(this.rightList.size() == 0) {
					List<ServiceTask> taskList = new ArrayList<ServiceTask>();
					taskList.add(new ServiceTask(85, null));
					TaskService.AddToTaskQuene(false, taskList);
				}
			} else {
				((TextView) rootView.findViewById(R.id.webTitle)).setText("" + curModelParam.getString("DisplayTitle"));
				rootView.findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
				// The class code is appended to TargetUrl as an extra query parameter. For
				// example, code C1 gives TargetUrl + "&class_code=C1".
				String link = this.targetUrl + "&class_code=" + this.classCode;
				MyLogger.d(DEBUG, TAG, "Link=" + link);
				if(!TextUtils.isEmpty(link)) {
					webView.loadUrl(link);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	/**
	 * 切换班级
	 * @param position
	 */
	protected void switchTo(int position){
		try {
			// The old check mark is cleared before the new one is set, so only one class shows as
			// checked; -1 means there is nothing to clear.
			if(selectIndex != -1){
				rightList.get(selectIndex).setCheck(false);
			}
			rightList.get(position).setCheck(true);
			if(this.adapterRight != null) {
				this.adapterRight.notifyDataSetChanged();
			}
			selectIndex = position;
			//左边的web刷新
			ClassInfo classInfo = rightList.get(selectIndex);
			// The link is built from the class's getID(). For example, an ID of 7 gives TargetUrl
			// + "&class_code=7".
			String link = this.targetUrl + "&class_code=" + classInfo.getID();
			MyLogger.d(DEBUG, TAG, "Link=" + link);
			if(!TextUtils.isEmpty(link)) {
				webView.loadUrl(link);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	@Override
	public void onBackClick() {
		// Back first steps through the web view's history and leaves the fragment only when there
		// is no earlier page.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			MyUIHelper.hideProgressView(getActivity());
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment = MainActivity.getFragmentByName(".HonorFragment");
			if(fragment == null) {
				fragment = new HonorFragment();
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back: {
				onBackClick();
				break;
			}
			case R.id.btn_close: {
				// Close leaves at once without walking web history, hiding the shared progress
				// view first.
				MyUIHelper.hideProgressView(getActivity());
				MainActivity.removeFragmentByName(TAG);
				Fragment fragment = MainActivity.getFragmentByName(".HonorFragment");
				if(fragment == null) {
					fragment = new HonorFragment();
				}
				MyUIHelper.changeFragment(getActivity(), fragment, 0);
				break;
			}
			case R.id.btnSwitch: {// 切换班级
				MyUIHelper.showRightSlideMenu(getView(), this);
				break;
			}
			case R.id.mask: {// 隐藏右边菜单
				MyUIHelper.hideRightSlideMenu(getView());
				break;
			}
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Class list replies are ignored when a fixed ClassCode was given, so they never replace
		// the directly loaded page.
		if(taskId == 85 && MyUtils.isBlank(this.classCode)) {
			Map<String, Object> result = (Map<String, Object>)args;
			int res = (Integer) result.get("Result");
			if(res == 0){
				this.rightList.clear();
				this.rightList.addAll((List<ClassInfo>) result.get("List"));
				int classCnt = this.rightList.size();
				if (classCnt > 0) {
					// The switch button is made visible only when there are two or more classes,
					// and the first class is loaded whenever the list is not empty.
					if (classCnt > 1) {
						getView().findViewById(R.id.btnSwitch).setVisibility(View.VISIBLE);
					}
					switchTo(0);
				} else {
					// An empty class list hides the switch button and shows a notice instead of
					// loading a page.
					getView().findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
					MyUIHelper.showShortToast(getActivity(), "没有找到您管理或任教的班级信息");
				}
			}
		}
	}
}
