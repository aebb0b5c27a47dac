/*
 * Shows a paged honor ranking for one class in a pull-to-refresh list, with the class chosen from
 * a right-hand slide menu. onResume registers the fragment, parses the CurModelParams preference
 * as JSON for the school name and codes, and wires the UI. It queues task 85 while no classes are
 * held. refresh handles task 85 by filling rightList and calling switchTo(0), which resets the
 * list to a blank header record and requests records with task 93. Task 93 results are merged by
 * StartIndex: 0 is a pull-down refresh, 1 is the first page after a class switch, and larger
 * values load more.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.adapter.HonorClassAdapter;
import com.zensaro.common.adapter.RightListAdapter;
import com.zensaro.common.models.ClassInfo;
import com.zensaro.common.models.HonorRecord;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HonorClassFragment extends MyFragmentBase implements IFragment, View.OnClickListener {

	private static boolean			DEBUG	= false;
	private HonorClassAdapter		adapter;																										//  班级 兑换榜

	/**
	 * Parsed in onResume and read by getListData for StudentCode and SchoolCode.
	 */
	private JSONObject				curModelParam;
	/**
	 * After switchTo or a pull-down refresh, element 0 is an empty HonorRecord that the adapter
	 * shows as the header. list.size() therefore counts that header.
	 */
	private List<HonorRecord>		list;
	/**
	 * Holds SchoolName and ClassName for the adapter's header. switchTo fills in ClassName and
	 * passes the object to changeHeaderInfo.
	 */
	private JSONObject				headerInfo;

	private RightListAdapter		adapterRight;

	private List<ClassInfo>			rightList;

	private int	selectIndex	= -1;

	public HonorClassFragment() {
		super();
		list = new ArrayList<HonorRecord>();
		headerInfo = new JSONObject();
		rightList = new ArrayList<ClassInfo>();
		selectIndex = -1;
	}

	// 上拉加载的回调功能
	private MyPullRefreshListView.OnLoadMoreListener	mOnLoadMoreListener	= new MyPullRefreshListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			getListData(list.size()); // 加载更多数据
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".HonorClassFragment";
		FRAG_ID = 56;
		
		View rootView = inflater.inflate(R.layout.honor_class_fragment, container, false);
		MyUIHelper.resizeLayout(rootView, getResources());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MyLogger.d(DEBUG, TAG, "onResume");

		MainActivity.putToFragmentList(FRAG_ID, this);

		try {
			// An empty or malformed preference makes the parse throw. The catch prints the error,
			// and curModelParam and headerInfo keep their earlier objects.
			curModelParam = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", ""));
			// A new headerInfo is made before initUI, so the adapter built there gets it, with
			// ClassName blank until switchTo sets it.
			headerInfo = new JSONObject();
			// 初始化头的基本信息 学校名字, 班级名字
			headerInfo.put("SchoolName", "" + curModelParam.getString("SchoolName"));
			headerInfo.put("ClassName", "");

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		initUI(getView());

		// Classes are fetched only while rightList is empty; rightList lives as long as this
		// instance.
		if (rightList.size() == 0) {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();	// 85班级服务
			taskList.add(new ServiceTask(85, null));
			TaskService.AddToTaskQuene(false, taskList);				// 添加到任务队列并开始获取
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 初始化界面部件
	 * 
	 * @param rootView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {

		rootView.findViewById(R.id.btn_back).setOnClickListener(this); // 左上角的返回
		rootView.findViewById(R.id.btn_close).setOnClickListener(this); // 右上角的 关闭
		rootView.findViewById(R.id.btnSwitch).setOnClickListener(this); // 切换班级按钮

		ListView rightListView = (ListView) rootView.findViewById(R.id.rigthList); // 右侧滑动菜单
		adapterRight = new RightListAdapter(getActivity(), rightList, getResources().getColor(android.R.color.white));
		rightListView.setAdapter(adapterRight);
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (arg2 != selectIndex) {					// 如果 选择的不是同一个班级
					switchTo(arg2);							// 改变到指定的班级
					MyUIHelper.hideRightSlideMenu(getView());
				}
			}
		});

		// 设置主页面的 listView
		MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
		
		adapter = new HonorClassAdapter(getActivity(), headerInfo, list);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new MyPullRefreshListView.OnRefreshListener() { // 下拉刷新的回调函数
			@Override
			public void onRefresh() {
				// StartIndex 0 marks the request as a pull-down refresh, and the task 93 result
				// then replaces the list.
				getListData(0); // 重新变为0 从第0个开始获取
			}
		});
		listView.setOnLoadMoreListener(mOnLoadMoreListener); // 上拉加载回调函数
	}

	/**
	 * 提交获取荣誉记录的任务
	 * 
	 * @param startIndex 起始位置
	 */
	private void getListData(int startIndex) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("StartIndex", startIndex);
			params.put("StudentCode", curModelParam.getString("StudentCode"));
			// Before any class is chosen, selectIndex is -1 and this get throws. The catch prints
			// it, so no task 93 is queued.
			params.put("ClassCode", rightList.get(selectIndex).getID());
			params.put("SchoolCode", curModelParam.getString("SchoolCode")); //参数准备
			params.put("SearchBy", "Class");
			// The current first and last records are sent only when the list holds at least one
			// entry.
			if (list.size() > 0) { // 设置 第一个记录 和最后一个记录
				params.put("FirstHonorRecord", list.get(0));
				params.put("LastHonorRecord", list.get(list.size() - 1));
			}
			taskList.add(new ServiceTask(93, params));
			TaskService.AddToTaskQuene(false, taskList); // 放入任务队列获取数据
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Marks the new class in the menu, puts its name in the header, resets the list to the blank
	 * header alone and asks for the first page. If the main adapter is still null, the list is
	 * left as it is, but the request is sent anyway.
	 */
	protected void switchTo(int position) {
		try {
			if (selectIndex != -1) {
				rightList.get(selectIndex).setCheck(false);
			}
			rightList.get(position).setCheck(true);
			if (adapterRight != null) {
				adapterRight.notifyDataSetChanged();
			}
			selectIndex = position;
			ClassInfo classInfo = rightList.get(selectIndex);
			headerInfo.put("ClassName", classInfo.getName());
			if (adapter != null) {
				adapter.changeHeaderInfo(headerInfo);
				list.clear();
				HonorRecord header = new HonorRecord();		// 空记录作为列表头
				list.add(header);
				adapter.notifyDataSetChanged();
			}
			// StartIndex 1 is neither a refresh nor a load-more, so refresh stops no spinner for
			// it.
			getListData(1);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void onBackClick() {
		MyUIHelper.hideProgressView(getActivity());
		MainActivity.removeFragmentByName(TAG);
		Fragment fragment;
		// A Style of 1 returns to FaXianFragment; any other value, including the default 2 when
		// the preference is missing, returns to HonorFragment. Each target is reused if
		// registered, or created.
		if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
			fragment = MainActivity.getFragmentByName(".FaXianFragment");
			if (fragment == null) {
				fragment = new FaXianFragment();
			}
		} else {
			fragment = MainActivity.getFragmentByName(".HonorFragment");
			if (fragment == null) {
				fragment = new HonorFragment();
			}
		}
		
		MyUIHelper.changeFragment(getActivity(), fragment, 0);	// 切换回上一个界面
	}

	@Override
	public void refresh(int taskId, Object args) { // 任务完成后的回调
		if (taskId == 85) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args; // 传递过来的数据
			int res = (Integer) result.get("Result"); // 得到返回码,成功无异常  result-0

			if (res == 0) {
				rightList.clear(); // 首先清空
				rightList.addAll((List<ClassInfo>) result.get("List")); // 加入班级数据

				int classCnt = rightList.size(); // 得到班级数
				if (classCnt > 0) {
					if (classCnt > 1) {
						getView().findViewById(R.id.btnSwitch).setVisibility(View.VISIBLE); // 设置为可见
					}
					switchTo(0);	// 切换到第一个班级
				} else {
					getView().findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
					MyUIHelper.showShortToast(getActivity(), "没有找到您管理或任教的班级信息");
				}

			}
		} else if (taskId == 93) {
			// The refresh or load-more spinner is stopped according to StartIndex before Result is
			// checked, so it stops on errors as well.
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;	// 再次拿到数据
			int res = (Integer) result.get("Result");					// 得到返回码

			MyPullRefreshListView noticeListView = (MyPullRefreshListView) getView().findViewById(R.id.list);

			int startIndex = (Integer) result.get("StartIndex");

			if (startIndex == 0) {
				MyUIHelper.showShortToast(getActivity(), "已更新");			// 刷新功能
				noticeListView.onRefreshComplete();
			} else if (startIndex > 1) {
				noticeListView.onLoadMoreComplete();	// 上拉加载完成
			}

			if (res == 0) {
				@SuppressWarnings("unchecked")
				List<HonorRecord> tempList = (List<HonorRecord>) result.get("List");
				// A page of fewer than 10 records is treated as the last one. For example, 7
				// records detach load-more, while exactly 10 keep it.
				if (tempList.size() < 10) { // 如果每次小于 10个  去除上拉加载的功能
					noticeListView.setOnLoadMoreListener(null);
				} else {
					noticeListView.setOnLoadMoreListener(mOnLoadMoreListener); // 重新设置上拉加载
				}
				// A refresh rebuilds the list as a new header plus the returned records; any other
				// StartIndex appends after the existing rows.
				if (startIndex == 0) { // 下拉刷新时
					list.clear(); // 移除所有的
					HonorRecord header = new HonorRecord();
					list.add(header); // 重新提供一段 表头
				}
				list.addAll(tempList);	
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (res == 5) {
				if (startIndex == 1) {
					noticeListView.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_data));
				} else if (startIndex > 1) {
					noticeListView.setOnLoadMoreListener(null);
					MyUIHelper.showShortToast(getActivity(), getString(R.string.errmsg_no_more_data));
				}
			} else { // 未知的错误
				// Any other Result code is handed to showErrMsg to display.
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mask: 					// 点击了后边的灰色区域
			MyUIHelper.hideRightSlideMenu(getView());
			break;

		case R.id.btn_back: // 左上角
		case R.id.btn_close: // 右上角的关闭
			onBackClick();
			break;

		case R.id.btnSwitch: // 切换班级按钮
			MyUIHelper.showRightSlideMenu(getView(), this);
			break;

		default:
			break;
		}
	}

}
