/*
 * Shows Bitmap row values in ImageViews, which SimpleAdapter's default binding doesn't handle.
 */
package com.calviza.wwemagazine;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Binds the downloaded thumbnail of a feed row; SimpleAdapter binds the drawable ids and the text.
 */
public class MyViewBinder implements SimpleAdapter.ViewBinder {

	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView && data instanceof Bitmap) {
			((ImageView) view).setImageBitmap((Bitmap) data);
			return true;
		}
		// False leaves any other view and value to SimpleAdapter's own binding.
		return false;
	}
}
