/*
 * Shows the items of a remote RSS feed as a list. An AsyncTask downloads the feed text, rewrites
 * its escaped angle brackets and parses it into a DOM. It then builds one row map per item holding
 * the title, a thumbnail and a formatted date, and onPostExecute binds these rows to the ListView
 * or toasts an error string. The raw text, parsed document, row list and link array are static, so
 * a new instance reuses them and fetches again only when they are empty or refresh is set. Tapping
 * a row starts a web view activity with that row's link, and a notice dialog appears on every
 * resume until its OK button stores acceptance in shared preferences.
 */
package com.calviza.wwemagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShowVideos extends ActivityPrincipal {

    /**
     * Keys of each row map; setUpListView binds them in this order to the image, title and date
     * views of the row layout.
     */
    private static final String DESCRIPCION_COL = "descrip";
    private static final String FECHA_COL = "fechahora";
    private static final String IMG_COL= "icono";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    static final private int WARNING=1;
    /**
     * Item links indexed by row position, filled by the task and read by the click listener; they
     * are kept in step with myList.
     */
    private static String[] urls;
    private static final String RSS="http://www.wwe.com/feeds/rss/videos";
    /**
     * Cached feed text after rewriting; empty means nothing has been fetched, and a value starting
     * with "Couldnt" is the error text from Utils.ReadTextUrl rather than feed data.
     */
    public static String xmlRss="";
    /**
     * Parsed feed, built from xmlRss when none exists yet and built again on refresh.
     */
    public static Document _doc= null;
    private SelectDataTask task;
    /**
     * Row maps for the adapter; a size equal to urls.length marks a load that finished every item.
     */
    private static ArrayList<HashMap<String, Object>> myList;
    /**
     * Set by the Refresh menu item; makes the task fetch, parse and build the rows again even when
     * the static caches are filled.
     */
    public boolean refresh=false;
    
    @Override
    protected void onResume() {
    	super.onResume();
    	SharedPreferences mismPref = getSharedPreferences("misPref", MODE_PRIVATE);
    	boolean showTOS= mismPref.getBoolean("TOS", false);
    			// The "TOS" flag stays false until the OK button writes true, so the notice
    			// returns on every resume until it is accepted.
    			if(!showTOS)
    				showDialog(WARNING);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
           Dialog dialog;
              switch(id) {
                case WARNING:
                        // showDialog keeps the created dialog per id for the activity, so this
                        // inflation runs once per activity instance.
                        final View aboutView = getLayoutInflater().inflate(R.layout.about, null);
                  dialog = new AlertDialog.Builder(ShowVideos.this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("Please Read")
                        .setView(aboutView)
                      .setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener() {
                              public void onClick(
                                                              DialogInterface dialog,
                                                              int whichButton) {
                            		  //Funcion aceptada TOS
                            		  SharedPreferences mis_pref = getSharedPreferences("misPref", MODE_PRIVATE);
                            		  SharedPreferences.Editor edit = mis_pref.edit();
                            		  edit.putBoolean("TOS", true);
                            		  // commit writes synchronously, so the flag is stored before
                            		  // the next onResume reads it.
                            		  edit.commit();
                              }
                          })
                      .setNegativeButton("Remind me later",
                          new DialogInterface.OnClickListener() {
                              // Closes the dialog without storing anything, so the next onResume
                              // shows it again.
                              public void onClick(
                                      DialogInterface dialog,
                                      int whichButton) {
                              }
                          })
                     .create();
                  break;
                default:
                  dialog = super.onCreateDialog(id);
                  break;
              }
              return dialog;
          }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        TextView desc= (TextView)findViewById(R.id.description);
        desc.setText("Latest Videos on WWE");
        // The load starts before the click listener is set; the rows exist only once setUpListView
        // installs the adapter after a successful load.
        task = new SelectDataTask();
        task.execute();
        
        ListView mainListView = (ListView) findViewById( R.id.mainListView );

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions 0 to 6 open their link, while position 7 and above only show a toast.
				// position indexes urls directly because the rows and the links are filled in the
				// same item order.
				if(position>6) //Only the first videos are available in this version
				{
					Toast.makeText(getBaseContext(), "This Video its Available only on Pro Version", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Starts whatever activity handles this action, passing the item link as the
					// extra "link".
					Intent i =new Intent("com.calviza.WebView");
				    i.putExtra("link", urls[position]);
				    startActivity(i);
				    ShowVideos.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
        });
    }
    
    /**
     * True when an active network exists and is connected or connecting; the background task calls
     * it before the fetch and again during the item loop.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * Needs myList to be filled; it runs on the UI thread from onPostExecute, and only after an
     * empty result. The image column holds either a Bitmap or a drawable resource id.
     */
    public void setUpListView() {
        ListView mainListView = (ListView) findViewById( R.id.mainListView );

        SimpleAdapter aa = new SimpleAdapter(this, myList,   
                R.layout.menu_fotos,
                new String[] {IMG_COL, DESCRIPCION_COL, FECHA_COL},
                new int[] { R.id.img_user, R.id.txt_description, R.id.FechaHora});
        aa.setViewBinder(new MyViewBinder());
        mainListView.setAdapter( aa );
    }
    
    
    /**
     * Cancels the task with interruption allowed; called from the progress dialog's cancel
     * listener and from onDestroy. The item loop checks isCancelled, and the task then returns
     * "Canceled".
     */
    private void handleOnBackButton() {
        if (task != null) {
            task.cancel(true);
        }
    }

	public void onBackPressed() {
		super.onBackPressed();
		ShowVideos.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the values the switch in onOptionsItemSelected matches.
		menu.add(0,0,0,"Refresh").setIcon(R.drawable.ic_menu_refresh);
		menu.add(0,1,1,"Ad Free").setIcon(R.drawable.ic_menu_market);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId())
		{
			//REFRESCAR LISTA
	    	case 0:
	    		// Makes doInBackground fetch, parse and build again even though the static caches
	    		// are filled.
	    		refresh=true;
		    	// A new task is needed because an AsyncTask instance can execute only once.
		    	task = new SelectDataTask();
			    task.execute();
	    		break;
	    	case 1:
	    		Intent intent= new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=com.calviza.wwemagazinepro"));
	            startActivity(intent);
	    		break;
	    	    
	    	
    	}
	
		return true;
	}

	   
	   /**
	    * Background loader: doInBackground returns an empty string on success or a message to
	    * show, and onPostExecute sends the message to a toast or calls setUpListView.
	    */
	   private class SelectDataTask extends  AsyncTask<String, String,String> {
	        
	        /**
	         * Created with the task, shown in onPreExecute, and dismissed in onPostExecute,
	         * onCancelled or the activity's onDestroy.
	         */
	        private ProgressDialog dialog = new ProgressDialog(ShowVideos.this);


			@Override
			protected String doInBackground(String... params) {
				//Check intertet Connection
		        if (!isOnline()) {
		            return "Couldnt load the data,check your connection";
		        }
		        // A failed read earlier leaves its error text cached, and clearing it forces the
		        // fetch below.
		        if (xmlRss.startsWith("Couldnt")) {
		            xmlRss="";
		        }
		        if(xmlRss.length()==0 || refresh)
				{
			        xmlRss=Utils.ReadTextUrl(RSS);
			        if (xmlRss.startsWith("Couldnt")) {
			            return xmlRss;
			        }


			        // replaceAll takes a regex, so "\\n" matches the newlines that ReadTextUrl
			        // appended after each line. The escaped brackets become plain words, so a
			        // description that carried escaped markup keeps it as text, and the later
			        // src=" search still finds the thumbnail.
			        xmlRss=xmlRss.replaceAll("\\n", "");
			        xmlRss=xmlRss.replaceAll("&lt;", "INI ");
			        xmlRss=xmlRss.replaceAll("&gt;", "FIN");
				}
		        // && binds tighter than ||, so parsing runs when there is no document yet and the
		        // text is non-empty, or on any refresh.
		        if(_doc== null && xmlRss.length()>0 || refresh)
		        _doc= Utils.parseXml(xmlRss); //Parse the xml source
		        
		        // _doc is null when parsing failed or when there was no text to parse.
		        if (_doc == null) {
		            return "Error getting info from server, please contact the develop";
		        }
		        // A list that an interrupted load left short is built again, into arrays of this
		        // load's own, so that a load still stopping adds nothing to them.
		        if(myList== null || myList.size()<urls.length | refresh)
				{
			        ArrayList<HashMap<String,Object>> rows = myList = new ArrayList<HashMap<String,Object>>();
	                // Obtener una lista de todos los nodos item
			        NodeList nodeLst = _doc.getElementsByTagName("item");
			        String[] links = urls= new String[nodeLst.getLength()];
			        // The loop stops early on cancellation or a lost connection, and the checks
			        // after it then pick the result. A short list leaves myList.size() below
			        // urls.length, so the next load builds it again.
			        for(int i = 0; i < nodeLst.getLength() && !isCancelled() && isOnline(); i++) {

			                Element e = (Element) nodeLst.item(i);
			                Bitmap b=null;
					        HashMap<String, Object> map1 = new HashMap<String, Object>();
					        String descript=Utils.getValue(e, "title");
					        if (!isOnline()) {
					        	
					            return "Couldnt load the data,check your connection";
					        }
					        
					        // A link that does not start with the site prefix gets that prefix
					        // prepended; for example "/videos/x" becomes the prefix followed by
					        // "/videos/x".
					        links[i] = Utils.getValue(e, "link");
					        if(!links[i].startsWith("http://www.wwe.com"))
					        {
					        	links[i]= "http://www.wwe.com"+links[i];
					        }
					        	
					        String urlThumb=Utils.getValue(e, "description");
					        try
					        {
					        	// Takes the text after the first src=" up to the next quote. For
					        	// example, 'INI img src="/t.jpg"FIN' gives "/t.jpg", which then
					        	// gets the site prefix.
					        	String inicio=urlThumb.substring(urlThumb.indexOf("src=\"")+5);
								int fin=inicio.indexOf("\"");
								urlThumb=inicio.substring(0,fin);
								if(!urlThumb.startsWith("http://www.wwe.com"))
								{
									urlThumb= "http://www.wwe.com"+urlThumb;
								}
					        	

					        }
					        catch(Exception e1)
					        {
					        	e1.printStackTrace();
					        	// One description without a usable thumbnail ends the whole load
					        	// with this message; the item is not skipped.
					        	return "Error loading the feed, please contact the developer";
					        }
					        
					        try{
					        	if (!isOnline()) {
						            return "Couldnt load the data,check your connection";
						        }
					        //Obtener foto
					        Log.v("com.calviza","Imagen:"+i);
					        // getRemoteImage catches its own errors and returns null, so the
					        // fallback icon below is set only for a malformed URL. A null bitmap
					        // leaves the image column unset.
					        b=Utils.getRemoteImage(new URL(urlThumb));
					        
					    } catch (MalformedURLException e1) 
					    {
					    	map1.put(IMG_COL, R.drawable.ic_launcher);
					    	e1.printStackTrace();
					    }
					    catch(Exception e1)
					    {
					    	if (!isOnline()) {
					            return "Couldnt load the data,check your connection";
					        }
					    	map1.put(IMG_COL, R.drawable.ic_launcher);
					    	
					    }

					    //Formatear la fecha
					    String fechaHora=Utils.getValue(e, "pubDate");
					    
					  //Configura el formato de fecha
					    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					    
					    //Intenta transformarla al formato desado
					    try
					    {
					        // Parse the date.
					        Date lastUpdateDate = parser.parse(fechaHora);
					        
					        // Date.toString has the form day, month, day of month, hh:mm:ss, zone,
					        // year. When the zone contains GMT, cutting four characters before it
					        // drops ":ss " and leaves the text up to hh:mm; the other branch keeps
					        // the text up to two digits after the first colon, which also ends at
					        // hh:mm.
					        fechaHora= lastUpdateDate.toString();
					        if(fechaHora.indexOf("GMT")!=-1)
						        fechaHora=fechaHora.substring(0,fechaHora.indexOf("GMT")-4);
					        else
					        	fechaHora=fechaHora.substring(0,fechaHora.indexOf(':')+3);
	
					    }  catch (ParseException e1) {
					    	// A pubDate that does not match the pattern leaves the date column
					    	// empty.
					    	fechaHora="";
							e1.printStackTrace();
						}
					    catch(Exception ex)
							{
							fechaHora="";
							}
							
							//Asocia los parametros en el mapa.
					    map1.put(DESCRIPCION_COL, descript);
					    // The image column ends up holding the downloaded Bitmap, the fallback
					    // resource id, or nothing when the download returned null.
					    if(b!=null)
					    	map1.put(IMG_COL, b);
					    map1.put(FECHA_COL, fechaHora);
					    rows.add(map1);
		            }


		            // Cancellation is checked before the connection, and only a full,
		            // uninterrupted loop returns the empty string that binds the list.
		            if(isCancelled())
		            	return "Canceled";
		            else if(!isOnline())
		            	return "Couldnt load the data,check your connection";
		            else
		            {
		            	return "";
		            }
				}
				// The caches were already complete, so success is returned and the existing rows
				// are bound again.
				return "";
			}
	        
	        @Override
	        protected void onCancelled() {
	            // After cancel, this runs on the UI thread instead of onPostExecute; the dialog is
	            // set to null, which onDestroy checks before dismissing it.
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
	        	if(result.length()>0)
	        	{
	        		// The message goes through publishProgress to the toast in onProgressUpdate.
	        		publishProgress(result);
	        	}
	        	else
	        	{
	        		setUpListView();
	        	}
	        }
	        
	        @Override
	        protected void onPreExecute() {
	            dialog.setMessage("Retrieving data...");
	            // Back or a touch outside cancels the dialog, and its listener then cancels the
	            // task.
	            dialog.setCancelable(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                
	                public void onCancel(DialogInterface arg0) {
	                    handleOnBackButton();
	                }
	            });
	            dialog.show();
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	            if(values[0].length()>0)
	                Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
	        }
	    }
	   


	   
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running stops, and its dialog closes, with this activity.
		handleOnBackButton();
		// task.dialog is null once onCancelled has run.
		if (task != null && task.dialog != null) task.dialog.dismiss();
		try
        {
			// Detaches background drawable callbacks and empties every view group under the root;
			// any failure, such as a missing root view, is ignored.
			unbindDrawables(findViewById(R.id.mainRootView));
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
