/*
 * Shows the web page at APP_DEFINE.SMS_PORTAL_URL for the stored user inside a WebView, with a
 * title-bar back button. On every resume the fragment registers itself with MainActivity and
 * rebuilds the WebView. It builds the link from the stored UserCode, posts the stored Password as
 * form data, and installs a client that shows or hides the loading overlay, copies the page title
 * into the header and keeps followed links inside the view. onBackClick, reached from the
 * title-left button, either steps back through web history or switches to FaXianFragment.
 */
package com.zensaro.teachers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.ui.MyUIHelper;
import com.zalmerio.ui.MyWebChromeClient;
import com.zalmerio.ui.fragment.IFragment;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zalmerio.utils.MyUtils;
import com.zensaro.common.ui.FaXianFragment;

public class DuanXinWebFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
    private static final boolean DEBUG = BuildConfig.DEBUG;
        
    private WebView webView = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG and FRAG_ID are inherited fields, set here on each view creation so that logging and
        // the MainActivity registration in onResume use this screen's values.
        TAG = ".DuanXinWebFragment";
        FRAG_ID = 51;
        
        /** 绑定布局 */
        View rootView = inflater.inflate(R.layout.duanxin_fragment_web, container, false);
        
        initUI(rootView);
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Registers this instance under FRAG_ID 51, and the page is then reloaded from scratch, so
        // every return to the fragment posts the form again.
        MainActivity.putToFragmentList(FRAG_ID, this);
        
        initWebView();
    }
    
    private void initUI(View rootView) {
        rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
    }
    
    @SuppressLint("SetJavaScriptEnabled") 
    private void initWebView() {
        try {
            SharedPreferences preference = MyUtils.getSharedPreference(getActivity());
            // The UserCode is URL-encoded before it is appended. A missing preference appends an
            // empty string, so the link is then just the portal URL.
            String link = APP_DEFINE.SMS_PORTAL_URL + Uri.encode(preference.getString("UserCode", ""));
            // 密码随表单提交, 不放在链接中
            MyLogger.d(DEBUG, TAG, "Link=" + link);
            if (!TextUtils.isEmpty(link)) {
                /********** 初始化网页显示 **********/
                webView = (WebView) getView().findViewById(R.id.webView);
                
                final View field_loading = getView().findViewById(R.id.field_loading);              
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
    
                // 载入WebView
                webView.postUrl(link, ("Password=" + Uri.encode(preference.getString("Password", ""))).getBytes());
                
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // On a mobile network, images are held back during loading so that text arrives
                // first. On other network types they load normally.
                webSettings.setBlockNetworkImage((MyNetHelper.getNetworkType(getActivity())
                    == MyNetHelper.NETWORK_TYPE_MOBILE) ? true : false);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);     
                
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        field_loading.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Images are unblocked after each finished page, so anything held back on
                        // mobile now loads.
                        view.getSettings().setBlockNetworkImage(false);
                        progressBar.setVisibility(View.GONE);
                        field_loading.setVisibility(View.GONE);
                        
                        // After every finished page, the header shows the title of the page now
                        // displayed, not a fixed screen name.
                        TextView title = (TextView) getView().findViewById(R.id.title);
                        title.setText(webView.getTitle());
                    }
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        progressBar.setVisibility(View.GONE);
                        field_loading.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A non-null URL is loaded in this same WebView instead of leaving the
                        // app. The title-left button is made visible once the user has followed a
                        // link, giving a way back.
                        if (url != null) {
                            view.loadUrl(url);
                            getView().findViewById(R.id.btn_titleLeft).setVisibility(View.VISIBLE);
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
                
                webView.setWebChromeClient(new MyWebChromeClient());
            }
        } catch (Exception e) {
            // Any exception during setup is only logged, so the WebView can stay empty.
            MyExceptionHelper.printStackTrace(e);
        }
    }
    
    /**
     * 网页可后退时后退，否则返回发现画面
     */
    @Override
    public void onBackClick() {
        // Web history is used only while the current page title differs from "短信发送" and there is a
        // page to go back to. From that page, or with no history, back leaves the portal.
        if (!"短信发送".equals(webView.getTitle()) && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Reuses the FaXianFragment already registered with MainActivity, if there is one.
            // Otherwise a new one is created before switching.
            Fragment fragment = MainActivity.getFragmentByName(".FaXianFragment");
            if (fragment == null) {
                fragment = new FaXianFragment();
            }
            MyUIHelper.changeFragment(getActivity(), fragment, 0);
        }
    }

    /**
     * Refresh requests are ignored by this screen.
     */
    @Override
    public void refresh(int taskId, Object args) {

    }

    @Override
    public void onClick(View v) {
        // Only the title-left button is handled here, and it behaves the same as the back action.
        switch (v.getId()) {
            case R.id.btn_titleLeft:    // 返回
                onBackClick();
                break;
        }
    }
    
}
