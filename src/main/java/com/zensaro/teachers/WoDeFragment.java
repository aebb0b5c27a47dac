/*
 * Shows the current user's profile page: head image, name and score, plus buttons that lead to the
 * personal, score and settings pages. Each resume registers the fragment with MainActivity,
 * rebuilds the UI from shared preferences and queues a score query on TaskService. The answer to
 * that query, and to the score request sent from the title button, comes back later through
 * refresh, which writes the new score into the same myScore view. Every navigation path reuses a
 * fragment MainActivity already holds, or creates one, then removes this fragment's own entry by
 * TAG before switching.
 */
package com.zensaro.teachers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.FaXianFragment;
import com.zensaro.common.ui.FuWuFragment;
import com.zensaro.common.ui.JiFenFragment;
import com.zensaro.common.ui.PersonalFragment;
import com.zensaro.common.ui.SettingFragment;
import com.zensaro.contacts.ContactsFragment;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WoDeFragment extends MyFragmentBase implements IFragment, View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TAG = ".WoDeFragment";
		FRAG_ID = 34;
		
		View rootView = null;
		// A Style of 1 picks wode_fragment; any other value, including a missing key (default 2),
		// picks wode_fragment_s2, the same split homeFragment uses.
		if( MyUtils.getSharedPreference(getActivity()).getInt("Style", 2)==1 )
			rootView = inflater.inflate(R.layout.wode_fragment, container, false);
		else
			rootView = inflater.inflate(R.layout.wode_fragment_s2, container, false);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Registration happens on every resume, and the navigation paths below remove the entry by
		// TAG again before leaving.
		MainActivity.putToFragmentList(FRAG_ID, this);
		// initUI runs on each resume rather than once, so name, head image and score are reloaded
		// from preferences every time the page comes back.
		initUI(getView());
		
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(ServiceTask.INTEGRAL_QUERY, null) );
		// The query result arrives later in refresh as INTEGRAL_QUERY and overwrites the score
		// read from CurUserInfo below.
		TaskService.AddToTaskQuene(false, taskList);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void initUI(View rootView)
	{
		rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);
		rootView.findViewById(R.id.btnName).setOnClickListener(this);
		rootView.findViewById(R.id.btnScore).setOnClickListener(this);
		rootView.findViewById(R.id.btnSetting).setOnClickListener(this);
		
		SharedPreferences pref = MyUtils.getSharedPreference(getActivity());
		MyUIHelper.showHeadImage( (ImageView)rootView.findViewById(R.id.headView), pref.getString("HeadImageUrl", "Local:system") );
		((TextView)rootView.findViewById(R.id.name)).setText( pref.getString("UserName", "") );
		try
		{
			// If CurUserInfo is missing (empty string) or has no Integral key, the constructor or
			// get throws, the exception is only logged, and myScore keeps its layout text until
			// refresh supplies a value.
			JSONObject json = new JSONObject( MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", "") );
			((TextView)rootView.findViewById(R.id.myScore)).setText( ""+json.get("Integral") );
		}catch(Exception e)
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		// 底部菜单
		RadioGroup btnGroup = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
		// The own tab is checked before the listener is attached, so this call does not trigger a
		// navigation.
		btnGroup.check(R.id.btn_wode);
		btnGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				Fragment frag = null;
				
				// btn_wode has no case, so selecting it leaves frag null and nothing changes.
				switch (checkedId)
				{
				case R.id.btn_goutong:
					frag = homeFragment();
                    break;
				case R.id.btn_tongxunlu:
					frag = MainActivity.getFragmentByName(".ContactsFragment");
                    if(frag==null)
                    	frag = new ContactsFragment();
                    break;
				case R.id.btn_faxian:
					frag = MainActivity.getFragmentByName(".FaXianFragment");
                    if(frag==null)
                    	frag = new FaXianFragment();
                    break;
				case R.id.btn_fuwu:
                    frag = MainActivity.getFragmentByName(".FuWuFragment");
                    if(frag==null)
                    	frag = new FuWuFragment();
                    break;
				}
				
				// This fragment's own entry is dropped before the switch, so MainActivity no
				// longer returns it by name.
				if (frag != null)
				{
					MainActivity.removeFragmentByName(TAG);
					MyUIHelper.changeFragment(getActivity(), frag, 0);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		Fragment frag = null;
		switch (v.getId())
		{
		// Only queues the request; the score and the server message are shown when refresh
		// receives INTEGRAL_SEND.
		case R.id.btn_titleRight:
			{
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				taskList.add(new ServiceTask(ServiceTask.INTEGRAL_SEND, null) );
				TaskService.AddToTaskQuene(false, taskList);
			}
			break;
		case R.id.btnName:
			frag = MainActivity.getFragmentByName(".PersonalFragment");
			if(frag==null)
				frag = new PersonalFragment();
			break;
		case R.id.btnScore:
			frag = MainActivity.getFragmentByName(".JiFenFragment");
			if(frag==null)
				frag = new JiFenFragment();
			break;
		case R.id.btnSetting:
			frag = MainActivity.getFragmentByName(".SettingFragment");
			if(frag==null)
				frag = new SettingFragment();
			break;
		}
		if (frag != null)
		{
			MainActivity.removeFragmentByName(TAG);
			MyUIHelper.changeFragment(getActivity(), frag, 0);
		}
	}

	@Override
	public void refresh(int taskId, Object args)
	{
		// args must be a Map whose Result is an Integer; the score is updated only when Result is
		// 0, but the ErrMsg toast is shown whatever the result.
		if( taskId==ServiceTask.INTEGRAL_SEND )
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> mapDate = (Map<String, Object>)args;
			int result = (Integer)mapDate.get("Result");
			if ( result==0 )
			{
				((TextView)getView().findViewById(R.id.myScore)).setText(""+mapDate.get("Integral"));
			}
			MyUIHelper.showShortToast(getActivity(), ""+mapDate.get("ErrMsg"));
		}
		else if( taskId==ServiceTask.INTEGRAL_QUERY )
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> mapDate = (Map<String, Object>)args;
			int result = (Integer)mapDate.get("Result");
			// Unlike INTEGRAL_SEND, a query result shows no toast, so a failed query leaves the
			// score as it was with no message.
			if ( result==0 )
			{
				((TextView)getView().findViewById(R.id.myScore)).setText(""+mapDate.get("Integral"));
			}
		}
	}

	@Override
	public void onBackClick()
	{
		// Back always leads to the home page for the current Style, never to the previous page.
		MainActivity.removeFragmentByName(TAG);
		// main
        MyUIHelper.changeFragment(getActivity( ), homeFragment(), 0);
	}

	/**
	 * The main page that matches the same Style switch used for the layout: 1 picks MainFragment,
	 * anything else MainFragment_S2.
	 */
	private Fragment homeFragment()
	{
		Fragment frag = null;
		if( MyUtils.getSharedPreference(getActivity()).getInt("Style", 2)==1 )
		{
			// Reuses the instance MainActivity holds under this name; a new MainFragment is built
			// only when none is held.
			frag = MainActivity.getFragmentByName(".MainFragment");
	        if(frag==null)
	        	frag = new MainFragment();
		}
		else
		{
			frag = MainActivity.getFragmentByName(".MainFragment_S2");
	        if(frag==null)
	        	frag = new MainFragment_S2();
		}
		return frag;
	}
}
