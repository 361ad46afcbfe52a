/*
 * Static helpers that resolve a picked Uri to a file path and turn one image file into another,
 * scaled by its longer side, squared or cut from the centre, each written as a JPEG through
 * saveBitmap, plus a size-aware decode and a delete.
 */
package com.renrorex.trainzcontent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	
	/**
	 * A file Uri already holds its path; any other Uri is asked for the MediaStore DATA column,
	 * giving null when there is no cursor or no row.
	 */
	public static String convertUriToFilePath(final Context _context, final Uri _uri) {
		if ("file".equals(_uri.getScheme())) {
			return _uri.getPath();
		}
		Cursor _cursor = _context.getContentResolver().query(_uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		if (_cursor == null) {
			return null;
		}
		try {
			return _cursor.moveToFirst() ? _cursor.getString(0) : null;
		}
		finally {
			_cursor.close();
		}
	}
	
	public static String getPackageDataDir(final Context _context) {
		return _context.getExternalFilesDir(null).getAbsolutePath();
	}
	
	public static void resizeBitmapFileRetainRatio(final String _fromPath, final String _destPath, final int _max) {
		Bitmap _bitmap = BitmapFactory.decodeFile(_fromPath);
		// An 800x600 source with _max 500 gives scale 0.625 and 500x375; Math.max(1, …) keeps a
		// thin side, as in 1000x1 with _max 100, from rounding to 0.
		float _scale = (float) _max / Math.max(_bitmap.getWidth(), _bitmap.getHeight());
		int _width = Math.max(1, Math.round(_bitmap.getWidth() * _scale));
		int _height = Math.max(1, Math.round(_bitmap.getHeight() * _scale));
		saveBitmap(Bitmap.createScaledBitmap(_bitmap, _width, _height, true), _destPath);
	}
	
	public static void resizeBitmapFileToSquare(final String _fromPath, final String _destPath, final int _max) {
		// Both sides become _max, so a source that is not square is stretched.
		saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(_fromPath), _max, _max, true), _destPath);
	}
	
	public static void cropBitmapFileFromCenter(final String _fromPath, final String _destPath, final int _width, final int _height) {
		Bitmap _bitmap = BitmapFactory.decodeFile(_fromPath);
		int _w = Math.min(_width, _bitmap.getWidth());
		int _h = Math.min(_height, _bitmap.getHeight());
		// An 800x600 source cut to 500x500 starts at (150, 50); a request larger than the image is
		// clamped to it and starts at (0, 0).
		saveBitmap(Bitmap.createBitmap(_bitmap, (_bitmap.getWidth() - _w) / 2, (_bitmap.getHeight() - _h) / 2, _w, _h), _destPath);
	}
	
	public static Bitmap decodeSampleBitmapFromPath(final String _path, final int _reqWidth, final int _reqHeight) {
		BitmapFactory.Options _options = new BitmapFactory.Options();
		_options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_path, _options);
		int _sampleSize = 1;
		// For 2000x1500 and a request of 500x500 the size doubles to 2 and stops there, since 4
		// would leave 375 rows; 800x600 stays at 1.
		while (_options.outWidth / (_sampleSize * 2) >= _reqWidth && _options.outHeight / (_sampleSize * 2) >= _reqHeight) {
			_sampleSize *= 2;
		}
		_options.inJustDecodeBounds = false;
		_options.inSampleSize = _sampleSize;
		return BitmapFactory.decodeFile(_path, _options);
	}
	
	public static void deleteFile(final String _path) {
		new File(_path).delete();
	}
	
	private static void saveBitmap(final Bitmap _bitmap, final String _destPath) {
		File _file = new File(_destPath);
		_file.getParentFile().mkdirs();
		try (FileOutputStream _out = new FileOutputStream(_file)) {
			_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, _out);
		}
		catch (IOException _e) {
			// The error is rethrown unchecked, so callers declare nothing; the folders on the path
			// were made just before.
			throw new RuntimeException(_e);
		}
	}
}
