/*
 * Downloads the gallery page named by the "link" extra, cuts out either its thumbnail block or its
 * stage block, pulls out at most 18 image addresses and fetches each bitmap on a background task.
 * getImagesTask fills the static links and imageIDS, then on success calls SetupViews, which binds
 * ImageAdapter, a large preview and the click handlers. Tapping the preview runs SaveSDCard, which
 * saves the selected bitmap and opens the single-image screen. Refresh reruns the download, and
 * Web View passes the same link to another activity.
 */
package com.calviza.wwemagazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowGallery extends ActivityPrincipal {
	/**
	 * Holds the most recent download task. Refresh replaces it, and handleOnBackButton cancels
	 * whichever task it holds.
	 */
	private getImagesTask task;
	private static String _urlImages = "";
	/**
	 * Holds the downloaded page text, which the download task cuts down in place while it finds
	 * the gallery block.
	 */
	private static String _html = "";
	private static ArrayList<String> links;
	/**
	 * Holds one bitmap per extracted link. The adapter, the preview, the item clicks and
	 * SaveSDCard all read it by the same index.
	 */
	private static Bitmap[] imageIDS;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);

		// The page itself gives the gallery name, the download source and the Web View target.
		_urlImages = getIntent().getStringExtra("link");

		task = new getImagesTask();
		task.execute();
	}

	private void getImagesLink(String url) {
		_html = Utils.ReadTextUrl(url);
	}

	/**
	 * cancel(true) interrupts the worker thread. The download loop also checks isCancelled between
	 * images, so it stops at the next one.
	 */
	private void handleOnBackButton() {
		if (task != null) {

			task.cancel(true);

		}
	}

	public void SetupViews() {

		Gallery gal = (Gallery) findViewById(R.id.gallery);
		// getCount reads imageIDS.length here, so the gallery needs imageIDS filled before this
		// call.
		gal.setAdapter(new ImageAdapter(this));

		ImageView img = (ImageView) findViewById(R.id.image);

		// selected indexes imageIDS, which getImagesTask fills before calling this. A page without
		// pictures leaves it empty, and no picture is shown.
		if (selected < imageIDS.length)
			img.setImageBitmap(imageIDS[selected]);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save the Image SD Card

				new SaveSDCard().execute();

			}
		});

		gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ImageView image = (ImageView) findViewById(R.id.image);
				image.setImageBitmap(imageIDS[position]);
				// Storing the clicked index keeps the preview and a later SaveSDCard on the same
				// bitmap.
				selected = position;

			}

		});
	} // Fin Setup views

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts as online when an active network exists and is connected or connecting.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 1, 1, "Web View").setIcon(R.drawable.ic_menu_web);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// Opens the Web View screen by its action string, with the same page link under
				// the "link" key.
				Intent i = new Intent("com.calviza.WebView");
				i.putExtra("link", _urlImages);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;
			case 0:
				// A fresh task is built each time, because an AsyncTask can only be executed once.
				task = new getImagesTask();
				task.execute();
				break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A download still running stops, and its dialog closes, with this activity.
		handleOnBackButton();
		if (task != null && task.dialog != null) task.dialog.dismiss();
		try {
			unbindDrawables(findViewById(R.id.RootView));
			imageIDS = null;
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Walks the view tree depth-first, detaching each background's callback before it removes a
	 * group's children.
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

	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int itemBackground;

		public ImageAdapter(Context c) {
			context = c;
			// ---setting the style---
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			// ---get the background resource---
			itemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		@Override
		public int getCount() {
			return imageIDS.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// ---Use the ImageView widget---
			ImageView imagevi = new ImageView(context);

			Bitmap bitmap;
			try {
				if (imageIDS[position] != null)
					bitmap = Bitmap.createScaledBitmap(imageIDS[position], 100, 100, true);
				else
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photonoavailable);
			} catch (Exception ca) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photonoavailable);
			}

			imagevi.setImageBitmap(bitmap);

			// ---initiate a ImageView Layout---
			imagevi.setScaleType(ImageView.ScaleType.FIT_XY);
			imagevi.setLayoutParams(new Gallery.LayoutParams(150, 120));
			imagevi.setBackgroundResource(itemBackground);
			return imagevi;
		}
	}

	private class SaveSDCard extends AsyncTask<String, String, String> {
		private ProgressDialog dialog = new ProgressDialog(ShowGallery.this);

		@Override
		protected String doInBackground(String... params) {
			// SalvaSD returning 1 means the save worked and imagePath is set. Any other value
			// gives "", which onProgressUpdate treats as an error, as does a gallery without pictures.
			if (selected < imageIDS.length)
				setImageWeekBitmap(imageIDS[selected]);
			int i = SalvaSD(false, true);

			return (i == 1) ? imagePath : "";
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
			// Sends the result to onProgressUpdate, which shows a toast on "" or opens the image
			// on a path.
			this.publishProgress(result);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			this.dialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (values[0].length() == 0) {
				values[0] = "There was an error saving to SD Card";
				Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
			} else {
				// ShowSingleImage reads these three extras under the same keys.
				Intent i = new Intent("com.calviza.showsingleimage");
				// Pass the Image Full path and file names
				i.putExtra("imagen", values[0]);
				i.putExtra("nombre", name);
				i.putExtra("selected", selected);

				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
	} // Fin Save SD Card ASYNC TASK

	private class getImagesTask extends AsyncTask<String, String, String> {
		private ProgressDialog dialog = new ProgressDialog(ShowGallery.this);

		@Override
		protected String doInBackground(String... params) {

			String[] _name = _urlImages.split("/");
			// Takes the last path segment as the name, e.g. "a/b/raw-week" gives "raw-week". split
			// drops trailing empty strings, so "a/b/" gives "b".
			name = _name[_name.length - 1];
			getImagesLink(_urlImages);
			boolean stage = false;

			// A page text that starts with "Couldnt" is returned as it stands and shown as the
			// error toast.
			if (!_html.startsWith("Couldnt")) {
				try {

					// If neither marker is found, indexOf returns -1 and substring throws, so the
					// catch returns the message below. The thumbs block ends at its first `<a
					// href="#"` and the stage block at the carousel marker.
					int inicio = _html.indexOf("div class=\"thumbs\"");

					if (inicio < 0) {
						stage = true;
						inicio = _html.indexOf("div class=\"stage\"");
						_html = _html.substring(inicio);
						int fin = _html.indexOf("wwe-carousel-slider", 0);
						_html = _html.substring(0, fin);

					} else {
						_html = _html.substring(inicio);
						int fin = _html.indexOf("<a href=\"#\"", 0);
						_html = _html.substring(0, fin);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					return "Can't open the Gallery, click Menu button to Open the  WebView version";
				} // CATCH
				Pattern linkPattern;

				// In the thumbs layout, each match is an anchor tag plus the text up to the next
				// quote. The stage layout matches whole img tags instead.
				linkPattern = Pattern.compile("(<a[^>]+>.+?\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

				if (stage)
					linkPattern = Pattern.compile("<img(\\s+.*?)(?:src\\s*=\\s*(?:'|\")(.*?)(?:'|\"))(.*?)/>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

				Matcher pageMatcher = linkPattern.matcher(_html);

				links = new ArrayList<String>();
				int contador = 0;

				// contador also counts matches whose parsing fails. It runs from 0 to 17, so at
				// most 18 matches are examined.
				while (pageMatcher.find() && contador <= 17) {
					try {
						// the complete Link
						String x = pageMatcher.group();
						if (stage) {
							// A realsrc attribute wins over src. The fallback assumes the tag
							// starts exactly with `<img src="`. Either value ends at its closing quote.
							if (x.indexOf("realsrc=\"") > 0)
								x = x.substring(x.indexOf("realsrc=\"") + "realsrc=\"".length());
							else
								x = x.substring("<img src=\"".length());

							x = x.substring(0, x.indexOf("\""));
						} else
							x = x.substring("<a href=\"".length(), x.indexOf("\"", "<a href=\"".length()));

						// Extracted paths are treated as relative to the site, so the host is
						// prefixed to each one.
						links.add("http://www.wwe.com" + x);

					} catch (Exception ex) {
					}
					contador++;
				}

				String[] imagenes = new String[links.size()];
				links.toArray(imagenes);

				// One slot per link. An early return leaves later slots null, and getView covers
				// those. The loop fills its own reference, which onDestroy's clearing leaves intact.
				Bitmap[] bitmaps = imageIDS = new Bitmap[links.size()];

				Log.v("WWE", "Getting Images");
				// Connectivity is checked before every image, so a dropped network ends the loop
				// with a message and leaves the remaining slots null.
				for (int i = 0; i < bitmaps.length && !isCancelled(); i++) {

					try {
						if (!isOnline())
							return "No Internet Connection";

						if (isCancelled())
							return "Canceled";

						Bitmap b = Utils.getRemoteImage(new URL(imagenes[i]));

						if (b != null) {
							Log.v("com.calviza", "imagen: " + i);

							bitmaps[i] = b;
						} else {
							if (!isOnline())
								return "No Internet Connection";

							Log.v("com.calviza", "nulo: " + i);
							// A null download while the network is still up gets the launcher
							// icon, so the slot is never left empty.
							bitmaps[i] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						}
					} catch (Exception g) {
						bitmaps[i] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
						g.printStackTrace();
					}

				} // FOR images
			} else {
				return _html;
			}

			// An empty string signals success, and onProgressUpdate then builds the views.
			return (isCancelled()) ? "Canceled" : "";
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
			this.publishProgress(result);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Retrieving data...");
			// Cancelling the dialog, e.g. with the back key, cancels the task through the listener
			// below.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					handleOnBackButton();

				}
			});
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// A non-empty value is one of the messages from doInBackground.
			if (values[0].length() > 0) {
				Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
			} else {
				SetupViews();
			}
		}
	} // ASYNC TASK
}
