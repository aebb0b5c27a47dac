/*
 * Settings screen with clear-cache, update-check, about and logout actions, plus a version label
 * read from the package manager. Logout and clear-cache first ask for confirmation. Their positive
 * handlers store a new progress dialog in progressDialog and queue a service task, and refresh
 * hides that dialog when the matching task id reports back. field1 and the logout button are shown
 * only when a non-blank UserCode preference exists. refresh also handles MODIFY_PASSWORD_TASK_ID
 * as the password screens do, chaining a login task on Result 0.
 */
package com.zensaro.common.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SettingFragment extends MyFragmentBase implements View.OnClickListener,IFragment
{		
	/**
	 * Holds the dialog most recently opened by a confirm handler so refresh can hide it; each
	 * confirmation replaces the field with a newly shown dialog.
	 */
	private ProgressDialog progressDialog=null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
	{	
		TAG=".SettingFragment";
		// TAG and FRAG_ID are assigned only when the view is created; onBackClick and the about
		// action use TAG to unregister this fragment.
		FRAG_ID=1;
		
		View rootView=inflater.inflate( R.layout.setting_fragment,container,false );
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume( );
		MainActivity.putToFragmentList( FRAG_ID,this );
		
		// initUI reruns on every resume, so the logout controls follow the UserCode stored at that
		// moment.
		initUI( getView( ) );
	}
	
	private void initUI( View rootView )
	{
		rootView.findViewById( R.id.btn_titleLeft ).setOnClickListener( this );
		rootView.findViewById( R.id.btn_clear ).setOnClickListener( this );
		rootView.findViewById( R.id.btn_upgrade ).setOnClickListener( this );
		rootView.findViewById( R.id.btn_about ).setOnClickListener( this );
		rootView.findViewById( R.id.btn_quit ).setOnClickListener( this );
		
		// The version name is looked up for the package com.zensaro.teachers; if that package is
		// not found, the exception is logged and the label keeps its layout text.
		try
		{
			((TextView)rootView.findViewById( R.id.label_version )).setText( "当前版本号:"+getActivity( ).getPackageManager( ).getPackageInfo( "com.zensaro.teachers",0 ).versionName );
		}catch( PackageManager.NameNotFoundException e )
		{
			MyExceptionHelper.printStackTrace( e );
		}
		// An absent key yields "", which counts as blank. A blank code hides field1 and the quit
		// button with GONE, removing their space from the layout; any non-blank code shows both.
		String curUserCode=MyUtils.getSharedPreference( getActivity( ) ).getString( "UserCode","" );
		if( !MyUtils.isBlank( curUserCode ) )
		{
			rootView.findViewById( R.id.field1 ).setVisibility( View.VISIBLE );
			rootView.findViewById( R.id.btn_quit ).setVisibility( View.VISIBLE );;
		}else
		{
			rootView.findViewById( R.id.field1 ).setVisibility( View.GONE );
			rootView.findViewById( R.id.btn_quit ).setVisibility( View.GONE );;
		}
	}
	
	@Override
	public void onBackClick()
	{
		// Unregisters this fragment by TAG before switching, so returning later finds no stale
		// registration.
		MainActivity.removeFragmentByName( TAG );
		Fragment fragment=null;
		SharedPreferences settings=MyUtils.getSharedPreference( getActivity( ) );		
		// Style 1 goes to WoDeFragment; any other value, including the default 2 when the key is
		// absent, goes to MainFragment_S2. A registered instance is reused before a new one is
		// made.
		if( settings.getInt( "Style",2 )==1 )
		{
			String name="."+WoDeFragment.class.getSimpleName( );
			fragment=(MainActivity.getFragmentByName( name ));
			if( fragment==null )
				fragment=new WoDeFragment( );
		}else
		{
			String name="."+MainFragment_S2.class.getSimpleName( );
			fragment=(MainActivity.getFragmentByName( name ));
			if( fragment==null )
				fragment=new MainFragment_S2( );
		}
		MyUIHelper.changeFragment( getActivity( ),fragment,2 );
	}

	@Override
	public void refresh( int taskId, Object args )
	{
		// These ids must match what is queued: 8 by the clear-cache confirm, 13 by logout, and 9
		// by the password screens.
		final int CLEAR_ALL_RECORDS_TASK_LOCAL_ID=8;
		final int LOGIN_TASK_ID=13;
		final int MODIFY_PASSWORD_TASK_ID=9;
		
		// Clear-cache completion always toasts the finish message, then hides the dialog.
		if( taskId==CLEAR_ALL_RECORDS_TASK_LOCAL_ID )
		{
			MyUIHelper.showShortToast( getActivity( ),getString( R.string.msg_action_finish ) );
			MyUIHelper.hideProgressDialog( progressDialog );
		}else if( taskId==LOGIN_TASK_ID )
			MyUIHelper.hideProgressDialog( progressDialog );
		else if( taskId==MODIFY_PASSWORD_TASK_ID )
		{
			// args is cast to a map holding ErrMsg, toasted on every outcome, and an Integer
			// Result.
			Map<String,Object> result=(Map<String,Object>)args;
			MyUIHelper.showShortToast( getActivity( ),""+result.get( "ErrMsg" ) );
			final int res=(Integer)result.get( "Result" );
			// Result 0 queues a parameterless login task and leaves the dialog up until
			// LOGIN_TASK_ID arrives; any other Result hides it now.
			if( res==0 )
			{
				//重新登录
				List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
				taskList.add( new ServiceTask( LOGIN_TASK_ID,null ) );
				TaskService.AddToTaskQuene( true,taskList );
			}else
				MyUIHelper.hideProgressDialog( progressDialog );
		}
	}

	@Override
	public void onClick( View v )
	{
		switch( v.getId( ) )
		{
		case R.id.btn_titleLeft:
			onBackClick( );
			break;
			
		case R.id.btn_quit:
			// The positive handler runs only after the user confirms; the negative one just
			// dismisses the dialog.
			MyUIHelper.showConfirmDialog( getActivity( ),getString( R.string.app_name ),"您是否确定要退出当前帐号？",getString( R.string.btn_ok ),
					new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick( DialogInterface arg0, int arg1 )
						{
							arg0.dismiss( );
							
							// The dialog is opened before the task is queued, so it is already up
							// when refresh receives id 13.
							progressDialog=MyUIHelper.showProgressDialog( getActivity( ),getString( R.string.app_name ),getString( R.string.msg_processing ) );
							
							// AutoLogin is written as true with commit, which writes
							// synchronously, before task 13 is queued with false as the first
							// AddToTaskQuene argument, unlike the clear-cache task.
							MyUtils.getSharedPreference( getActivity( ) ).edit( ).putBoolean( "AutoLogin",true ).commit( );
							List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
							taskList.add( new ServiceTask( 13,null ) );
							TaskService.AddToTaskQuene( false,taskList );
						}
					},getString( R.string.btn_cancel ),
					new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick( DialogInterface arg0, int arg1 )
						{
							arg0.dismiss( );
						}
					}
			);
			break;
			
		case R.id.btn_clear:
			MyUIHelper.showConfirmDialog( getActivity( ),getString( R.string.app_name ),"您是否确定要清理缓存？",getString( R.string.btn_ok ),
					new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick( DialogInterface arg0, int arg1 )
						{
							arg0.dismiss( );
							
							progressDialog=MyUIHelper.showProgressDialog( getActivity( ),getString( R.string.app_name ),getString( R.string.msg_processing ) );
							
							List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
							Map<String,Object> param=new HashMap<String,Object>( );
							// Both reset flags are sent as 0 with task 8, whose completion refresh
							// handles as CLEAR_ALL_RECORDS_TASK_LOCAL_ID.
							param.put( "ContactsReset",0 );
							param.put( "ChatReset",0 );
							taskList.add( new ServiceTask( 8,param ) );
							TaskService.AddToTaskQuene( true,taskList );
						}
					},getString( R.string.btn_cancel ),
					new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick( DialogInterface arg0, int arg1 )
						{
							arg0.dismiss( );
						}
					}
			);
			break;
			
		case R.id.btn_upgrade:
			// Queues task 7 with no parameters and no progress dialog; refresh has no branch for
			// id 7, so nothing here reacts to its result.
			List<ServiceTask> taskList=new ArrayList<ServiceTask>( );
			taskList.add( new ServiceTask( 7,null ) );
			TaskService.AddToTaskQuene( false,taskList );
			break;
			
		case R.id.btn_about:
			// Unregisters this fragment and switches to a registered AboutFragment, or a new one,
			// passing 1 to changeFragment where back navigation passes 2.
			MainActivity.removeFragmentByName( TAG );
			Fragment fragment=MainActivity.getFragmentByName( "."+AboutFragment.class.getSimpleName( ) );
			if( fragment==null )
				fragment=new AboutFragment( );
			MyUIHelper.changeFragment( getActivity( ),fragment,1 );
			break;
		}
	}
}
