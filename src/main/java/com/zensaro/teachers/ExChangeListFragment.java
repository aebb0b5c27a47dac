/*
 * Shows one class's exchange records in the inherited web view, and lets the user pick the class
 * from a right-hand slide menu. onResume registers the fragment with MainActivity, reads the base
 * URL from the CurModelParams preference and wires the UI. It queues task 85 only while no classes
 * are held. The task result arrives through refresh, which fills rightList and calls switchTo(0);
 * switchTo marks the chosen ClassInfo and loads targetUrl plus its class_code. Back and close both
 * leave for the registered HonorFragment, or a new one, but back first walks the web view's
 * history.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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

public class ExChangeListFragment extends MyWebFragmentBase implements View.OnClickListener, IFragment {
	private static final boolean		DEBUG	= false;
	/**
	 * The whole CurModelParams string is used as a prefix, and "class_code=" is appended to it
	 * with no separator, so the stored value must already end ready for a query parameter.
	 */
	private String						targetUrl;											// 基础url  班级兑换记录看到的url 地址

	private List<ClassInfo>				rightList;			 								// 班级列表

	private RightListAdapter			adapterRight;      								// 右侧班级列表的适配器

	/**
	 * -1 means no class is chosen yet; switchTo relies on it to skip unchecking, and the item
	 * click compares against it.
	 */
	private int selectIndex = -1;                   // 当前选中的班级下标

	/**
	 * rightList is created here, not in onCreateView, so classes fetched earlier stay with this
	 * instance and onResume skips task 85 while the list is non-empty.
	 */
	public ExChangeListFragment() {
		super();
		rootTitle = "兑换记录";
		rightList = new ArrayList<ClassInfo>();
		selectIndex = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID must be set before onResume, because it registers the fragment under
		// FRAG_ID and the back and close paths remove it by TAG.
		TAG = ".ExChangeListFragment";
		FRAG_ID = 61;
		
		View rootView = inflater.inflate(R.layout.honor_exchange_list_fragment, container, false); // 加载布局
		MyUIHelper.resizeLayout(rootView, getResources());					    					   // 重新设置 控件的布局

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.putToFragmentList(FRAG_ID, this); 						       // 把当前的frag 的 id 放到管理列表中

		try {
			// If reading the preference throws, the exception is printed and targetUrl keeps
			// whatever value it had before.
			targetUrl = MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", "");        // 从SharedPreferences中获取 CurModelParams
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		// initUI runs on every resume, so the listeners and a fresh adapter over the same
		// rightList are attached again each time.
		initUI(getView());     // 初始化 UI

		if (rightList.size() == 0) {                                                                // 当大小为0
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();      
			taskList.add(new ServiceTask(85, null)); 	                                            // 85 获取班级列表
			TaskService.AddToTaskQuene(false, taskList);                                            // 加入任务队列异步执行
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);                             // 给返回按钮添加响应
		rootView.findViewById(R.id.btn_close).setOnClickListener(this);                            // 给关闭按钮添加响应
		rootView.findViewById(R.id.btnSwitch).setOnClickListener(this);                            // 给切换班级按钮 添加响应

		ListView rightListView = (ListView) rootView.findViewById(R.id.rigthList);                 // 取得 切换班级列表
		adapterRight = new RightListAdapter(getActivity(), rightList, getResources().getColor(android.R.color.white)); // 设置他的adapter
		rightListView.setAdapter(adapterRight);
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A click on the class already shown is ignored, so its page is not reloaded. For
				// another class the page is blanked first, so the old class's records are not seen
				// while the new link loads.
				if (arg2 != selectIndex) {     
					webView.loadUrl("about:blank");     // 切换班级前先清空网页
					switchTo(arg2);
					MyUIHelper.hideRightSlideMenu(getView());  // 隐藏滑动菜单
				}
			}
		});
	}

	/**
	 * Unchecks the previous class, checks the new one, refreshes the menu and loads the records
	 * page. For example, with targetUrl "X?" and a class whose ID is 12, the link becomes
	 * "X?class_code=12". Any exception, such as a position outside rightList, is caught and
	 * printed.
	 */
	protected void switchTo(int position) { // 改变选中的item
		try {
			if (selectIndex != -1) {
				rightList.get(selectIndex).setCheck(false);
			}
			rightList.get(position).setCheck(true);
			if (adapterRight != null) {
				adapterRight.notifyDataSetChanged();
			}
			selectIndex = position; // 重新给定义
			ClassInfo classInfo = rightList.get(selectIndex); // 获取当前这个班级的信息
			String link = targetUrl + "class_code=" + classInfo.getID(); // 在基础url后面加上班级代码
			MyLogger.d(DEBUG, TAG, "Link=" + link);
			if (!TextUtils.isEmpty(link)) {
				webView.loadUrl(link); // 打开之后就展示信息
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void onBackClick() { // 返回到   兑换记录界面
		// Back steps through pages opened inside the web view and leaves the fragment only when
		// there is no history left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			MyUIHelper.hideProgressView(getActivity()); // 隐藏进度条
			MainActivity.removeFragmentByName(TAG);  // 在frag的队列中移除这个frag
			// A registered HonorFragment is reused so it keeps its state; a new one is built only
			// when none is registered.
			Fragment fragment = MainActivity.getFragmentByName(".HonorFragment"); // 从frag的栈中拿到 荣誉 这个frag,
			if (fragment == null) {
				fragment = new HonorFragment(); // 不存在时新建
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 0); // 对fragment 进行替换
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mask: // 点击灰色的地方
			MyUIHelper.hideRightSlideMenu(getView()); // 隐藏 slide 菜单
			break;

		case R.id.btn_back: // 返回上一级菜单
			onBackClick();
			break;

		// Close skips the web history and leaves at once, the same way back does once history is
		// used up.
		case R.id.btn_close: // 直接关闭掉
			MyUIHelper.hideProgressView(getActivity()); // 隐藏进度条
			MainActivity.removeFragmentByName(TAG); // 把这个 fragment  移除队列
			Fragment fragment = MainActivity.getFragmentByName(".HonorFragment"); // 从队列中取得 HonorFragment
			if (fragment == null) {
				fragment = new HonorFragment();
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
			break;

		case R.id.btnSwitch:
			MyUIHelper.showRightSlideMenu(getView(), this);
			break;

		default:
			break;
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
		// Only task 85 is handled here; a Result other than 0 is dropped without any message.
		if (taskId == 85) { // 获取班级列表的结果
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;                            // 我们返回的信息是一个map
			int res = (Integer) result.get("Result");                                            // 获取到值

			if (res == 0) {
				rightList.clear();
				rightList.addAll((List<ClassInfo>) result.get("List"));

				int classCnt = rightList.size();
				if (classCnt > 0) {
					// The switch button is made visible only for two or more classes; with exactly
					// one it keeps its layout visibility, and the class is still shown.
					if (classCnt > 1) {
						getView().findViewById(R.id.btnSwitch).setVisibility(View.VISIBLE);                     // 如果班级数目大于1 , 就显示出可按钮的
					}
					switchTo(0);                                                                                // 显示出第一个班级的兑换记录
				} else {
					// With no classes the switch button is hidden, a toast explains why, and
					// selectIndex is left unchanged.
					getView().findViewById(R.id.btnSwitch).setVisibility(View.INVISIBLE);
					MyUIHelper.showShortToast(getActivity(), "没有找到您管理或任教的班级信息");
				}

			}
		}
	}

}
