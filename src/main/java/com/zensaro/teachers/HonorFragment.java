/*
 * Shows the honor exchange entry page, whose item list, grid adapter and web view come from
 * FaXianBaseFragment, and fetches its items with task 86 on every resume. refresh replaces list
 * with the task's List and notifies adapterGrid when it exists. The field_webView area sits over
 * the page. Close hides it and blanks the web view. Back first walks web history, then hides the
 * area, and only when the area is already hidden leaves for the registered MainFragment_S2 or a
 * new one.
 */
package com.zensaro.teachers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zensaro.common.ui.FaXianBaseFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HonorFragment extends FaXianBaseFragment implements IFragment, View.OnClickListener {

	public HonorFragment() {
		super();
		// list is not declared here; it belongs to FaXianBaseFragment and gets its empty ArrayList
		// in this constructor.
		list = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".HonorFragment";
		FRAG_ID = 53;
		View rootView = inflater.inflate(R.layout.honor_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity.putToFragmentList(FRAG_ID, this);

		initUI(getView());

		// The items are requested on every resume, even when list already holds data.
		getListData();
	}

	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this); // 标题左侧按钮
		getView().findViewById(R.id.btn_back).setOnClickListener(this); // 返回按钮和关闭按钮
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
	}

	private void getListData() { // 开启网络请求
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(86, null)); // 获得86 服务 爱心兑换 内部栏目
			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
		case R.id.btn_back:
			onBackClick(); // 返回
			break;

		case R.id.btn_close:
			getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE); // 隐藏网页区域
			// Blanking the page and clearing history mean that when the area is shown again, back
			// does not walk into pages from an earlier visit.
			webView.loadUrl("about:blank"); // 定向到 空白网页
			webView.clearHistory(); // 清除访问历史
			break;

		default:
			break;
		}
	}

	@Override
	public void refresh(int taskId, Object args) { // 从86获取 爱心兑换 界面数据
		if (taskId == 86) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				list.clear(); // 清空原数据
				// The raw cast copies the returned elements into list without any type check.
				list.addAll((List) result.get("List")); // 数据重新放置到列表中
				if (adapterGrid != null) {
					adapterGrid.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onBackClick() {
		// Back works in stages: it steps through the web history, then closes the web area, and
		// leaves the fragment only when that area is not visible.
		if (getView().findViewById(R.id.field_webView).getVisibility() == View.VISIBLE) { // 网页区域可见时
			if (webView.canGoBack()) {
				webView.goBack();
			} else { // 无法后退时关闭网页区域
				getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
				webView.loadUrl("about:blank");
				webView.clearHistory();
			}
		} else { // 移除之
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment = MainActivity.getFragmentByName(".MainFragment_S2");
			if (fragment == null) {
				fragment = new MainFragment_S2();
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
		}
	}
}
