/*
 * Static Android helpers that resolve content and file URIs to paths, and decode images at a
 * reduced sample size. They also look up audio titles and sizes in MediaStore. A content URI is
 * queried through the content resolver and the first row is read. Any other scheme falls back to a
 * lookup by file name in the internal audio store. Missing rows or a null cursor yield null, or 0
 * for sizes.
 */
package com.landeza.liveSnow;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/** Contain a list of usefull function for android **/
public class Utils {

	private static final String TAG = "com.landeza.liveSnow.Utils";
	
	
	//******************************************************************************************************
	// Images things
	//******************************************************************************************************
	
	// Decode an image Uri to a Bitmap, scaling the image down by a factor of 2
	// as necessary to fit within maxDim.
	public static Bitmap imageUriToBitmap(Context c, String uri, int maxDim) {
		// The uri needs a content or file scheme (see uriToFilePath); any other gives null.
		return imageFilePathToBitmap(c, uriToFilePath(c, uri), maxDim);
	}

	public static Bitmap imageFilePathToBitmap(Context c, String path, int maxDim) {
		Bitmap bmp = null;
		// A null path, such as from a URI with an unsupported scheme, returns null without opening
		// anything.
		if (path == null) return bmp;

    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// The first pass reads only the dimensions, so the sample size can be chosen before any
    	// pixels are decoded.
    	opts.inJustDecodeBounds = true;
    	try {
             FileInputStream in = new FileInputStream(path);
             BitmapFactory.decodeStream(in, null, opts);
             in.close();
    		int w = opts.outWidth;
    		int h = opts.outHeight;
    		int s = 1;
    		while (true) {
    			// Halving stops once either half would drop below maxDim. Example: 4000x3000 with
    			// maxDim 1000 halves once to 2000x1500 (s = 2), then stops because 750 < 1000.
    			if ((w / 2 < maxDim) || (h / 2 < maxDim)) break;
    			w /= 2;
    			h /= 2;
    			s *= 2;
    		}
    		opts.inJustDecodeBounds = false;
    		// inSampleSize is a power of two here, so the decoder divides each side by s.
    		opts.inSampleSize = s;
    		in = new FileInputStream(path);
    		bmp = BitmapFactory.decodeStream(in, null, opts);
    		in.close();
    	} catch (IOException e) {
    		Log.w(TAG, e.getMessage());
    		return bmp;
    	}
    	return bmp;
	}

	// Uri to File Path...
	public static String uriToFilePath(Context context, String contentUri) {
		String result = null;
		String scheme = Uri.parse(contentUri).getScheme();
	    // The scheme must not be null, or equals throws. Only the first row's data column is
	    // returned.
	    if (scheme.equals("content")) {
	        String[] proj = new String[] { MediaStore.Video.Media.DATA };
	        Cursor cursor = context.getContentResolver().query(Uri.parse(contentUri), proj, null, null, null);
	        if (cursor != null) {
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            if (cursor.moveToFirst()) {
	                result = cursor.getString(column_index);
	            }
	            cursor.close();
	        }

	    }
	    // A file URI needs no lookup; its path part is the file path.
	    if (scheme.equals("file")) {
	    	result = Uri.parse(contentUri).getPath();
	    }
	    return result;

	}
	
	//******************************************************************************************************
	// Sounds things
	//******************************************************************************************************
	
	// Get sound URI title
	public static String uriTitle(Context context, String contentUri) {

		String result = null;
    	String[] proj = new String[] { MediaStore.Audio.Media.TITLE };
    	Uri uri = Uri.parse(contentUri);

    	// Anything but a content URI is resolved by file name, through fileUriTitle.
    	if (!uri.getScheme().equals("content")) {
    		result = fileUriTitle(context, contentUri);            
    	} else {
    		Cursor cursor = context.getContentResolver().query(uri, proj, null, null,null); 
    		if (cursor != null) {
    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
    			if (cursor.moveToFirst()) {
    				result = cursor.getString(column_index);
    			} 
    			cursor.close();
    		}
    	}
		return result;
	} // uriTitle(Uri)
	
	// Some file URI don't have TITLE column...
	private static String fileUriTitle(Context context, String contentUri) {

		String result = null;
    	String[] proj = new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE };
    	Uri uri = Uri.parse(contentUri);
    	String path = uri.getPath();
    	
    	path = Uri.parse(path).getLastPathSegment();
    	
		// The file name is matched against DISPLAY_NAME in the internal audio store. The title of
		// the first match wins, so duplicate names resolve to whichever row comes first.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				proj, MediaStore.Audio.Media.DISPLAY_NAME + "=?", 
				new String[] { path }, null);
		if (cursor != null) {
			int tColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			if (cursor.moveToFirst()) {
				result = cursor.getString(tColumn);
			}
			cursor.close();
		}
		return result;
	} // fileUriTitle(Uri)
	
    public static long uriFileSize(Context context, String contentUri) {

		long result = 0;
    	Uri uri = Uri.parse(contentUri);

    	// Same split as uriTitle: a content URI is queried directly, and any other scheme is
    	// matched by file name.
    	if (!uri.getScheme().equals("content")) {
    		result = fileUriFileSize(context, contentUri);
    	} else {
    		String[] proj = new String[] { MediaStore.Audio.Media.SIZE };
    		Cursor cursor = context.getContentResolver().query(uri, proj, null, null,null);
    		if (cursor != null) {
    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
    			if (cursor.moveToFirst()) {
    				result = cursor.getLong(column_index);
    			} 
    			cursor.close();
    		}
    	}
		return result;
	} // uriFileSize(Uri)
	
    // Some file URI don't have SIZE column...
	private static long fileUriFileSize(Context context, String contentUri) {

		long result = 0;
    	String[] proj = new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE };
    	Uri uri = Uri.parse(contentUri);
    	String path = uri.getPath();
    	
    	path = Uri.parse(path).getLastPathSegment();
    	
		// Returns the SIZE of the first internal audio row whose display name equals the file
		// name, or 0 when there is none.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,					
				proj, MediaStore.Audio.Media.DISPLAY_NAME + "=?", 
				new String[] { path }, null);

		if (cursor != null) {
			int sColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
			if (cursor.moveToFirst()) {
				result = cursor.getLong(sColumn);
			}
			cursor.close();
		}
		return result;
	} // fileUriFileSize(Uri)
}
