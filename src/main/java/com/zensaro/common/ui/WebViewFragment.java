/*
 * Shows a web page described by the CurWebView JSON preference, using its Title for the header and
 * its URL for the page. It returns to the fragment whose id is stored under StartFrom. initUI
 * parses the JSON into curWebViewItem on each resume, and onBackClick later reads StartFrom from
 * that same object. A WebViewClient shows the loading overlay and progress bar when a page starts
 * and hides them when it finishes or fails. refresh handles no tasks.
 */
package com.zensaro.common.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.MainActivity;
import com.zensaro.teachers.R;

import org.json.JSONObject;

public class WebViewFragment extends MyFragmentBase implements View.OnClickListener,IFragment
{
	/**
	 * Passed to MyLogger.d to gate the line that logs the link being loaded.
	 */
	private final static boolean DEBUG=false;
	
	/**
	 * Parsed CurWebView entry; set in initUI and read again by onBackClick for StartFrom.
	 */
	private JSONObject curWebViewItem=null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
	{	
		TAG=".WebViewFragment";
		FRAG_ID=7;
		
		View rootView=inflater.inflate( R.layout.webview_fragment,container,false );
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume( );
		MainActivity.putToFragmentList( FRAG_ID,this );
		
		initUI( getView( ) );
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI( View rootView )
	{
		try
		{
			// Invalid JSON, or a missing Title or URL, throws. The catch below logs it, and
			// whatever steps come after the failing one, such as the back listener or the page
			// load, do not run.
			curWebViewItem=new JSONObject( MyUtils.getSharedPreference( getActivity( ) ).getString( "CurWebView","" ) );
			((TextView)rootView.findViewById( R.id.title )).setText( curWebViewItem.getString( "Title" ) );
			rootView.findViewById( R.id.btn_titleLeft ).setOnClickListener( this );
			
			final String link=curWebViewItem.getString( "URL" );
			MyLogger.d( DEBUG,TAG,"Link="+link );
			// An empty URL leaves the WebView unloaded, while the title and back listener are
			// still set.
			if( !TextUtils.isEmpty( link ) )
			{
				WebView webView=(WebView)getView( ).findViewById( R.id.webView );
				final View field_loading=getView( ).findViewById( R.id.field_loading );
				final ProgressBar progressBar=(ProgressBar)getView( ).findViewById( R.id.progressBar );
				webView.loadUrl( link );
				WebSettings webSettings=webView.getSettings( );
				webSettings.setJavaScriptEnabled( true );
				webSettings.setBlockNetworkImage( false );
				// LOAD_NO_CACHE makes each load fetch from the network instead of reusing cached
				// content.
				webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
				
				webView.setWebViewClient( new WebViewClient( ) {
					@Override
					public void onPageStarted( WebView view, String url,Bitmap favicon )
					{
						super.onPageStarted( view,url,favicon );
						// Every page start shows the overlay and bar. Both onPageFinished and
						// onReceivedError hide them, so a failed load does not leave the overlay
						// up.
						field_loading.setVisibility( View.VISIBLE );
						progressBar.setVisibility( View.VISIBLE );
					}
					
					@Override
					public void onPageFinished( WebView view, String url )
					{
						super.onPageFinished( view,url );
						// Image blocking is set back to false after each finished page.
						view.getSettings( ).setBlockNetworkImage( false );
						
						progressBar.setVisibility( View.GONE );
						field_loading.setVisibility( View.GONE );
					}
					
					@Override
					public void onReceivedError( WebView view,int errorCode,String description,String failingUrl )
					{
						super.onReceivedError( view,errorCode,description,failingUrl );
						progressBar.setVisibility( View.GONE );
						field_loading.setVisibility( View.GONE );
					}
				} );
			}
		}catch( Exception e )
		{
			MyExceptionHelper.printStackTrace( e );
		}
	}
	
	@Override
	public void onBackClick()
	{
		try
		{
			// StartFrom holds the FRAG_ID to return to. If no fragment is registered under it,
			// nothing happens and this screen stays. A null curWebViewItem or a missing key throws
			// and is caught below.
			int lastFragID=curWebViewItem.getInt( "StartFrom" );
			Fragment fragment=MainActivity.getFragmentByFragID( lastFragID );
			if( fragment!=null )
			{
				MainActivity.removeFragmentByName( TAG );
				MyUIHelper.changeFragment( getActivity( ),fragment,0 );
			}
		}catch( Exception e )
		{
			MyExceptionHelper.printStackTrace( e );
		}
	}

	/**
	 * No service task results are handled by this screen.
	 */
	@Override
	public void refresh( int taskId, Object args )
	{		
	}
	
	@Override
	public void onClick( View v )
	{
		switch( v.getId( ) )
		{
		case R.id.btn_titleLeft:
			onBackClick( );
			break;	
		}
	}
}
