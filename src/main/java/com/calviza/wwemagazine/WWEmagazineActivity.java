package com.calviza.wwemagazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Lists the photo feed items with thumbnail, title and date; tapping a row opens the
 * "com.calviza.ShowGallery" action with that item's link.
 */
public class WWEmagazineActivity extends ActivityPrincipal {
	
	protected static String RSS = "http://www.wwe.com/feeds/rss/photos";
	/**
	 * Static cache shared by every instance: the feed is fetched again only while this is empty,
	 * holds an earlier "Couldnt..." message, or refresh is set.
	 */
	public static String xmlRss = "";
	public static Document _doc = null;
	private static String[] urls;
	private static ArrayList<HashMap<String, Object>> myList = null;
	private static final String IMG_COL		= "icono";
	private static final String DESCRIPCION_COL = "descrip";
	private static final String FECHA_COL = "fechahora";
	
	private SelectDataTask task;
	public boolean refresh = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
      //leemos los datos del feed
		task = new SelectDataTask();
		task.execute();
		
		//creamos el elemento a escuchar para cuando se detecte un click
		ListView mainListView = (ListView)findViewById(R.id.mainListView);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent i = new Intent("com.calviza.ShowGallery");
				// Rows are added in item order and the loop only stops early, never skips, so row
				// position always matches the index in urls.
				i.putExtra("link",urls[position]);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
    }
    
    /**
     * Later loads use the new feed only once the cached text is empty or refresh is set.
     */
    protected void setFeed(String _feed ){
    	RSS = _feed;
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running stops, and its dialog closes, with this activity.
		handleOnBackButton();
		if (task != null && task.dialog != null) task.dialog.dismiss();
		try{
			// Drops background callbacks and child views so drawables stop holding the view tree;
			// any failure here is ignored.
			unbindDrawables(findViewById(R.id.mainRootView));
		}catch(Exception ex){};
		System.gc();
	}
	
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
	
  //Evento para el boton de ir hacia atras al listado
	private void handleOnBackButton() {
	    // The background loop checks isCancelled each item, so loading stops at the next row.
	    if (task != null) task.cancel(true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
    
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
     }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	menu.add(0,0,0,"Refresh").setIcon(R.drawable.ic_menu_refresh);
    	menu.add(0,1,1,"Ad Free").setIcon(R.drawable.ic_menu_market);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    		case 0:
    			// Nothing shown sets this back to false, so every later load in this instance
    			// fetches, parses and rebuilds again.
    			refresh = true;
    			//volvemos a leer los datos del feed
    			task = new SelectDataTask();
    			task.execute();
    		break; 			
    		case 1:
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse("market://details?id=com.calviza.wwemagazinepro"));
    			startActivity(intent);
    		break;
    	}
    	return true;
    }
   
    public void setUpListView() {
    		//ListView
    		ListView mainListView = (ListView) findViewById(R.id.mainListView);
    		SimpleAdapter aa = new SimpleAdapter(
    			WWEmagazineActivity.this,
    			myList,
    			R.layout.menu_fotos,
    			new String[] {IMG_COL,DESCRIPCION_COL,FECHA_COL},
    			new int[]   { R.id.img_user , R.id.txt_description , R.id.FechaHora});
    		aa.setViewBinder(new MyViewBinder());
    		mainListView.setAdapter(aa);
    	 
     }
     
     //Proceso para recuperar las imagenes
     private class SelectDataTask extends AsyncTask<String,String,String> {
     	
     	private ProgressDialog dialog = new ProgressDialog(WWEmagazineActivity.this);
     	
     	@Override
     	protected String doInBackground(String... params) {
     		if(!isOnline()) return "Couldnt load the data,check your connection";
     		// Text starting "Couldnt" is treated as a failed fetch, not feed data.
     		if (xmlRss.startsWith("Couldnt"))
 				xmlRss = "";
 			
 			if(xmlRss.length() == 0 || refresh == true){
     			xmlRss = Utils.ReadTextUrl(RSS);
     		
     			//comprobar q no es una excepcion
     			if(xmlRss.startsWith("Couldnt"))
     				return xmlRss;
     			
     			// Escaped tags become plain markers so the parsed description keeps its img markup
     			// as text, e.g. "&lt;img src=" becomes "INI img src=".
     			xmlRss = xmlRss.replaceAll("\\n", "");
     			xmlRss = xmlRss.replaceAll("&lt;", "INI ");
     			xmlRss = xmlRss.replaceAll("&gt;", "FIN");
     		}
     		
     		//para pasar el string a xml
     		if((_doc == null && xmlRss.length() > 0) || refresh == true)
     			_doc = Utils.parseXml(xmlRss);
     		
     		if (_doc == null) return "Error getting info from server, please contact the develop";
     		
     		//Obtenemos las imagenes del feed
     		// A list that an interrupted load left short is built again, into arrays of this load's
     		// own, so that a load still stopping adds nothing to them.
     		if(myList == null || myList.size() < urls.length | refresh == true){
     			ArrayList<HashMap<String, Object>> rows = myList = new ArrayList<HashMap<String, Object>>();
     			NodeList nodeLst = _doc.getElementsByTagName("item");
     			String[] links = urls = new String[nodeLst.getLength()];
     			// Stops on cancel, lost connection or an unreadable item; the next load builds a
     			// list left short again.
     			for (int i = 0; i < nodeLst.getLength() && !isCancelled() && isOnline();i+= 1) {
     				Element e = (Element) nodeLst.item(i);
     				Bitmap b = null;
     				HashMap<String, Object> map1 = new HashMap<String, Object>();
     				
     				String descript = Utils.getValue(e, "title");
     				
     				if (!isOnline()) return "Couldnt load the data,check your connection";
     				
     				links[i] = Utils.getValue(e, "link");
     				
     				String urlThumb = Utils.getValue(e, "description");
         			
     			    try{
     			        if(urlThumb.length() > 0){
     			      	    String inicio = urlThumb.substring(urlThumb.indexOf("src=\"") + 5);
     			            int fin = inicio.indexOf("\"");
     			            urlThumb = inicio.substring(0,fin);
     			            if(!urlThumb.startsWith("http://www.wwe.com"))
     			            	urlThumb = "http://www.wwe.com"+ urlThumb;
     			        }
     			    	
     			    }catch(Exception ex){
     			    	ex.printStackTrace();
     			    	//datos de fuera de contenido
     			    	break;
     			    }
     			    
     			    try{
     			    	if (!isOnline()) return "Couldnt load the data,check your connection";
     			    	
     			    	Log.v("com.calviza", "Imagen:"+i);
     			    	if(urlThumb.length() > 0) b = Utils.getRemoteImage(new URL(urlThumb));
     			    	
     			    } catch (MalformedURLException e1) {
     			       map1.put(IMG_COL, R.drawable.photonoavailable);
     			       e1.printStackTrace();
     			    }catch (Exception e1) { 
     			    	if (!isOnline()) return "Couldnt load the data,check your connection";
     			    	map1.put(IMG_COL, R.drawable.photonoavailable);
     			    }
     			    //Cogemos la fecha y la formateamos de forma mas amigable para el lector
     			    String fechaHora = Utils.getValue(e, "pubDate");
     			    // On success, Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy"; cutting 4
     			    // characters before the zone name drops ":ss " and keeps up to the minutes, as
     			    // cutting 3 after the hours' colon does in any zone. An unparseable date stays as
     			    // sent; any other failure leaves it empty.
     			    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
     			    try {
     			   	Date lastUpdateDate = parser.parse(fechaHora);
     			   	fechaHora = lastUpdateDate.toString();
     			   	if(fechaHora.indexOf("GMT") != -1)
     			   		fechaHora = fechaHora.substring(0,fechaHora.indexOf("GMT") - 4);	
     			   	else
     			   		fechaHora = fechaHora.substring(0,fechaHora.indexOf(':') + 3);	
     			    } catch (ParseException e1) {
     			   	e1.printStackTrace();
     			    }catch (Exception e1) { 
     			    	fechaHora = "";
     			    }
     			    
					map1.put(DESCRIPCION_COL	, descript);
     			    if (b != null)
     			    	map1.put(IMG_COL 	, b);
     			    else if (urlThumb.length() == 0)
     			    	map1.put(IMG_COL 	, R.drawable.ic_launcher);
     			    	
     			    map1.put(FECHA_COL, fechaHora);
     			    rows.add(map1);
     			}
     			if (isCancelled()) return "Canceled";
     			if (!isOnline()) return "Couldnt load the data,check your connection";
     		}
     		// An empty result means success; any other text is a message for the user.
     		return "";
     	}

     	@Override
     	protected void onCancelled() {
     		if (dialog.isShowing()) dialog.dismiss();
     		dialog = null;
     		super.onCancelled();
     	}
     	
     	@Override
     	protected void onPostExecute(String result) {
     		if (dialog.isShowing()) dialog.dismiss();
     		if (result.length() > 0) {
     			// Routed through onProgressUpdate so the message shows as a toast on the UI
     			// thread.
     			publishProgress(result);
     		}else 
     			setUpListView();
     	}
     	
     	@Override
     	protected void onPreExecute() {
     		dialog.setMessage("Retrieving data...");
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
     		if (values[0].length() > 0) {
     			Toast.makeText(getApplicationContext(),	values[0], Toast.LENGTH_LONG).show();
     		}
     	}
     }
     
 	@Override
 	protected void onPause() {
 		new SelectDataTask().cancel(true);
 		super.onPause();
 	}
}
