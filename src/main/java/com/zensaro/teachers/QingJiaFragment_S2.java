/*
 * Shows the leave system as web pages in the base class's webView. onResume builds a list URL and
 * an add URL from the stored logged-in user's school and user codes, and initUI then loads the
 * list page. btnNew switches to the add page and hides itself. Back steps through web history,
 * showing btnNew again when the current page has a given title, and returns to MainFragment_S2
 * when no history remains.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyWebFragmentBase;
import com.zalmerio.utils.MyUtils;

import org.json.JSONObject;

public class QingJiaFragment_S2 extends MyWebFragmentBase implements View.OnClickListener, IFragment
{
	private final static boolean DEBUG = false;

	private String listUrl, sendUrl;

	public QingJiaFragment_S2()
	{
		rootTitle = "请假系统";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TAG = ".QingJiaFragment_S2";
		FRAG_ID = 58;
		View rootView = inflater.inflate(R.layout.qingjia_fragment_s2, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MainActivity.putToFragmentList(FRAG_ID, this);

		// 取得当前登录用户信息
		try
		{
			// If CurUserInfo is missing or lacks a code, the exception is only logged and both
			// URLs keep their earlier values, which are null on the first resume.
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString(
					"CurUserInfo", ""));
			listUrl = APP_DEFINE.LEAVE_PAGE_PATH
					+ "askforleave_student?school_code="
					+ curUserInfo.getString("SchoolCode")
					+ "&user_code=" + curUserInfo.getString("UserCode");
			sendUrl = APP_DEFINE.LEAVE_PAGE_PATH
					+ "askforleave_student_add?school_code="
					+ curUserInfo.getString("SchoolCode")
					+ "&user_code=" + curUserInfo.getString("UserCode");
		}
		catch (Exception e)
		{
			MyExceptionHelper.printStackTrace(e);
		}

		initUI(getView());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView)
	{
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_close).setOnClickListener(this);
		rootView.findViewById(R.id.btnNew).setOnClickListener(this);

		if (webView != null)
		{
			// Loading a blank page first clears whatever was shown before the list page loads.
			webView.loadUrl("about:blank");
			webView.loadUrl(listUrl);
		}
	}

	@Override
	public void onBackClick()
	{
		if (webView.canGoBack())
		{
			// The title is checked before goBack, so it is the title of the page being left that
			// brings btnNew back.
			if (webView.getTitle().equals("学生请假"))
				getView().findViewById(R.id.btnNew).setVisibility(View.VISIBLE);
			webView.goBack();
		}
		else
		{
			onCloseClick();
		}
	}

	private void onCloseClick()
	{
		MyUIHelper.hideProgressView(getActivity());
		MainActivity.removeFragmentByName(TAG);

		Fragment fragment = MainActivity.getFragmentByName(".MainFragment_S2");
		if (fragment == null)
			fragment = new MainFragment_S2();
		MyUIHelper.changeFragment(getActivity(), fragment, 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_back:
			onBackClick();
			break;

		case R.id.btn_close:
			onCloseClick();
			break;

		case R.id.btnNew:
		{
			if (webView != null)
			{
				webView.loadUrl(sendUrl);
			}

			getView().findViewById(R.id.btnNew).setVisibility(View.INVISIBLE);
		}
			break;
		}
	}

	/**
	 * Left empty because this fragment queues no tasks.
	 */
	@Override
	public void refresh(int taskId, Object args)
	{
	}
}
