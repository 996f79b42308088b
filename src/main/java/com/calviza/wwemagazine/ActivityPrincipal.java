/*
 * Base activity that holds a bitmap plus a naming state (name, selected) and writes that bitmap as
 * a PNG file to external storage. Callers set the bitmap with setImageWeekBitmap and the index
 * with setSelected, then call SalvaSD. SalvaSD picks the folder and file name from its two flags,
 * writes the file, clears the bitmap and records the full path. getFileName returns that path
 * afterwards, or an empty string when storage was missing or the save failed.
 */
package com.calviza.wwemagazine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityPrincipal extends Activity {
	protected final static String DIRECTORY_OUTPUT = "WWE_Magazine";
	protected final static String DIRECTORY_OUTPUT_SHARE = "WWE_Magazine/Shares";
	protected final static String FILENAME = "WweMgagazine";
	protected final static String FILENAME_SHARE = "wwe_share";
	protected final static String FILENAME_SINGLE_IMAGE = "temp";
	protected final static String LINK = "link";
	protected final static String ICON_NAME="icon";
	protected final static String LINKVIDEO = "linkvideo";

	/**
	 * Cleared to null after every successful save, so a new bitmap must be set before the next
	 * save that actually writes a file.
	 */
	protected Bitmap _bit;
	/**
	 * Full path of the last saved file; reset to "" when storage is unmounted or the save throws.
	 */
	protected String imagePath = "";
	/**
	 * Together with name this forms the file name, e.g. name "poster" and selected 3 give
	 * "poster3.png".
	 */
	protected int  selected = 0;
	protected String name ="";
 
    public ActivityPrincipal() {
    }
    
    protected String getFileName() {
    	return imagePath;
    }
    
    protected void setSelected(int _sel) {
    	selected = _sel;
    }
    
	protected void setImageWeekBitmap(Bitmap _bitmap) { 
		_bit = _bitmap;
	}
	
	   // Saves the current bitmap to external storage: 0 = storage not mounted, 1 = saved, 2 = error
	   protected int SalvaSD(boolean share, boolean imageofWeek)
	    {
		   int result;
	    	boolean _mExternalStorageAvailable=false;
	    	String state  = Environment.getExternalStorageState();
	    	
	 
			if (state.equals(Environment.MEDIA_MOUNTED)) 	_mExternalStorageAvailable = true;
			if (!_mExternalStorageAvailable) {
				imagePath = "";
				result = 0;
			}
	 
			else {
	 
				try  {
	 
					String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

					String path;

					if (!share) { 
						path =ActivityPrincipal.DIRECTORY_OUTPUT;
					}
					else	{
						path = ActivityPrincipal.DIRECTORY_OUTPUT_SHARE;
					}
					 
					File f = new File(extStorageDirectory + "/" + path);
					// Creates both folder levels for the share path; the result is unchecked, so a
					// failure only shows when the stream opens.
					if (!f.exists())	f.mkdirs();

					String _filePath="";
					
					// Share wins over imageofWeek, e.g. "thumb_poster3.png". The image of the week
					// always reuses the fixed name "temporal.png".
					if (share) {
						_filePath = _filePath + "thumb_" + name + selected + ".png";	
					}
					else {
						if (imageofWeek) {
							_filePath = _filePath + "temporal" + ".png";	
						}
						else {
							_filePath = _filePath + name + selected + ".png";	
						}

					}
					
					String _fileName  = extStorageDirectory + "/" + path + "/" + _filePath;
					 
					
					// Both shares and the image of the week get a .nomedia marker in their folder,
					// and any old file is deleted so it is rewritten each time.
					if (share | imageofWeek) {
						File fil = new File(extStorageDirectory + "/" + path + "/.nomedia");
						if (!fil.exists()) fil.createNewFile();	
						File _del = new File(_fileName);
						if (_del.exists()) 
						{
							_del.delete();
						}
					}
					
					// For ordinary saves an existing file is kept and still reported as saved, so
					// each name and index pair is written only once.
					File exist = new File(_fileName);
					if (!exist.exists()) {
						FileOutputStream outStream = new FileOutputStream(_fileName);
						try {
							_bit.compress(Bitmap.CompressFormat.PNG, 90, outStream);										
							outStream.flush();
						} catch (Exception e) {
							// A failed write leaves no file that a later save would take as saved.
							outStream.close();
							exist.delete();
							throw e;
						}
						outStream.close();						
					}
					
					_bit = null;
					imagePath = _fileName;
					result = 1;
	 
				} 
				catch (Exception e) {
					e.printStackTrace();
					imagePath = ""; 
					result = 2;
				}
	 
			}
    		return result;
	    	
	    }
}
