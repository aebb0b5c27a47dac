/*
 * Shows the user's score and a paged list of score records, with a web panel that can show the
 * rule page. The score is read from the stored CurUserInfo JSON. Records are fetched by queuing
 * task 98 with a start index, appended in refresh, and redrawn by the adapter. Paging stops once a
 * failure or a page shorter than ten records arrives. Back closes the web panel first, then leaves
 * for a screen chosen by the Style preference.
 */
package com.zensaro.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyPullRefreshListView;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.MyWebFragmentBase;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.models.IntegralInfo;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WoDeFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JiFenFragment extends MyWebFragmentBase implements View.OnClickListener {

	/**
	 * Created once in the constructor and kept across resumes, so records already loaded are not
	 * fetched again. JiFenAdapter reads this same instance.
	 */
	private List<IntegralInfo> list;
	private JiFenAdapter adapter;

	public JiFenFragment() {
		list = new ArrayList<IntegralInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".JiFenFragment";
		FRAG_ID = 43;

		View rootView = inflater.inflate(R.layout.jifen_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);
		initUI(getView());

		// Only an empty list triggers the first page at index 0; otherwise the kept records are
		// shown through the new adapter.
		if (list.size() == 0) {
			getListData(0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btnRule).setOnClickListener(this);

		try {
			// If CurUserInfo is missing, malformed or has no Integral, the error is only logged
			// and the score view keeps its text.
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
			((TextView) rootView.findViewById(R.id.myScore)).setText("" + curUserInfo.get("Integral"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
		// Every resume wraps the same list in a new adapter and attaches a new load-more listener,
		// so paging works again even after refresh removed it.
		adapter = new JiFenAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		// Pull-to-refresh is turned off, so new data arrives only by loading more.
		listView.setOnRefreshListener(null);
		listView.setOnLoadMoreListener(new MyPullRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The current list size is the next start index; after 20 records, the request
				// asks from index 20.
				getListData(list.size());
			}
		});
	}

	private void getListData(int startIndex) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();

		// 从服务器获取列表数据
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("StartIndex", startIndex);
		taskList.add(new ServiceTask(98, param));

		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		case R.id.btnRule:
			// Clears earlier web history, then loads the rule page and shows the web panel.
			webView.clearHistory();
			webView.loadUrl(APP_DEFINE.INTEGRAL_RULE_URL);
			getView().findViewById(R.id.field_webView).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
		switch (taskId) {
		case 98: {
			Map<String, Object> result = (Map<String, Object>) args;

			// 获取结果
			int res = (Integer) result.get("Result");
			// The reply echoes the request's StartIndex, which separates the first page (0) from
			// later ones.
			int startIndex = (Integer) result.get("StartIndex");

			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.list);
			// Only later pages end the load-more indicator; the first request at index 0 skips
			// this step.
			if (startIndex > 1) {
				listView.onLoadMoreComplete();
			}

			if (res == 0) {
				if (startIndex == 0) {
					list.clear();
				}

				List<IntegralInfo> tempList = (List) result.get("List");
				// 不足一页时不再加载更多
				if (tempList.size() < 10) {
					listView.setOnLoadMoreListener(null);
				}
				list.addAll(tempList);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// A failure also stops paging until the next resume attaches a new listener.
				listView.setOnLoadMoreListener(null);
			}

			// The server's ErrMsg is shown as a toast after every task 98 reply, whether it
			// succeeded or not.
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
		}
			break;
		}
	}

	@Override
	public void onBackClick() {
		// If the web panel is open, back hides it and restores the list and title. Otherwise it
		// unregisters and switches, with animation type 2, to WoDeFragment under Style 1 or
		// MainFragment_S2 otherwise.
		if (getView().findViewById(R.id.field_webView).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.title)).setText("我的积分");
		} else {
			MainActivity.removeFragmentByName(TAG);
			Fragment fragment;
			if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
				fragment = MainActivity.getFragmentByName(".WoDeFragment");
				if (fragment == null) {
					fragment = new WoDeFragment();
				}
			} else {
				fragment = MainActivity.getFragmentByName(".MainFragment_S2");
				if (fragment == null) {
					fragment = new MainFragment_S2();
				}
			}
			MyUIHelper.changeFragment(getActivity(), fragment, 2);
		}
	}

	/**
	 * Renders each IntegralInfo as its description plus a time formatted by MyTimeHelper. It keeps
	 * a reference to the list it is given and does not copy it.
	 */
	private class JiFenAdapter extends BaseAdapter {
		private List<IntegralInfo> list;
		private Activity activity;

		public JiFenAdapter(Activity act, List<IntegralInfo> array) {
			activity = act;
			list = array;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			JiFenListHolder holder;

			// Recycled rows reuse the holder kept in their tag and skip the findViewById lookups,
			// while new rows are inflated without a parent.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.jifen_list_item, null);
				holder = new JiFenListHolder();

				holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(holder);
			} else {
				holder = (JiFenListHolder) convertView.getTag();
			}

			IntegralInfo item = list.get(position);
			holder.descriptionView.setText(item.getDescription());
			holder.timeView.setText(MyTimeHelper.parseTimeStr(item.getTime()));

			return convertView;
		}

		class JiFenListHolder {
			TextView descriptionView, timeView;
		}

	}
}
