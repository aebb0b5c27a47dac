/*
 * Shows a server-provided list that the user can drill into level by level. A web panel can open
 * over the list, and a bottom bar switches to the app's other main screens. Each resume registers
 * the fragment with MainActivity, binds the buttons and queues a list request. Results come back
 * through refresh under task 43, which replaces the list contents. The parentList stack holds the
 * levels entered so far, and onBackClick walks it down one step at a time before leaving for the
 * home screen chosen by the Style preference.
 */
package com.zensaro.common.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.utils.MyUtils;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.WoDeFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaXianFragment extends FaXianBaseFragment implements IFragment, View.OnClickListener {

	public FaXianFragment() {
		list = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG is the name MainActivity uses to find and remove this fragment, and it must match
		// the ".FaXianFragment" that other screens pass to getFragmentByName.
		TAG = ".FaXianFragment";
		FRAG_ID = 33;

		View rootView;
		// Style defaults to 2 when unset, and only the value 1 selects the first layout; every
		// other value gets the s2 layout.
		if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
			rootView = inflater.inflate(R.layout.faxian_fragment, container, false);
		} else {
			rootView = inflater.inflate(R.layout.faxian_fragment_s2, container, false);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is repeated on every resume because navigating away calls
		// removeFragmentByName with this TAG.
		MainActivity.putToFragmentList(FRAG_ID, this);
		initUI(getView());

		// Each resume starts again from the top level with parent ID "0:0:0", and refresh then
		// replaces whatever list was shown.
		getListData("0:0:0");
	}

	@Override
	public void onPause() {
		super.onPause();
		// isReady is cleared whenever the fragment leaves the foreground.
		isReady = false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);

		RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
		// The current tab is checked before the listener is attached, so this check does not
		// trigger a fragment switch.
		bottomBar.check(R.id.btn_faxian);
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id matched by none of the cases leaves fragment null, so the switch below is
				// skipped and nothing changes.
				Fragment fragment = null;
				int animType = 0;

				switch (checkedId) {
				case R.id.btn_main:
					fragment = MainActivity.getFragmentByName(".MainFragment_S2");
					if (fragment == null) {
						fragment = new MainFragment_S2();
					}
					animType = 0;
					break;
				case R.id.btn_tongxunlu:
					fragment = MainActivity.getFragmentByName(".ContactsFragment");
					if (fragment == null) {
						fragment = new ContactsFragment();
					}
					animType = 0;
					break;
				case R.id.btn_fuwu:
					fragment = MainActivity.getFragmentByName(".FuWuFragment");
					if (fragment == null) {
						fragment = new FuWuFragment();
					}
					animType = 0;
					break;
				case R.id.btn_wode:
					fragment = MainActivity.getFragmentByName(".WoDeFragment");
					if (fragment == null) {
						fragment = new WoDeFragment();
					}
					animType = 0;
					break;
				case R.id.btn_goutong:
					fragment = MainActivity.getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}
					animType = 0;
					break;
				}

				// Before switching, this fragment unregisters itself and forgets its drill-down
				// levels, so a later visit starts with an empty parentList.
				if (fragment != null) {
					MainActivity.removeFragmentByName(TAG);

					parentList.clear();

					MyUIHelper.changeFragment(getActivity(), fragment, animType);
				}
			}
		});
	}

	/**
	 * Queues a single task 43 carrying the parent ID, and refresh applies the returned list. Any
	 * exception while building or queuing the task is only logged.
	 */
	private void getListData(String parentID) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			// 从服务器获取列表数据
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ParentID", parentID);
			taskList.add(new ServiceTask(43, param));

			// 更新列表数据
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
			onBackClick();
			break;
		case R.id.btn_close:
			// Closing the panel loads about:blank and then clears history, which stops the old
			// page and leaves onBackClick no web history to step through.
			getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
			((TextView) getView().findViewById(R.id.webTitle)).setText("发现");

			webView.loadUrl("about:blank");
			webView.clearHistory();
			break;
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
		switch (taskId) {
		case 43: {
			// For task 43, Result 0 replaces the list with the returned List. Any other code drops
			// the deepest parentList entry and leaves the list on screen unchanged.
			Map<String, Object> result = (Map<String, Object>) args;

			// 获取结果
			int res = (Integer) result.get("Result");

			if (res == 0) {
				// 将结果数据显示到UI上
				list.clear();
				list.addAll((List) result.get("List"));
				if (adapterList != null) {
					adapterList.notifyDataSetChanged();
				}

				// The title back button is shown at exactly one level deep, and onBackClick hides
				// it again when returning to the top level.
				if (parentList.size() == 1) {
					getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
				}
			} else {
				// 失败了，移除最后一级
				if (parentList.size() > 0) {
					parentList.remove(parentList.size() - 1);
				}
			}
		}
			break;
		case 99:
			// Task 99 passes its argument on as a string, and a null args arrives as "null".
			onScanResult("" + args);
			break;
		}
	}

	@Override
	public void onBackClick() {
		 // Back first deals with an open web panel: it steps back through web history if there is
		 // any, and otherwise hides and blanks the panel.
		 if (getView().findViewById(R.id.field_webView).getVisibility() == View.VISIBLE) {
			 if (webView.canGoBack()) {
				 webView.goBack();

			 } else {
				 getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);

				 webView.loadUrl("about:blank");
				 webView.clearHistory();
			 }

		 }else
			if (parentList.size() == 0) {
				MainActivity.removeFragmentByName(TAG);
				Fragment fragment;
				if (MyUtils.getSharedPreference(getActivity()).getInt("Style", 2) == 1) {
					fragment = MainActivity.getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}
				} else {
					fragment = MainActivity.getFragmentByName(".MainFragment_S2");
					if (fragment == null) {
						fragment = new MainFragment_S2();
					}
				}
				MyUIHelper.changeFragment(getActivity(), fragment, 0);
			} else {
				// Going back one level clears the list, requests the parent ID at the top of
				// parentList ("0" when only one level is open), then pops that entry. With [a, b]
				// it requests b and leaves [a]. With [a] it requests "0", hides the title back
				// button and leaves an empty list.
				if (parentList.size() == 1) {
					list.clear();
					if (adapterList != null) {
						adapterList.notifyDataSetChanged();
					}

					getListData("0");
					getView().findViewById(R.id.btn_titleLeft).setVisibility(View.INVISIBLE);
				} else {
					list.clear();
					if (adapterList != null) {
						adapterList.notifyDataSetChanged();
					}

					getListData(parentList.get(parentList.size() - 1));
				}
				parentList.remove(parentList.size() - 1);
			}

	}
}
