/*
 * Shows the current user's profile from the CurUserInfo JSON preference and hosts a
 * password-change panel in the same layout. Tapping btnPassword swaps the detail panel for the
 * password panel. btn_ok validates the input and queues the change task, and refresh reacts to its
 * result and to the follow-up login task by hiding the dialog held in progressDialog. onBackClick
 * unwinds state in layers: the popup mask first, then the password panel, and only then does it
 * leave for WoDeFragment or MainFragment_S2 according to the Style preference.
 */
package com.zensaro.common.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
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

public class PersonalFragment extends MyFragmentBase implements IFragment,View.OnClickListener
{
	/**
	 * Dialog shown while the password change and re-login run. It is kept so refresh can hide it,
	 * and so a repeated btn_ok tap does not stack a second dialog over one that is still showing.
	 */
	private ProgressDialog progressDialog=null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
	{		
		// TAG and FRAG_ID are assigned only when the view is created; onBackClick uses TAG to
		// unregister this fragment.
		TAG=".PersonalFragment";
		FRAG_ID=44;
		
		View rootView=inflater.inflate( R.layout.personal_fragment,container,false );
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume( );
		// Registered by FRAG_ID on every resume; initUI also reruns each time, so the profile
		// fields reflect the latest stored CurUserInfo.
		MainActivity.putToFragmentList( FRAG_ID,this );
		
		initUI( getView( ) );
	}
	
	@Override
	public void onPause()
	{
		super.onPause( );
	}
	
	private void initUI( View rootView )
	{
		rootView.findViewById( R.id.btn_titleLeft ).setOnClickListener( this );
		rootView.findViewById( R.id.btnPassword ).setOnClickListener( this );
		rootView.findViewById( R.id.btn_ok ).setOnClickListener( this );		
		
		try
		{
			// getString and get throw on a missing key, and the constructor throws on text that is
			// not JSON. The catch then skips every field not yet set, while fields filled before
			// the failure keep their values.
			JSONObject curUserInfo=new JSONObject( MyUtils.getSharedPreference( getActivity( ) ).getString( "CurUserInfo","" ) );
			MyUIHelper.showHeadImage( (ImageView)rootView.findViewById( R.id.detail_headView ),curUserInfo.getString( "HeadImageUrl" ) );
			((TextView)rootView.findViewById( R.id.detail_name )).setText( curUserInfo.get( "UserName" )+"" );
			((TextView)rootView.findViewById( R.id.detail_sex )).setText( curUserInfo.get( "Sex" )+"" );
			((TextView)rootView.findViewById( R.id.detail_mobile )).setText( curUserInfo.get( "Telephone" )+"" );
			((TextView)rootView.findViewById( R.id.detail_usercode )).setText( curUserInfo.get( "UserCode" )+"" );
		}catch( Exception e )
		{
			MyExceptionHelper.printStackTrace( e );
		}
	}
	
	@Override
	public void onClick( View v )
	{
		List<ServiceTask> taskList;
		String oldPassStr,newPassStr1,newPassStr2;
		
		switch( v.getId( ) )
		{
		case R.id.btn_titleLeft:
			onBackClick( );
			break;
			
		case R.id.btnPassword:
			// INVISIBLE rather than GONE keeps the detail panel's space in the layout while the
			// password panel is on top.
			getView( ).findViewById( R.id.panel_detail ).setVisibility( View.INVISIBLE );
			getView( ).findViewById( R.id.panel_password ).setVisibility( View.VISIBLE );
			((TextView)getView( ).findViewById( R.id.title )).setText( "修改密码" );
			break;
			
		case R.id.btn_ok:
			MyUIHelper.hideKeyBoard( getActivity( ) );
			// Concatenating with "" turns each field's Editable into a String for the checks
			// below.
			oldPassStr=""+((EditText)getView( ).findViewById( R.id.password_old )).getText( );
			newPassStr1=""+((EditText)getView( ).findViewById( R.id.password_new )).getText( );
			newPassStr2=""+((EditText)getView( ).findViewById( R.id.password_new2 )).getText( );
			// Checks run in order: old password, then both new fields, then their match. The first
			// failure toasts and breaks before any dialog or task is created.
			if( MyUtils.isBlank( oldPassStr ) )
			{
				MyUIHelper.showShortToast( getActivity( ),"原密码不能为空" );
				break;
			}
			if( MyUtils.isBlank( newPassStr1 )||MyUtils.isBlank( newPassStr2 ) )
			{
				MyUIHelper.showShortToast( getActivity( ),"新密码不能为空" );
				break;
			}
			if( !newPassStr1.equals( newPassStr2 ) )
			{
				MyUIHelper.showShortToast( getActivity( ),"两次密码不一致" );
				break;
			}
			
			// A new dialog is created only when none exists or the previous one is no longer
			// showing, so repeated taps reuse the visible dialog.
			if( progressDialog==null||!progressDialog.isShowing( ) )
				progressDialog=MyUIHelper.showProgressDialog( getActivity( ),getString( R.string.app_name ),getString( R.string.msg_processing ) );
			taskList=new ArrayList<ServiceTask>( );
			Map<String,Object> param=new HashMap<String,Object>( );
			param.put( "OldPwd",oldPassStr );
			param.put( "NewPwd",newPassStr1 );
			// Id 9 matches MODIFY_PASSWORD_TASK_ID in refresh, which is how the result of this
			// request is recognised.
			taskList.add( new ServiceTask( 9,param ) );
			TaskService.AddToTaskQuene( true,taskList );
			break;
			
		default:
			break;
		}
	}

	@Override
	public void refresh( int taskId, Object args )
	{
		final int MODIFY_PASSWORD_TASK_ID=9;
		final int LOGIN_TASK_ID=13;
		
		if( taskId==MODIFY_PASSWORD_TASK_ID )
		{
			// args is cast to a map with an ErrMsg, toasted on every outcome, and an Integer
			// Result.
			Map<String,Object> result=(Map<String,Object>)args;
			MyUIHelper.showShortToast( getActivity( ),""+result.get( "ErrMsg" ) );
			final int res=(Integer)result.get( "Result" );
			// Result 0 chains a parameterless login task and keeps the dialog up until
			// LOGIN_TASK_ID arrives; any other Result hides it now.
			if( res==0 )
			{
				//重新登录
				List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
				taskList.add( new ServiceTask( LOGIN_TASK_ID,null ) );
				TaskService.AddToTaskQuene( true,taskList );
			}else
				MyUIHelper.hideProgressDialog( progressDialog );
		}else if( taskId==LOGIN_TASK_ID )
			MyUIHelper.hideProgressDialog( progressDialog );
		return;
	}

	@Override
	public void onBackClick()
	{
		// Back presses peel one layer at a time. A visible popup mask is hidden first. Otherwise a
		// visible password panel is closed, the title is restored and the three password fields
		// are cleared, so old input is not shown when the panel reopens. Only with neither visible
		// does the fragment navigate away.
		if( getView( ).findViewById( R.id.panel_popup_mask ).getVisibility( )==View.VISIBLE )		//弹出遮罩层打开时
			getView( ).findViewById( R.id.panel_popup_mask ).setVisibility( View.INVISIBLE );
		else if( getView( ).findViewById( R.id.panel_password ).getVisibility( )==View.VISIBLE )
		{
			getView( ).findViewById( R.id.panel_password ).setVisibility( View.INVISIBLE );
			getView( ).findViewById( R.id.panel_detail ).setVisibility( View.VISIBLE );
			((TextView)getView( ).findViewById( R.id.title )).setText( "个人信息" );
			((EditText)getView( ).findViewById( R.id.password_old )).setText( "" );
			((EditText)getView( ).findViewById( R.id.password_new )).setText( "" );
			((EditText)getView( ).findViewById( R.id.password_new2 )).setText( "" );
		}else
		{
			// Unregisters this fragment by TAG before switching, so a later lookup by name creates
			// or finds a different instance.
			MainActivity.removeFragmentByName( TAG );
			
			Fragment fragment=null;
			SharedPreferences settings=MyUtils.getSharedPreference( getActivity( ) );		
			// Style 1 goes to WoDeFragment; any other value, including the default 2 when the key
			// is absent, goes to MainFragment_S2. A registered instance of the target is reused
			// before a new one is made.
			if( settings.getInt( "Style",2 )==1 )
			{
				String name="."+WoDeFragment.class.getSimpleName( );
				fragment=(MainActivity.getFragmentByName( name ));
				if( fragment==null )
					fragment=new WoDeFragment( );
				MyUIHelper.changeFragment( getActivity( ),fragment,2 );
			}else
			{
				String name="."+MainFragment_S2.class.getSimpleName( );
				fragment=(MainActivity.getFragmentByName( name ));
				if( fragment==null )
					fragment=new MainFragment_S2( );
				MyUIHelper.changeFragment( getActivity( ),fragment,2 );
			}
		}		
	}
}
