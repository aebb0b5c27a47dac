/*
 * Shows one student's honor records in a pull-to-refresh list headed by a summary row, with
 * records fetched in pages through the background task queue. onResume fills curModelParam, either
 * from the saved CurModelParams or, when that is blank, from the saved user info. It then calls
 * initUI to reset the list and adapter, and queues task 93 for the first page and task 95 for the
 * student's counts. Replies come back through refresh: a task 95 reply pushes the new counts to
 * the adapter and restarts the list refresh, and a task 93 reply stops the matching spinner and
 * replaces or appends records.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.HonorPersonalAdapter;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HonorPersonalFragment extends MyFragmentBase implements IFragment, View.OnClickListener {
	private static boolean DEBUG = false;
	private JSONObject curModelParam;// 动态传递过来的参数
	private HonorPersonalAdapter adapter;
	/**
	 * Rows given to the adapter. Index 0 is a blank HonorRecord used as the header, so size()
	 * counts the header plus the loaded records.
	 */
	private List<HonorRecord> list;
	//----------------------------------------------------------------------------------------------
	private MyPullRefreshListView.OnLoadMoreListener mOnLoadMoreListener = new MyPullRefreshListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// The next page starts at the current list size, header included. For example, a
			// header plus 10 records gives getListData(11).
			getListData(list.size());
		}
	};
	//----------------------------------------------------------------------------------------------
	public HonorPersonalFragment() {
		list = new ArrayList<HonorRecord>();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here because onResume uses them to register this fragment with
		// MainActivity and to tag log lines.
		TAG = ".HonorPersonalFragment";
		FRAG_ID = 57;
		View rootView = inflater.inflate(R.layout.honor_personal_fragment, container, false);
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		MainActivity.putToFragmentList(FRAG_ID, this);
		try {
			SharedPreferences preference = MyUtils.getSharedPreference(getActivity());
			String tempStr = preference.getString("CurModelParams", "");
			// With no parameters passed in, the logged-in user's own data is copied out of
			// CurUserInfo so the fragment can still show that user's honors.
			if(MyUtils.isBlank(tempStr)) {
				tempStr = preference.getString("CurUserInfo", "");
				JSONObject curUserInfo = new JSONObject(tempStr);
				this.curModelParam = new JSONObject();
				this.curModelParam.put("DisplayTitle", "个人荣誉");
				this.curModelParam.put("StudentCode", curUserInfo.getString("UserCode"));
				this.curModelParam.put("StudentName", curUserInfo.getString("UserName"));
				this.curModelParam.put("HeadImageUrl", curUserInfo.getString("HeadImageUrl"));
				this.curModelParam.put("ClassCode", curUserInfo.getString("ClassCode"));
				this.curModelParam.put("ClassName", curUserInfo.getString("ClassName"));
				this.curModelParam.put("SchoolCode", curUserInfo.getString("SchoolCode"));
				// The counts are read with getInt, so a missing or non-numeric count throws and
				// leaves the later keys unset; the catch below only logs it.
				this.curModelParam.put("FlowerCount", curUserInfo.getInt("FlowerCount"));
				this.curModelParam.put("StarCount", curUserInfo.getInt("StarCount"));
			} else {
				this.curModelParam = new JSONObject(tempStr);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		// initUI must run after curModelParam is settled, because it reads DisplayTitle and hands
		// curModelParam to the adapter.
		initUI(getView());
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			// The first page goes out with StartIndex 1. refresh treats 1 as neither a
			// pull-refresh (0) nor a load-more (above 1), so no list spinner is stopped for it.
			params.put("StartIndex", 1);
			params.put("StudentCode", this.curModelParam.getString("StudentCode"));
			params.put("ClassCode", this.curModelParam.getString("ClassCode"));
			params.put("SchoolCode", this.curModelParam.getString("SchoolCode"));
			params.put("SearchBy", "Student");
			// Right after initUI the list holds only the header, so the first and last boundary
			// entries are the same blank record.
			if (this.list.size() > 0) {
				params.put("FirstHonorRecord", this.list.get(0));
				params.put("LastHonorRecord", this.list.get(this.list.size() - 1));
			}
			taskList.add(new ServiceTask(93, params));
			// ----------------------------------------------------------------------------------------------
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("StudentCode", this.curModelParam.getString("StudentCode"));
			// Task 95 is sent only the student code; its reply supplies the flower and star
			// counts.
			taskList.add(new ServiceTask(95, params2));
			// ----------------------------------------------------------------------------------------------
			TaskService.AddToTaskQuene(true, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * 初始化顶部区域
	 * @param rootView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		try {
			((TextView) rootView.findViewById(R.id.title)).setText("" + this.curModelParam.getString("DisplayTitle"));
			// Each resume clears the list back to a single header. The old adapter is notified of
			// this before a new adapter replaces it.
			this.list.clear();
			HonorRecord header = new HonorRecord();
			this.list.add(header);
			if(this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
			//----------------------------------------------------------------------------------
			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
			this.adapter = new HonorPersonalAdapter(getActivity(), this.curModelParam, this.list);
			listView.setAdapter(this.adapter);
			listView.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh asks for index 0, and refresh answers that reply by clearing
					// the list back to the header before adding the new records.
					getListData(0);
				}
			});
			listView.setOnLoadMoreListener(mOnLoadMoreListener);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	/**
	 * 获取列表数据
	 * @param startIndex
	 */
	private void getListData(int startIndex) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("StartIndex", startIndex);
			params.put("StudentCode", this.curModelParam.getString("StudentCode"));
			params.put("ClassCode", this.curModelParam.getString("ClassCode"));
			params.put("SchoolCode", this.curModelParam.getString("SchoolCode"));
			params.put("SearchBy", "Student");
			if (this.list.size() > 0) {
				params.put("FirstHonorRecord", this.list.get(0));
				params.put("LastHonorRecord", this.list.get(this.list.size() - 1));
			}
			taskList.add(new ServiceTask(93, params));
			// This queues with false, where onResume queues with true; that flag is the only
			// difference in how the two calls queue their tasks.
			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}
	/**
	 * 接收服务器返回的消息
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Task 95 reply: on Result 0 the counts in curModelParam are overwritten, the adapter
		// receives the updated parameters, and the list refresh is started.
		if(taskId == 95) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if(res == 0) {
				try {
					this.curModelParam.put("FlowerCount", (Integer) result.get("FlowerCount"));
					this.curModelParam.put("StarCount", (Integer) result.get("StarCount"));
					
					if(this.adapter != null) {
						this.adapter.updateUserInfo(this.curModelParam);
					}
					
					MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
					listView.doRefresh();// 刷新首次加载的数据
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} else if(taskId == 93) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
			int startIndex = (Integer) result.get("StartIndex");
			// The reply carries back the StartIndex it was sent with, and that picks the spinner
			// to stop: 0 stops pull-refresh, above 1 stops load-more, and 1 stops neither.
			if(startIndex == 0) {
				MyUIHelper.showShortToast(getActivity(), "已更新");
				listView.onRefreshComplete();
			} else if(startIndex > 1) {
				listView.onLoadMoreComplete();
			}
			if(res == 0) {
				List<HonorRecord> tempList = (List<HonorRecord>) result.get("List");
				// A page with fewer than 10 records is treated as the last one, so load-more is
				// detached. For example, 7 records turn it off and 10 attach it again.
				if(tempList.size() < 10) {
					listView.setOnLoadMoreListener(null);
				} else {
					listView.setOnLoadMoreListener(mOnLoadMoreListener);
				}
				// A refresh reply replaces the whole list and rebuilds the header first; every
				// other successful reply is appended after the existing rows.
				if(startIndex == 0) {
					list.clear();
					HonorRecord header = new HonorRecord();
					this.list.add(header);
				}
				this.list.addAll(tempList);
				if(this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
			} else if(res == 5) {// 没有数据
				// No-data shows an empty message and disables further loading.
				if(startIndex == 1) {
					listView.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_data));
				} else if(startIndex > 1) {
					listView.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_more_data));
				}
			} else {
				// Any other Result code goes to the shared error display.
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}
	@Override
	public void onBackClick() {
		// Back removes this fragment from MainActivity's registry and shows the registered
		// HonorFragment, creating a new one when none is registered.
		MainActivity.removeFragmentByName(TAG);
		Fragment fragment = MainActivity.getFragmentByName(".HonorFragment");
		if(fragment == null) {
			fragment = new HonorFragment();
		}
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_titleLeft: {
				onBackClick();
				break;
			}
		}
	}
}
