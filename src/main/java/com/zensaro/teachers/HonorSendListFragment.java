/*
 * Shows a list of RecordTeacher records and fetches it through service task 94. Each resume
 * registers the fragment with MainActivity under id 55, rebuilds the adapter over the shared list
 * field and queues a load from index 1. When refresh is called with task 94, it hides the progress
 * view and either replaces the list contents or shows a message. The back and close buttons both
 * remove this fragment by TAG and switch to the registered ".FaXianFragment", or to a new one if
 * none is found.
 */
package com.zensaro.teachers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalmerio.ui.MyPullRefreshListView.OnLoadMoreListener;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zensaro.common.adapter.HonorSendAdapter;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HonorSendListFragment extends MyFragmentBase implements
		OnClickListener, IFragment {
	private HonorSendAdapter adapter;
	private List<RecordTeacher> list = new ArrayList<RecordTeacher>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here because onResume registers the fragment under FRAG_ID and
		// the buttons later remove it by TAG.
		TAG = ".HonorSendListFragment";
		FRAG_ID = 55;
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.honor_fragment_list_send,
				container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);
		// initUI runs on every resume, so a new adapter is created each time over the same list
		// object.
		initUI(getView());
		getListData(1);
	}

	private void initUI(View rootView) {
		getView().findViewById(R.id.btnBack_list).setOnClickListener(this);
		getView().findViewById(R.id.btn_close1).setOnClickListener(this);
		ListView mListView = (ListView) getView().findViewById(R.id.list);
		// The adapter is given the list field itself; refresh changes that list in place, so
		// notifyDataSetChanged is enough to redraw.
		adapter = new HonorSendAdapter(getActivity(), list);
		mListView.setAdapter(adapter);
	}

	private void getListData(int startIndex) {
		MyUIHelper.showProgressView(getActivity(),
				getString(R.string.msg_loading),
				getResources().getColor(android.R.color.black));
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("StartIndex", startIndex);
		// On the first load the list is empty and only StartIndex is sent; once items exist, the
		// first and last records are sent as well.
		if (list.size() > 0) {
			params.put("FirstItem", list.get(0));
			params.put("LastItem", list.get(list.size() - 1));
		}
		taskList.add(new ServiceTask(94,
				params));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	public void onBackClick() {
		MainActivity.removeFragmentByName(TAG);
		Fragment fragment = MainActivity
				.getFragmentByName(".FaXianFragment");
		if (fragment == null)
			fragment = new FaXianFragment();
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}

	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == 94) {
			MyUIHelper.hideProgressView(getActivity());
			// args must be a map holding an Integer under "Result"; a missing value would fail
			// when unboxed.
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			ListView view = (ListView) getView().findViewById(R.id.list);
			// Result 0 replaces the whole list with the returned "List"; 5 only shows a no-data
			// toast and keeps the current items; any other code is passed to showErrMsg.
			if (res == 0) {
				List<RecordTeacher> tempList = (List<RecordTeacher>) result
						.get("List");
				list.clear();
				list.addAll(tempList);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (res == 5) {
				MyUIHelper.showShortToast(getActivity(),
						getString(R.string.errmsg_no_data));
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}
	
	
	private OnLoadMoreListener mOnLoadMoreListener = new OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// The next start index is one past the current count, so 20 loaded items ask for index
			// 21.
			getListData(list.size() + 1);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack_list:
			onBackClick();
			break;
		// Close runs the same steps as onBackClick.
		case R.id.btn_close1:
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment = MainActivity
					.getFragmentByName(".FaXianFragment");
			if (fragment == null)
				fragment = new FaXianFragment();
			MyUIHelper.changeFragment(getActivity(), fragment, 0);
			break;
		}
	}
}
