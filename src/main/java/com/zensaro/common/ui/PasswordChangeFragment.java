/*
 * Collects the old password and a new password typed twice, checks them locally, and queues
 * service task 9 with OldPwd and NewPwd. The task service later calls refresh with the task id and
 * a result map. On Result 0 a login task is queued and the progress view stays up until that login
 * task reports back; on any other Result it is hidden at once. Back navigation goes to
 * PersonalFragment or MainFragment_S2 according to the stored Style preference, and only while no
 * progress view is showing.
 */
package com.zensaro.common.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.MainFragment_S2;
import com.zensaro.teachers.R;
import com.zensaro.teachers.service.ServiceTask;
import com.zensaro.teachers.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasswordChangeFragment extends MyFragmentBase implements IFragment,View.OnClickListener
{
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
	{	
		// TAG and FRAG_ID are assigned only once the view is created; onBackClick relies on TAG to
		// unregister this fragment from MainActivity.
		TAG=".PasswordChangeFragment";
		FRAG_ID=60;
		View rootView=inflater.inflate( R.layout.password_change_fragment,container,false );
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume( );
		// Re-registers under FRAG_ID on each resume, and attaches the click listeners here because
		// getView() only returns the inflated view after onCreateView.
		MainActivity.putToFragmentList( FRAG_ID,this );
		
		getView( ).findViewById( R.id.btn_titleLeft ).setOnClickListener( this );
		getView( ).findViewById( R.id.btn_ok ).setOnClickListener( this );
	}
	
	@Override
	public void onPause()
	{
		// Hides the soft keyboard before pausing so it is not left open over whatever screen
		// replaces this one.
		MyUIHelper.hideKeyBoard( getActivity( ) );
		
		super.onPause( );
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
			
		case R.id.btn_ok:
			MyUIHelper.hideKeyBoard( getActivity( ) );
			// Concatenating with "" turns each field's Editable into a String before validation.
			oldPassStr=""+((EditText)getView( ).findViewById( R.id.password_old )).getText( );
			newPassStr1=""+((EditText)getView( ).findViewById( R.id.password_new )).getText( );
			newPassStr2=""+((EditText)getView( ).findViewById( R.id.password_new2 )).getText( );
			// Checks run in order: old password, then both new fields, then their match. The first
			// failure shows a toast and breaks without queuing anything. For example, old "a", new
			// "b" and confirmation "c" pass both blank checks and stop at the mismatch.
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
			
			// The progress view goes up before the task is queued, so onBackClick ignores back
			// presses until refresh hides it.
			MyUIHelper.showProgressView( getActivity( ),getString( R.string.msg_processing ),getResources( ).getColor( android.R.color.black ) );
			taskList=new ArrayList<ServiceTask>( );
			Map<String,Object> param=new HashMap<String,Object>( );
			param.put( "OldPwd",oldPassStr );
			param.put( "NewPwd",newPassStr1 );
			// Id 9 is the value refresh treats as MODIFY_PASSWORD_TASK_ID, so the result of this
			// request comes back through that branch.
			taskList.add( new ServiceTask( 9,param ) );
			TaskService.AddToTaskQuene( true,taskList );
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
			// args is cast to a map expected to hold ErrMsg, shown as a toast whatever the
			// outcome, and an Integer Result.
			Map<String,Object> result=(Map<String,Object>)args;
			MyUIHelper.showShortToast( getActivity( ),""+result.get( "ErrMsg" ) );
			final int res=(Integer)result.get( "Result" );
			// Result 0 queues a parameterless login task and leaves the progress view visible
			// until LOGIN_TASK_ID arrives; any other value hides it immediately.
			if( res==0 )
			{
				//重新登录
				List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
				taskList.add( new ServiceTask( LOGIN_TASK_ID,null ) );
				TaskService.AddToTaskQuene( true,taskList );
			}else
				MyUIHelper.hideProgressView( getActivity( ) );
		}else if( taskId==LOGIN_TASK_ID )
			MyUIHelper.hideProgressView( getActivity( ) );
	}

	@Override
	public void onBackClick()
	{
		// While the progress view is visible, back presses do nothing, so the user cannot leave in
		// the middle of a request.
		if( !MyUIHelper.isProgressViewVisible( getActivity( ) ) )
		{
			MainActivity.removeFragmentByName( TAG );
			Fragment fragment=null;
			SharedPreferences settings=MyUtils.getSharedPreference( getActivity( ) );
			// Style 1 returns to PersonalFragment; any other value, including the default 2 when
			// the key is absent, returns to MainFragment_S2. An instance already registered under
			// the target name is reused before a new one is made.
			if( settings.getInt( "Style",2 )==1 )
			{
				String name="."+PersonalFragment.class.getSimpleName( );
				fragment=(MainActivity.getFragmentByName( name ));
				if( fragment==null )
					fragment=new PersonalFragment( );
			}else
			{
				String name="."+MainFragment_S2.class.getSimpleName( );
				fragment=(MainActivity.getFragmentByName( name ));
				if( fragment==null )
					fragment=new MainFragment_S2( );
			}
			MyUIHelper.changeFragment( getActivity( ),fragment,2 );
		}		
	}
}
