/*
 * Shows the page named by the intent's "link" extra in a WebView, loading only http or https
 * addresses, both at start and for links tapped inside it. Pause and resume reach the WebView's
 * own methods through reflection, and the back key walks the page history before it leaves the
 * activity.
 */
package com.calviza.wwemagazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class WebImages extends Activity {

	/**
	 * The view used by pause, resume and back; it goes with this activity.
	 */
	private WebView wv;
	private String OverideUserAgent_IE = "Mozilla/5.0 (Windows; MSIE 6.0; Android 1.6; en-US) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Safari/523.12.2 myKMB/1.0";
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Once the activity has begun closing, an empty page replaces the shown one.
		if (wv != null)
			wv.loadDataWithBaseURL("fake://not/needed","<html><body></body></html>","text/html", "utf-8", "");
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	protected void onPause() {
		if (wv != null)
			pauseBrowser();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (wv != null)
			resumeBrowser();
		super.onResume();
	}
	
	/**
	 * 
	 * Not really pause but almost.
	 */
	private void pauseBrowser(){
		callHiddenWebViewMethod(wv, "onPause");
	}

	//Resume what was paused in pauseBrowser
	private void resumeBrowser(){
		callHiddenWebViewMethod(wv, "onResume");
	}

	/**
	 * Null, scheme-less or other schemes give false; e.g. "javascript:x" has the scheme
	 * "javascript" and is rejected.
	 */
	private static boolean isWebUrl(String url){
		if (url == null) return false;
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private void callHiddenWebViewMethod(WebView wv, String name){
		if (wv != null){
			try{
				// Looks up a public no-argument method by name; if it is absent or the call fails,
				// the exception is swallowed and pause or resume does nothing.
				Method method = WebView.class.getMethod(name);
				method.invoke(wv);
			}catch (Exception e){
				//This phone doesn't support this web view method!
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_image);
		
		String _url = getIntent().getStringExtra("link");
		
		wv = (WebView) findViewById(R.id.webView1);
		ImageView im = (ImageView) findViewById(R.id.mnuBack);
		im.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		WebSettings webSettings = wv.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUserAgentString(OverideUserAgent_IE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setWebViewClient(new CallbackWebViewClient());
		// A missing or non-web link leaves the view empty.
		if (isWebUrl(_url))
			wv.loadUrl(_url);
	}
	
	private class CallbackWebViewClient extends WebViewClient
	{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			
			if (isWebUrl(url))
				view.loadUrl(url);
			// Always true, so the WebView never navigates on its own: web links are loaded again
			// here and any other link is dropped.
			return true;
		}
	}
	
	/**	
	 * Cuando pulse hacia atras el el device que hago ?
	 * Ir hacia atras en el WebView si se puede
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes to the previous page while one exists; otherwise the key gets default
	    // handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
    		//ir hahcia atras en el navegador web y por tanto no salimos
    		wv.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
}
