/*
 * Shows one video page inside a WebView. onCreate reads the page path from the "linkvideo" extra,
 * and an AsyncTask fetches that page and cuts out its first <object>...</object> block. The task
 * wraps the block in a small HTML page with a loader script, and onProgressUpdate then either
 * toasts an error or loads that page into the WebView. WebView pause and resume are called through
 * reflection as the activity pauses and resumes.
 */
package com.calviza.wwemagazine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Method;

public class Video extends ActivityPrincipal {

    /**
     * Raw page text, cut down to the object block plus closing markup by the task.
     */
    private String _html="";
    
    /**
     * Full page URL, set in onCreate and read by the task.
     */
    private static String _urlVideo="";
    private getVideoTask _task=null;
    private WebView wv=null;
    /**
     * HTML page built by the task and loaded by SetupViews.
     */
    private static String htmlVideo="";
    
    /**
     * User agent string that SetupViews gives the WebView in place of its default.
     */
    private String OverideUserAgent_IE = 
    	        "Mozilla/5.0 (Windows; MSIE 6.0; Android 1.6; en-US) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Safari/523.12.2 myKMB/1.0";


    /**
     * Setting a client keeps link navigation in this WebView rather than handing it to another
     * app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false; // let the WebView load the url itself
       }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wv=null;
        setContentView(R.layout.show_video);
        	
      // The caller must supply "linkvideo"; a relative path gets the site prefix, so "/videos/x"
      // becomes the prefix followed by "/videos/x".
      _urlVideo=getIntent().getStringExtra("linkvideo");
      if(!_urlVideo.startsWith("http://www.wwe.com"))
      {
      	_urlVideo= "http://www.wwe.com"+_urlVideo;
      }
      _task=new getVideoTask();
      _task.execute();
    }

    
    @SuppressWarnings("deprecation")
	private void SetupViews()
    {
    	// Runs only after a successful load; until then wv stays null, and onPause, onResume and
    	// onBackPressed check it before use.
    	wv = (WebView) findViewById(R.id.wvVideo);
    	if(wv!=null)
    	{
    		WebSettings webSettings =wv.getSettings();
    		webSettings.setUserAgentString(OverideUserAgent_IE);
	        // JavaScript is on because the built page runs a script that creates the player.
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setBuiltInZoomControls(true);
	        webSettings.setPluginState( WebSettings.PluginState.ON );
	        wv.setWebViewClient(new MyWebViewClient());
    		
    		if(htmlVideo!=null)
    			wv.loadDataWithBaseURL("fake://not/needed",htmlVideo, "text/html", "utf-8", "");
    	}
    	

    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,"Refresh").setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId())
		{
			//REFRESCAR VIDEO
	    	case 0:
	    		// A new task is needed because an AsyncTask runs once; on success SetupViews loads
	    		// the page again.
	    		_task = new getVideoTask();
	    		_task.execute();
	    		break;
	    	    
	    	
		}
		return true;	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the video page with an empty one so that its content stops as the activity
		// leaves.
		if(wv!=null)
			wv.loadDataWithBaseURL("fake://not/needed","<html><body></body></html>", "text/html", "utf-8", "");
		Video.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

    
    @Override
    protected void onPause() {
     if(wv!=null)
     	pauseBrowser();
    	super.onPause();
    } 

    @Override
    protected void onResume() {
    	if(wv!=null)
    		resumeBrowser();
    	super.onResume();
    } 

    private void pauseBrowser() {
        callHiddenWebViewMethod(wv, "onPause");
    }
    private void resumeBrowser() {
        callHiddenWebViewMethod(wv, "onResume");
    }

    /**
     * The method is looked up by name at run time, so the call compiles at any API level; a
     * missing method or a failed call is ignored.
     */
    private void callHiddenWebViewMethod(WebView wv, String name) {
        if (wv != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(wv);
            } catch (Exception e) {
            }
        }
    }   
    private void getVideoLink(String url)
    {
    	// On failure _html holds ReadTextUrl's error message, which doInBackground detects by its
    	// "Couldnt" prefix.
    	_html= Utils.ReadTextUrl(url);
    }
    
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	   private class getVideoTask extends  AsyncTask<String, String,String> {
	        

	        private ProgressDialog dialog = new ProgressDialog(Video.this);

			@Override
			protected String doInBackground(String... params) {
				//Check intertet Connection
		        if (!isOnline()) {
		            return "Couldnt load the Data, check your Internet Connection";
		        }
		        // Empty until the fetch succeeds; after that it holds the message returned if the
		        // object block cannot be cut out.
		        String mjs="";
		        getVideoLink(_urlVideo);
		        if (_html.startsWith("Couldnt")) {
		            return _html;
		        }
		        else
		        	mjs="There was a problem getting the video reference " +
		        			"maybe its not supported in your country\n" +
		        			"if this persist contact the developer";
		        try
		        {
		        	// Wrap the page's player object in a page that loads the Brightcove script
		        	{
		        		// A missing "<object" gives start -1, and substring throws. A missing
		        		// closing tag gives end -1 + 9 = 8, and substring throws unless the start
		        		// is at most 8; either throw returns mjs.
		        		int inicio= _html.indexOf("<object");
	 
		        		int fin=_html.indexOf("</object>") + ("</object>".length());
		        		
		        		// The page is a header with a background color and the external script
		        		// tag, then the object block, then a script call that creates the players,
		        		// then the closing tags.
		        		htmlVideo="<html><title> WWE Video</title><body bgcolor=\"#B8B4B4\">";
		        		htmlVideo+="<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>";
		        		_html=_html.substring(inicio,fin);
		        		_html+=" <script type=\"text/javascript\">brightcove.createExperiences();</script>";
		        		_html+="  </body>\t</html>";
		        		htmlVideo+=_html;
		        	}
		        }
		        catch (Exception e) {
		            return mjs;
		        }
		        // Only cancel, which onDestroy calls, makes this return "Canceled".
		        if(isCancelled())
		            return "Canceled";
		        else
		        	return "";
			}
	        
	        @Override
	        protected void onCancelled() {
	            if (dialog.isShowing()) {
	                dialog.dismiss();                
	            }
	            dialog = null;
	            super.onCancelled();
	        }
	        
	        @Override
	        protected void onPostExecute(String result) {
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	            
	            // Every result goes to onProgressUpdate: a non-empty one is toasted, and an empty
	            // one runs SetupViews.
	            publishProgress(result);
	        }
	        
	        @Override
	        protected void onPreExecute() {
	            dialog.setMessage("Retrieving data...");
	            dialog.setCancelable(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                
	                // Cancelling only hides the dialog; the task keeps running, and its result
	                // still arrives.
	                public void onCancel(DialogInterface arg0) {
	                }
	            });
	            dialog.show();
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	            if(values[0].length()>0)
	                Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
	            else
	            	SetupViews();
	        }
	    }
	   
	   @Override
		protected void onDestroy() {
			super.onDestroy();
			// A load still running stops, and its dialog closes, with this activity.
			if (_task != null) {
				_task.cancel(true);
				// task.dialog is null once onCancelled has run.
				if (_task.dialog != null) _task.dialog.dismiss();
			}
	        try
	        {
		   	 	// All steps share one try block: if unbinding throws or wv is null, the later
		   	 	// steps are skipped and the error is ignored.
		   	 	unbindDrawables(findViewById(R.id.RootShowVideo));
		    	wv.destroy();
		    	wv=null;
		        
	        }  	
	        catch (Exception e) {
			}
			
	        
	        System.gc();

			
			
		}

	    
	    /**
	     * Depth first: children are visited before their parent removes them all.
	     */
	    private void unbindDrawables(View view) {
	        if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);	
	        }
	        if (view instanceof ViewGroup) {
	          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	              unbindDrawables(((ViewGroup) view).getChildAt(i));
	          }
	          ((ViewGroup) view).removeAllViews();
	        } 
	    }
    
}
