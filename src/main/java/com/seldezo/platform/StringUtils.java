package com.seldezo.platform;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.WindowManager;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import app.device.BackgroundTask;
import app.session.LongValue;
import app.session.ObjectArrayList;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.Permissions;
import com.seldezo.ui.SeldezoBaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

public class StringUtils
{
	/**
	 * Inserts the image into the media database.
	 * @param context The context.
	 * @param path String. The source path.
	 * @param mimeType String. The mimetype.
	 * @param ts long. Timestamp when the image was taken.
	 * @return Local image URI or null.
	 */
	public static String insertImageFromFile(Context context, String path, String mimeType, long ts)
	{
		if ((context == null) || (path == null))
			return null;

		// The whole file is read into memory. An empty file or a short read returns null.
		FileLock l = new FileLock(path, 0);
		if (!l.isOpen())
			return null;

		// read file
		int n = l.length();
		if (n < 1)
		{
			l.close();
			return null;
		}
		byte[] buf = AudioUtils.allocateBytes(n);
		int read = l.read(buf, 0, buf.length);
		l.close();
		if (read != n)
			return null;

		// decode bitmap for creating thumbnails
		Bitmap bitmap = loadBitmapFromFile(path);

		// store file
		String ret = storeImage(context, buf, bitmap, mimeType, ts);

		// clean up
		if (bitmap != null)
			bitmap.recycle();

		return ret;
	}
	/**
	 * Saves an image into media library.
	 * @param context The context.
	 * @param buf Array of bytes with the encoded image data.
	 * @param bitmap The same decoded image for making thumbnails.
	 * @param mimeType The image mime type: image/png, image/jpg, etc.
	 * @param ts Timestamp when the image was taken.
	 * @return Local URI of the newly added image or null.
	 */
	private static String storeImage(Context context, byte[] buf, Bitmap bitmap, String mimeType, long ts)
	{
		ContentResolver r = context.getContentResolver();
		if ((r == null) || (buf.length == 0) || isEmpty(mimeType))
			return null;

		// prepare content values
		ContentValues v = new ContentValues();
		v.put(Images.ImageColumns.MIME_TYPE, mimeType);
		long now = System.currentTimeMillis();
		v.put(Images.Media.DATE_ADDED, now);
		if (ts > 0L)
			v.put(Images.ImageColumns.DATE_TAKEN, ts);

		// store in external image collection
		App.getCoreSettings().logInfo("(GALLERY) Storing to external");
		Uri collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Try the external collection first and fall back to the internal one only if that returns
		// no URI.
		Uri dataUri = writeImageRecord(collectionUri, r, buf, mimeType, ts);

		// store in internal image collection
		if (dataUri == null)
		{
			App.getCoreSettings().logInfo("(GALLERY) Storing to internal");
			collectionUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			dataUri = writeImageRecord(collectionUri, r, buf, mimeType, ts);
		}

		// no success
		if (dataUri == null)
			return null;

		// Thumbnails are written only below API level 30. The mini kind keeps the decoded size and
		// the micro kind is forced to 50x50 whatever the aspect ratio.
		if ((bitmap != null) && (Build.VERSION.SDK_INT < 30))
		{
			// store thumbnails
			long id = ContentUris.parseId(dataUri);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if ((w > 0) && (h > 0))
			{
				Uri thumbUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(collectionUri) ? Images.Thumbnails.EXTERNAL_CONTENT_URI : Images.Thumbnails.INTERNAL_CONTENT_URI;
				saveThumbnail(r, thumbUri, bitmap, id, w, h, Images.Thumbnails.MINI_KIND);
				saveThumbnail(r, thumbUri, bitmap, id, 50F, 50F, Images.Thumbnails.MICRO_KIND);
			}
		}

		// success: return local URI
		return dataUri.toString();
	}
	@SuppressLint("InlinedApi")
	private static Uri writeImageRecord(Uri collectionUri, ContentResolver r, byte[] buf, String mimeType, long ts)
	{
		// prepare new content values for every storage url
		ContentValues v = new ContentValues();
		v.put(Images.ImageColumns.MIME_TYPE, mimeType);
		long now = System.currentTimeMillis();
		v.put(Images.Media.DATE_ADDED, now);
		if (ts > 0L)
			v.put(Images.ImageColumns.DATE_TAKEN, ts);

		Uri dataUri;
		try
		{
			dataUri = r.insert(collectionUri, v);
		}
		catch (Throwable ex)
		{
			App.getCoreSettings().logError("(GALLERY) Failed to insert", ex);
			return null;
		}
		if (dataUri == null)
		{
			App.getCoreSettings().logWarning("(GALLERY) Failed to insert");
			return null;
		}
		OutputStream os;
		try
		{
			os = r.openOutputStream(dataUri);
		}
		catch (Throwable ex)
		{
			App.getCoreSettings().logError("(GALLERY) Failed to store", ex);
			try
			{
				// Remove the row that was just inserted so no empty image entry stays behind.
				// Failures of this delete are ignored.
				r.delete(dataUri, null, null);
			}
			catch (Throwable ex2)
			{
			}
			return null;
		}
		if (os == null)
		{
			App.getCoreSettings().logWarning("(GALLERY) Failed to store");
			try
			{
				r.delete(dataUri, null, null);
			}
			catch (Throwable ex2)
			{
			}
			return null;
		}
		try
		{
			os.write(buf);
		}
		catch (Throwable ex)
		{
			App.getCoreSettings().logError("(GALLERY) Failed to store", ex);
			closeQuietly(os);
			try
			{
				r.delete(dataUri, null, null);
			}
			catch (Throwable ex2)
			{
			}
			return null;
		}
		closeQuietly(os);
		return dataUri;
	}
	/** Scales a bitmap to the specified size and saves it as a JPEG thumbnail. */
	private static boolean saveThumbnail(ContentResolver r, Uri collectionUri, Bitmap bitmap, long id, float w, float h, int kind)
	{
		Matrix matrix = new Matrix();
		// Scale factors that turn the source size into w x h; 1.0 keeps the source size.
		matrix.setScale(w / (float)bitmap.getWidth(), h / (float)bitmap.getHeight());
		Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// prepare content values
		ContentValues v = new ContentValues(4);
		v.put(Images.Thumbnails.KIND, kind);
		v.put(Images.Thumbnails.IMAGE_ID, (int)id);
		v.put(Images.ImageColumns.HEIGHT, thumb.getHeight());
		v.put(Images.ImageColumns.WIDTH, thumb.getWidth());
		OutputStream os = null;
		boolean success = false;
		try
		{
			// save thumbnail
			Uri dataUri = r.insert(collectionUri, v);
			if (dataUri == null)
			{
				App.getCoreSettings().logWarning("Failed to save a thumbnail (empty uri)");
				return false;
			}
			os = r.openOutputStream(dataUri);
			if (os == null)
				return false;
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, os);
			success = true;
			App.getCoreSettings().logWarning("Saved a thumbnail");
		}
		catch (Throwable e)
		{
			App.getCoreSettings().logError("Failed to save a thumbnail", e);
			return false;
		}
		finally
		{
			// clean up
			if (bitmap != thumb) // createBitmap may return the source bitmap itself
				thumb.recycle();
			closeQuietly(os);
		}
		return success;
	}

	/**
	 * Determines if two string arrays are logically equal. 
	 */
	public static boolean stringArraysEqual(String[] a, String[] b)
	{
		// A null array counts as empty, and a null element equals "".
		int na = (a != null) ? a.length : 0;
		int nb = (b != null) ? b.length : 0;
		if ((na == 0) && (na == nb))
			return true;
		if (na != nb)
			return false;
		for (int i = 0; i < na; i++)
		{
			String sa = a[i];
			if (sa == null)
				sa = "";
			String sb = b[i];
			if (sb == null)
				sb = "";
			if (!sa.equals(sb))
				return false;
		}
		return true;
	}

	/**
	 * Converts s to lower-case or to null if s is null.
	 */
	public static String toLowerUs(String s)
	{
		// Locale.US keeps the result independent of the device locale, for example the Turkish
		// dotless i rules.
		if (s != null)
			s = s.toLowerCase(Locale.US);
		return s;
	}
	
	/**
	 * Converts each character of s to upper case and then back to lower case.
	 */
	public static String toLowerCaseNormalized(CharSequence s)
	{
		if (s == null)
			return null;
		char[] b = AudioUtils.allocateChars(s.length());
		for (int i = 0; i < s.length(); i++)
			b[i] = Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return new String(b);
	}
	
	/**
	 * Converts s to upper case (or null if s is null) 
	 */
	public static String toUpperChars(CharSequence s)
	{
		if (s == null)
			return null;
		char[] b = AudioUtils.allocateChars(s.length());
		for (int i = 0; i < s.length(); i++)
			b[i] = Character.toUpperCase(s.charAt(i));
		return new String(b);
	}

	/**
	 * Splits string.
	 */
	public static String[] split(String s, String delim)
	{
		// count parts
		int ic = 0;
		int n = 0;
		// First pass only counts non-empty parts, so the array gets its exact size. delim must be
		// non-empty, or n never advances.
		int i = s.indexOf(delim);
		while (i >= n)
		{
			if (i > n)
				ic++;
			n = i + delim.length();
			i = s.indexOf(delim, n);
		}
		if (n < s.length())
			ic++;
		
		// prepare return array
		if (ic == 0)
			return null;
		String[] ret = new String[ic];
		
		// split
		ic = 0;
		n = 0;
		i = s.indexOf(delim);
		while (i >= n)
		{
			if (i > n)
			{
				ret[ic] = s.substring(n, i);
				ic++;
			}
			n = i + delim.length();
			i = s.indexOf(delim, n);
		}
		if (n < s.length())
			ret[ic] = s.substring(n);
		
		return ret;
	}

	/**
	 * Joins non-empty non-null strings.
	 * @param values Strings to join.
	 * @param delimiter Delimiter to use when joining two or more strings.
	 * @return The joined string. Returns null if all the values are either null or empty strings. 
	 */
	public static String join(String[] values, String delimiter)
	{
		if (values == null)
			return null;
		int count = values.length;
		if (count == 0)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < count; i++)
		{
			String s = values[i];
			if (isEmpty(s))
				continue;
			if (sb == null)
				sb = new StringBuilder(s);
			else
			{
				sb.append(delimiter);
				sb.append(s);
			}
		}
		return (sb != null) ? sb.toString() : null;
	}

	/**
	 * Brings n to at most max and at least min.
	 */
	public static int clamp(int n, int min, int max)
	{
		if (n > max)
			n = max;
		else
			n = Math.max(n, min);
		return n;
	}

	/**
	 * Quietly closes a closeable.
	 * @param c The {@link Closeable} to be closed.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Scales a bitmap so that its longer side fits maxSide.
	 * @param bitmap Bitmap.
	 * @param maxSide Maximum length of the longer side.
	 * @param forceResize Scale up a bitmap that already fits.
	 * @return The scaled bitmap, the source bitmap or null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide, boolean forceResize)
	{
		if ((bitmap == null) || bitmap.isRecycled() || (maxSide <= 0))
			return null;

		try
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Both sides use one factor, so the aspect ratio is kept. For 1000x500 and maxSide
			// 400, q is 0.4 and the target is 400x200.
			float q = (float)maxSide / (float)Math.max(w, h);
			int tw = (int)(q * w + 0.5F);
			int th = (int)(q * h + 0.5F);

			// The bitmap already fits. It is returned as is unless forceResize asks for the exact
			// target, and it is rescaled only when both sides differ from the target.
			if ((w <= maxSide) && (h <= maxSide))
			{
				if (forceResize && (w != tw) && (h != th))
					bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
				return bitmap;
			}

			Bitmap scaled = null;
			boolean singleStep = false; 
			// Small targets are scaled through an intermediate bitmap at twice the target size.
			// Larger ones go straight to the target.
			if (maxSide > 180)
				singleStep = true;
			
			// scale in two passes for better quality, fall back to a single pass when out of memory
			while (true)
			{
				Bitmap tmp = null;
				Bitmap res = null;
				try
				{
					if (!singleStep)
						tmp = Bitmap.createScaledBitmap(bitmap, tw * 2, th * 2, true);
					if (tmp == null)
						tmp = bitmap;
					res = Bitmap.createScaledBitmap(tmp, tw, th, true);
				}
				catch (OutOfMemoryError e)
				{
					App.getCoreSettings().logWarning("(IMAGE) Out of memory while scaling (single pass: " + singleStep + ")");
				}
				// Recycle the intermediate only if it is neither the source nor the result;
				// createScaledBitmap can return its input when the size already matches.
				if ((tmp != bitmap) && (tmp != res))
					tmp.recycle();
				if (res != null)
				{
					scaled = res;
					break;
				}
				// After an out-of-memory error in the two-pass mode, retry once in a single pass.
				// A single-pass failure returns null.
				if (singleStep)
					break;
				singleStep = true;
			}

			return scaled;
		}
		catch (Throwable ex)
		{
		}

		return null;
	}

	/**
	 * Converts byte array into a bitmap drawable.
	 * @param bytes Byte array. 
	 * @return The bitmap drawable or null.
	 */
	public static BitmapDrawable bytesToDrawable(byte[] bytes)
	{
		if (bytes == null)
			return null;
		if (bytes.length == 0)
			return null;
		
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
		BitmapDrawable bd = null;
		try
		{
			bd = new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), bs);
		}
		catch (Exception ex)
		{
		}
		closeQuietly(bs);
		return bd;
	}

	/**
	 * Truncates a bitmap to create a square.
	 */
	public static Bitmap cropToSquare(Bitmap source)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		if (w == h)
			return source;
		
		// Crops the centre: 400x300 gives a 300x300 square starting at x=50. Null is returned when
		// out of memory.
		int side = Math.min(w, h);
		int x = (w - side) / 2;
		int y = (h - side) / 2;
		Bitmap ret = null;
		try
		{
			ret = Bitmap.createBitmap(source, x, y, side, side);
		}
		catch (OutOfMemoryError ex)
		{
			App.getCoreSettings().logError("Failed to truncate an " + w + "x" + h + " bitmap to " + side + "x" + side, ex);
			ret = null;
		}
		return ret;
	}

	/**
	 * Scales a size so that its shorter side becomes shortSide while the longer side is capped at twice shortSide.
	 * @param width Integer. Original width.
	 * @param height Integer. Original height.
	 * @param shortSide Integer. Target length of the shorter side.
	 * @return Integer. The longer side of the scaled size or 0 if the original size is empty.
	 */
	public static int scaledMaxSide(int width, int height, int shortSide)
	{
		if ((width <= 0) || (height <= 0))
			return 0;

		int newWidth;
		int newHeight;
		if (width <= height)
		{
			newWidth = shortSide;
			newHeight = (int)((double)shortSide * (double)height / (double)width);
			// The longer side is capped at twice shortSide, and the shorter side shrinks to keep
			// the ratio. For 100x400 and shortSide 50 the size becomes 25x100, so 100 is returned;
			// for 300x400 and 60 it is 60x80, so 80.
			if (newHeight > 2 * shortSide)
			{
				newHeight = 2 * shortSide;
				newWidth = (int)((double)width * (double)newHeight / (double)height);
			}
		}
		else
		{
			newHeight = shortSide;
			newWidth = (int)((double)shortSide * (double)width / (double)height);
			if (newWidth > 2 * shortSide)
			{
				newWidth = 2 * shortSide;
				newHeight = (int)((double)height * (double)newWidth / (double)width);
			}
		}

		return Math.max(newWidth, newHeight);
	}

	/**
	 * Converts Bitmap to JPEG with the desired maximum size.
	 * @param bitmap Bitmap.
	 * @param max The maximum size of the resulting array or Integer.MAX_VALUE for the best quality.
	 * @return Byte array with JPEG or null (out of memory). 
	 */
	public static byte[] compressToJpegBytes(Bitmap bitmap, int max)
	{
		// Values of max below 1024 are rejected.
		if ((bitmap == null) || (max < 1024))
			return null;
		try
		{
			// Starts at 105 so the first attempt uses quality 100. It then drops by 5 until the
			// data fits max or quality reaches 10, so the result can still exceed max. With
			// Integer.MAX_VALUE only one pass runs.
			int q = 105;
			ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
			do
			{
				q -= 5;
				bs.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, q, bs);
			}
			while ((bs.size() > max) && (q > 10));
			App.getCoreSettings().logInfo("(IMAGE) Compressed jpeg " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + bs.size() + " bytes with quality " + Integer.toString(q));
			return bs.toByteArray();
		}
		catch (OutOfMemoryError e)
		{
			App.getCoreSettings().logWarning("(IMAGE) Ran out of memory when encoding bitmap as JPEG");
		}
		return null;
	}

	/**
	 * Thousands and millions are shown truncated, with "+" when a remainder is dropped: 1500 gives
	 * "1K+", 2000 gives "2K", 1000001 gives "1M+". Negative values are printed in full.
	 */
	public static String formatCount(int cnt)
	{
		String s2 = null;
		if (cnt < 1000)
		{
			s2 = Integer.toString(cnt);
		}
		else if (cnt < 1000000)
		{
			int k = cnt / 1000;
			s2 = k + "K";
			int r = cnt - k * 1000;
			if (r != 0)
				s2 = s2 + "+";
		}
		else
		{
			int m = cnt / 1000000;
			s2 = m + "M";
			int r = cnt - m * 1000000;
			if (r != 0)
				s2 = s2 + "+";
		}
		return s2;
	}

	// set once String.format has failed
	private static boolean formatFailed;
	/**
	 * Prints a decimal with the given number of fraction digits.
	 */
	public static String formatDecimal(double d, int numberOfFractionDigits)
	{
		if (numberOfFractionDigits >= 0)
		{
			// if String.format fails once, stop calling it and format manually
			if (!formatFailed)
			{
				try
				{
					// Once String.format throws, formatFailed stays set for the rest of the
					// process and every later call uses the manual path.
					return String.format(Locale.US, "%." + numberOfFractionDigits + "f", d);
				}
				catch (Throwable t)
				{
					formatFailed = true;
				}
			}

			String value = d < 0 ? "-" : "";
			d = Math.abs(d);
			int intPart = (int)d;
			String integerPartText = Integer.toString(intPart);
			StringBuilder sb = new StringBuilder(value);
			sb.append(integerPartText);
			if (numberOfFractionDigits > 0)
			{
				value = sb.toString() + ".";
				// The manual path truncates instead of rounding: 2.567 with 2 digits gives "2.56".
				double fractionPart = d - (double)intPart; // [0; 1)
				int fraction;
				for (int i = 0; i < numberOfFractionDigits; i++)
					fractionPart *= 10;
				fraction = (int)fractionPart; // [0; 10^numberOfFractionDigits)
				String fractionPartText = Integer.toString(fraction);
				sb = new StringBuilder(value);
				for (int i = fractionPartText.length(); i < numberOfFractionDigits; i++)
					sb.append('0');
				sb.append(fractionPartText);
			}
			return sb.toString();
		}
		else
		{
			// A negative digit count falls back to Double.toString.
			return Double.toString(d);
		}
	}

	private static Bitmap loadBitmapFromFile(String path)
	{
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		if (uri == null)
			return null;

		return loadDownscaled(uri, 640);
	}

	/**
	 * Wraps a stream so that skip makes progress even where the underlying skip returns 0 early.
	 */
	static class SkippingInputStream extends FilterInputStream
	{
		public SkippingInputStream(InputStream is)
		{
			super(is);
		}

		@Override
		public long skip(long bytes) throws IOException
		{
			long skipped = 0L;

			// Some streams return 0 from skip before the end. Reading one byte then keeps the skip
			// moving forward, and a -1 read stops it at the end of the stream.
			while (skipped < bytes)
			{
				long _skipped = in.skip(bytes - skipped);

				if (_skipped == 0L)
				{
					final int b = read();
					if (b < 0)
						break;

					_skipped = 1;
				}

				skipped += _skipped;
			}

			return skipped;
		}
	} // SkippingInputStream

	/**
	 * Returns exception stack trace.
	 */
	public static String stackTraceToString(Throwable e)
	{
		StringWriter s = new StringWriter();
		s.write(e.toString());
		s.write("\n");
		PrintWriter p = new PrintWriter(s);
		e.printStackTrace(p);
		p.flush();
		return s.toString();
	}

	/**
	 * Returns rotation and mirror matrix for a JPEG file at the given URI. Returns null if the EXIF orientation is not specified in the file.
	 * @param uri Image URI.
	 * @param builtInTimestamp Receives the file modification time or the EXIF timestamp in milliseconds.
	 */
	public static Matrix getExifMatrix(Uri uri, LongValue builtInTimestamp)
	{
		if (uri == null)
			return null;

		Matrix result = null;
		InputStream is = null;
		try
		{
			is = openUriStream(uri);
			if ("file".equals(uri.getScheme()))
			{
				String path = uri.getPath();
				if (path != null)
					builtInTimestamp.setValue((new File(path)).lastModified());
			}

			Metadata data = ImageMetadataReader.readMetadata(is);
			if (data == null)
				return null;

			ExifDirectoryBase ed = data.getFirstDirectoryOfType(ExifDirectoryBase.class);
			if (ed == null)
				return null;
			Matrix m = null;
			if (ed.containsTag(ExifDirectoryBase.TAG_ORIENTATION))
			{
				int type = ed.getInt(ExifDirectoryBase.TAG_ORIENTATION);
				App.getCoreSettings().logInfo("(IMAGE) EXIF orientation tag: " + type);
				// Values 2 to 8 map to flips and rotations. The value 1 and unknown values leave
				// the matrix null.
				switch (type)
				{
					case 2:
					{
						m = new Matrix();
						m.setScale(-1.0F, 1.0F);
					}
					break;

					case 3:
					{
						m = new Matrix();
						m.setRotate(180.0F);
					}
					break;

					case 4:
					{
						m = new Matrix();
						m.setRotate(180.0F);
						m.postScale(-1.0F, 1.0F);
					}
					break;

					case 5:
					{
						m = new Matrix();
						m.setRotate(90.0F);
						m.postScale(-1.0F, 1.0F);
					}
					break;

					case 6:
					{
						m = new Matrix();
						m.setRotate(90.0F);
					}
					break;

					case 7:
					{
						m = new Matrix();
						m.setRotate(-90.0F);
						m.postScale(-1.0F, 1.0F);
					}
					break;

					case 8:
					{
						m = new Matrix();
						m.setRotate(-90.0F);
					}
					break;
				}
			}
			result = m;

			// EXIF dates are used only when no timestamp was set, so for file URIs the file
			// modification time wins unless lastModified returned 0.
			if (builtInTimestamp.getValue() == 0L)
			{
				if (ed.containsTag(ExifDirectoryBase.TAG_DATETIME_ORIGINAL))
				{
					Date d = ed.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL);
					if (d == null)
					{
						d = ed.containsTag(ExifDirectoryBase.TAG_DATETIME) ? ed.getDate(ExifDirectoryBase.TAG_DATETIME) : null;
						if (d == null)
							return result;
					}
					// time zone offset tag
					if (ed.containsTag(34858))
					{
						byte[] b = ed.getByteArray(34858);
						if ((b != null) && (b.length > 1))
						{
							// Two bytes read low byte first as a signed 16-bit value; for example
							// b[0]=0xFE, b[1]=0xFF gives -2.
							short hours = (short)((((int)b[1] & 0xFF) << 8) | ((int)b[0] & 0xFF));
							d.setTime(d.getTime() - hours * 3600000L);
						}
					}
					builtInTimestamp.setValue(d.getTime());
				}
			}

			return result;
		}
		catch (Throwable ex)
		{
			App.getCoreSettings().logError("Failed to read image exit data", ex);
			// Any failure still returns a matrix that was already built; builtInTimestamp may
			// already hold the file time.
			return result;
		}
		finally
		{
			closeQuietly(is);
		}
	}

	/**
	 * Returns the screen side that is greater in the portrait orientation and smaller in the landscape orientation or the integer 0 if an information is not available.
	 * @param context The context.
	 * @return Int value measured in pixels.
	 */
	@SuppressWarnings("deprecation")
	public static int getShortScreenSide(Context context)
	{
		int result = 0;

		if (context != null)
		{
			Configuration conf = context.getResources().getConfiguration();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if ((conf != null) && (windowManager != null))
			{
				Display display = windowManager.getDefaultDisplay();
				if (display != null)
				{
					boolean landscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
					if (landscape)
					{
						result = Math.min(display.getWidth(), display.getHeight());
					}
					else
					{
						result = Math.max(display.getWidth(), display.getHeight());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the screen side that is smaller in the portrait orientation and greater in the landscape orientation or the integer 0 if an information is not available.
	 * @param context The context.
	 * @return Int value measured in pixels.
	 */
	@SuppressWarnings("deprecation")
	public static int getLongScreenSide(Context context)
	{
		int result = 0;

		if (context != null)
		{
			Configuration conf = context.getResources().getConfiguration();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if ((conf != null) && (windowManager != null))
			{
				Display display = windowManager.getDefaultDisplay();
				if (display != null)
				{
					boolean landscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
					if (landscape)
					{
						result = Math.max(display.getWidth(), display.getHeight());
					}
					else
					{
						result = Math.min(display.getWidth(), display.getHeight());
					}
				}
			}
		}

		return result;
	}

	public static boolean isEmpty(CharSequence s)
	{
		return (s == null) || (s.length() == 0);
	}

	public static boolean isExternalStorageAvailable()
	{
		try
		{
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
				return false;

			File d = Environment.getExternalStorageDirectory();
			if ((d == null) || !d.exists())
				return false;

			// Media must be mounted, the directory must exist and storage permission must be
			// granted. Any exception counts as unavailable.
			return Permissions.hasStoragePermission();
		}
		catch (Throwable ignored)
		{
		}

		return false;
	}

	/**
	 * Loads the downscaled image.
	 * @param uri Image URI (file URI or content URI).
	 * @param maxSide Maximum decoded sides.
	 * @return Downscaled bitmap.
	 */
	public static Bitmap loadDownscaled(Uri uri, int maxSide)
	{
		int width = 0;
		int height = 0;
		int sampleSize = 1;
		int tries = 0;
		InputStream is = null;
		try
		{
			is = openUriStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only the bounds are decoded here. The stream is used up, so it is closed and
			// reopened for the real decode.
			BitmapFactory.decodeStream(new SkippingInputStream(is), null, options);
			closeQuietly(is);
			is = null;

			width = options.outWidth;
			height = options.outHeight;

			// Halve the resolution until at least one side fits maxSide. For 4000x3000 and maxSide
			// 640 this gives sampleSize 8 and about 500x375; the longer side may still exceed
			// maxSide.
			while (((width / sampleSize) > maxSide) && ((height / sampleSize) > maxSide))
				sampleSize *= 2;

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap result = null;
			// Up to three decode attempts, reopening the stream each time and pausing 100 ms
			// before each retry. On success the stream stays open until the finally block closes
			// it.
			while ((tries < 3) && (result == null))
			{
				is = openUriStream(uri);
				if (tries > 0)
					BackgroundTask.sleep(100L);
				result = BitmapFactory.decodeStream(is, null, options);
				if (result == null)
				{
					closeQuietly(is);
					is = null;
				}
				tries++;
			}

			if (result == null)
				throw new Exception("failed to decode");

			App.getCoreSettings().logInfo("Loaded downscaled image x" + sampleSize + " from " + width + "x" + height + " to " + result.getWidth() + "x" + result.getHeight() + ", retries: " + tries);

			return result;
		}
		catch (Throwable t)
		{
			App.getCoreSettings().logError("Failed to load downscaled image x" + sampleSize + " from " + width + "x" + height, t);
		}
		finally
		{
			closeQuietly(is);
		}

		return null;
	}

    /**
     * Returns null if s is empty or just s if s is not null or empty. 
     */
    public static <T extends CharSequence> T emptyToNull(T s)
    {
        return ((s != null) && (s.length() == 0)) ? null : s;
    }

	public static InputStream openUriStream(Uri uri) throws FileNotFoundException
	{
		if (uri == null)
			return null;

		InputStream is;
		// Any scheme other than "file" goes through the content resolver. Null is returned for a
		// null URI or a file URI without a path.
		if (!"file".equals(uri.getScheme()))
		{
			is = SeldezoBaseApplication.getInstance().getContentResolver().openInputStream(uri);
		}
		else
		{
			String path = uri.getPath();
			if (path == null)
				return null;
			is = new FileInputStream(path);
		}
		return is;
	}

	/**
	 * Splits string.
	 */
	public static ObjectArrayList splitToList(String s, String delim)
	{
		if (s == null)
			return null;

		ObjectArrayList ret = null;
		int n = 0;
		int i = s.indexOf(delim);
		while (i >= n)
		{
			if (i > n)
			{
				if (ret == null)
					ret = new ButtonList();
				ret.add(s.substring(n, i));
			}
			n = i + delim.length();
			i = s.indexOf(delim, n);
		}
		if (n < s.length())
		{
			if (ret == null)
				ret = new ButtonList();
			ret.add(s.substring(n));
		}

		return ret;
	}

	public static String joinList(ObjectArrayList parts, String delim)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.size(); i++)
		{
			if (result.length() != 0)
				result.append(delim);
			result.append((String)parts.get(i));
		}
		return result.toString();
	}

	public static boolean readAt(ByteArrayInputStream inputStream, byte[] data, int offset, int length)
	{
		if ((offset < 0) || (length < 1))
			return false;
		inputStream.skip(offset);
		inputStream.read(data, 0, length);
		return true;
	}

    /**
     * Stores a bitmap in the image collection and returns its local URI or null.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, long ts)
    {
        if ((context == null) || (bitmap == null))
            return null;
        // Integer.MAX_VALUE makes the encoder run a single pass at quality 100.
        byte[] buf = StringUtils.compressToJpegBytes(bitmap, Integer.MAX_VALUE);
        if (buf == null)
            return null;
        // The thumbnail source is scaled to a 640 side. scaleBitmap returns the same object when
        // the bitmap already fits, so it is recycled only when it is a new copy.
        Bitmap bitmap2 = StringUtils.scaleBitmap(bitmap, 640, false);
        String ret = StringUtils.storeImage(context, buf, bitmap2, "image/jpeg", ts);
		if ((bitmap2 != null) && (bitmap2 != bitmap))
			bitmap2.recycle();
        return ret;
    }

	/**
	 * Saves an image from a content URI or a file URI into the media library.
	 */
	public static String saveUriImage(Context context, Uri uri, String mimeType, long ts)
	{
		InputStream is = null;
		String contentUri = null;
		try
		{
			is = openUriStream(uri);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = is.read(chunk)) != -1)
				bs.write(chunk, 0, count);
			if (bs.size() < 1)
				return null;
			byte[] data = bs.toByteArray();
			Bitmap bitmap = loadDownscaled(uri, 640);
			contentUri = StringUtils.storeImage(context, data, bitmap, mimeType, ts);
			if (bitmap != null)
				bitmap.recycle();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			closeQuietly(is);
		}
		return contentUri;
	}
}
