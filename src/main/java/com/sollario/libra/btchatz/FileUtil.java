package com.sollario.libra.btchatz;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtil {
	
	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static void makeDir(String _path) {
		new File(_path).mkdirs();
	}
	
	// A file's content is held as ISO-8859-1, one char for each byte, so that binary files such as
	// pictures come through readFile and writeFile unchanged.
	public static void writeFile(String _path, String _str) {
		try (Writer _writer = new OutputStreamWriter(new FileOutputStream(_path, false), StandardCharsets.ISO_8859_1)) {
			_writer.write(_str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String readFile(String _path) {
		StringBuilder _sb = new StringBuilder();
		try (Reader _reader = new InputStreamReader(new FileInputStream(_path), StandardCharsets.ISO_8859_1)) {
			char[] _buff = new char[1024];
			int _length;
			while ((_length = _reader.read(_buff)) > 0) {
				_sb.append(_buff, 0, _length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _sb.toString();
	}
	
	public static String convertUriToFilePath(Context _context, Uri _uri) {
		if ("file".equalsIgnoreCase(_uri.getScheme())) {
			return _uri.getPath();
		}
		// A content: Uri from the media store names its file in the DATA column.
		try (Cursor _cursor = _context.getContentResolver().query(_uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (_cursor != null && _cursor.moveToFirst()) {
				return _cursor.getString(_cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		}
		return null;
	}
	
	public static Bitmap decodeSampleBitmapFromPath(String _path, int _reqWidth, int _reqHeight) {
		BitmapFactory.Options _options = new BitmapFactory.Options();
		_options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_path, _options);
		// The largest power of two that keeps both sides at least as large as asked.
		int _sampleSize = 1;
		while (_options.outWidth / (_sampleSize * 2) >= _reqWidth && _options.outHeight / (_sampleSize * 2) >= _reqHeight) {
			_sampleSize *= 2;
		}
		_options.inSampleSize = _sampleSize;
		_options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(_path, _options);
	}
}
