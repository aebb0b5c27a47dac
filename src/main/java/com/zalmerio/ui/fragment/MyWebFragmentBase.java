/*
 * Sets up a WebView each time the fragment resumes, with JavaScript on, no cache, and network
 * images blocked on a mobile connection until a page finishes loading. Its WebViewClient shows a
 * progress view while a page loads, hides it on finish or error, and loads followed links in the
 * same WebView. After each page it compares the title bar text with rootTitle to show or hide the
 * back and close buttons, clearing history at the root, and then writes the page title into the
 * bar. isReady becomes true after onResume and false after onPause, and it gates that title
 * handling.
 */
package com.zalmerio.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.MyWebChromeClient;
import com.zalmerio.utils.MyUtils;
import com.zensaro.teachers.R;

/**
 * WEB FRAGMENT
 */
public class MyWebFragmentBase extends MyFragmentBase implements IFragment {
	
	protected WebView webView = null;
	/**
	 * Title of the starting page; while the title bar shows it, the page counts as the root and
	 * the back and close buttons are hidden.
	 */
	protected String rootTitle = "";
	
	protected boolean isReady = false;

	@Override
	public void onBackClick() {}
	
	@Override
	public void refresh(int tag, Object data) {}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The settings and clients are rebuilt on each resume, and any failure here is logged
			// while isReady still becomes true below.
			webView = (WebView)getView().findViewById(R.id.webView);
	        // 获取WebSettings对象
	        WebSettings webSettings = webView.getSettings();
	        // 支持JavaScript
	        webSettings.setJavaScriptEnabled(true);
	        // 移动网络时不加载图片
	        webSettings.setBlockNetworkImage(MyNetHelper.getNetworkType(getActivity()) == MyNetHelper.NETWORK_TYPE_MOBILE ? true : false);
	        // 设置页面缓存模式	 不使用缓存
	        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
            
	        // 设置WebViewClient
	        webView.setWebViewClient(new WebViewClient() {
	        	@Override
	    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		super.onPageStarted(view, url, favicon);
	        	
	        		MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_loading), getResources().getColor(android.R.color.black));
	    		}
		 
	    		@Override
	    		public void onPageFinished(WebView view, String url) {
	    			super.onPageFinished(view, url);
	    			// Lifts the mobile image block after each page finishes, so images load from
	    			// then on.
	    			view.getSettings().setBlockNetworkImage(false);
	    			
	    			//隐藏加载进度
	    			MyUIHelper.hideProgressView(getActivity());
		    		try {
		    			if (isReady && getView().findViewById(R.id.webTitle) != null) {
		    				// This is the text the bar held before this page's title is written
		    				// below, so the check uses the previous title or the initial one.
		    				String linkTitle = "" + ((TextView)getView().findViewById(R.id.webTitle)).getText();
		    				if (MyUtils.isBlank(linkTitle) || !linkTitle.equals(rootTitle)) {
		    					// An about:blank title clears the history but still shows the
		    					// buttons.
		    					if (linkTitle.equals("about:blank")) {
		    						//清空所有历史记录
		    						webView.clearHistory();
		    					}
		    					getView().findViewById(R.id.btn_back).setVisibility(android.view.View.VISIBLE); 
		    					getView().findViewById(R.id.btn_close).setVisibility(android.view.View.VISIBLE); 
		    				}
		    				else {
		    					getView().findViewById(R.id.btn_back).setVisibility(android.view.View.INVISIBLE); 
		    					getView().findViewById(R.id.btn_close).setVisibility(android.view.View.INVISIBLE);
		    					//清空所有历史记录
		    					webView.clearHistory();
		    				}
		    				
		    				//修改title
		    				String webTitle = webView.getTitle();
		    				// A blank page title falls back to rootTitle, while an about:blank
		    				// title is written but hidden.
		    				if (MyUtils.isBlank(webTitle)) 
		    					((TextView)getView().findViewById(R.id.webTitle)).setText(rootTitle);
		    				else {
		    					if (webTitle.equals("about:blank")) {
		    						//隐藏about:blank标题
		    						getView().findViewById(R.id.webTitle).setVisibility(android.view.View.INVISIBLE);
		    						((TextView)getView().findViewById(R.id.webTitle)).setText(webTitle); 
		    					}
		    					else {
		    						((TextView)getView().findViewById(R.id.webTitle)).setText(webTitle);
		    						getView().findViewById(R.id.webTitle).setVisibility(android.view.View.VISIBLE);
		    					}
		    				}
		    			}
		    		}
		    		catch(Exception e) {
		    			MyExceptionHelper.printStackTrace(e);
		    		}
	    		}

	    		@Override
	    		public void onReceivedError(WebView view, int errorCode,
	    				String description, String failingUrl) {
	    			super.onReceivedError(view, errorCode, description, failingUrl);
	    			
	    			//隐藏加载进度
	    			MyUIHelper.hideProgressView(getActivity());
	    		}
	            // A non-null URL is loaded into this same WebView and false is returned; a null
	            // URL returns true.
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) 
		        {     
	            	boolean bReturn = true;
	                if(url != null)
	                {  
	                	view.loadUrl(url);
	                	bReturn = false;
	                }
	                return bReturn;    
	            }
	    		
	        });
	        	        
	        // 设置WebChromeClient
	        webView.setWebChromeClient(new MyWebChromeClient());
		}
		catch(Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		// This is set even when setup threw, so onPageFinished may still run the title handling.
		isReady = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isReady = false;
	}
}
