package com.seldezo.platform

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.WindowManager
import app.session.LongValue
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Helpers for text, bitmaps, the screen and the media store that the screens and the history
 * share.
 */
@OptIn(ExperimentalContracts::class)
object ImageUtils {
	// Text

	@JvmStatic
	fun isEmpty(s: CharSequence?): Boolean {
		contract { returns(false) implies (s != null) }
		return s == null || s.length == 0
	}

	@JvmStatic
	fun emptyToNull(s: String?): String? = if (s == null || s.isEmpty()) null else s

	/** Lower case that does not depend on the device locale; null reads as "". */
	@JvmStatic
	fun toLowerCaseNormalized(s: String?): String = s?.lowercase(Locale.ROOT) ?: ""

	@JvmStatic
	fun toLowerUs(s: String?): String? = s?.lowercase(Locale.US)

	@JvmStatic
	fun toUpperChars(s: String?): String? = s?.uppercase(Locale.getDefault())

	@JvmStatic
	fun toUpperChars(s: CharSequence?): CharSequence? = s?.toString()?.uppercase(Locale.getDefault())

	@JvmStatic
	fun join(parts: Array<out String?>?, separator: String): String {
		if (parts == null) return ""
		return parts.joinToString(separator) { it ?: "" }
	}

	/** The parts between separators; an empty text gives no parts. */
	@JvmStatic
	fun split(s: String?, separator: String): Array<String> {
		if (s == null || s.isEmpty()) return arrayOf()
		return s.split(separator).toTypedArray()
	}

	@JvmStatic
	fun stringArraysEqual(a: Array<out String?>?, b: Array<out String?>?): Boolean {
		if (a == null || b == null) return a === b
		return a.contentEquals(b)
	}

	/** The count as shown on a badge: at most "99+". */
	@JvmStatic
	fun formatCount(count: Int): String = if (count > 99) "99+" else count.toString()

	@JvmStatic
	fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

	// Streams

	/** Reads exactly length bytes into buffer at offset; false when the stream ends first. */
	@JvmStatic
	fun readAt(input: InputStream, buffer: ByteArray, offset: Int, length: Int): Boolean {
		var done = 0
		while (done < length) {
			val n = input.read(buffer, offset + done, length - done)
			if (n < 0) return false
			done += n
		}
		return true
	}

	@JvmStatic
	fun closeQuietly(c: Closeable?) {
		try {
			c?.close()
		} catch (ignored: Throwable) {
		}
	}

	// Screen

	private fun metrics(context: Context): DisplayMetrics {
		val dm = DisplayMetrics()
		val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
		if (wm != null) {
			@Suppress("DEPRECATION")
			wm.defaultDisplay.getMetrics(dm)
		} else {
			dm.setTo(context.resources.displayMetrics)
		}
		return dm
	}

	@JvmStatic
	fun getScreenWidth(context: Context): Int = metrics(context).widthPixels

	@JvmStatic
	fun getScreenHeight(context: Context): Int = metrics(context).heightPixels

	@JvmStatic
	fun getShortScreenSide(context: Context): Int = metrics(context).let { Math.min(it.widthPixels, it.heightPixels) }

	@JvmStatic
	fun getLongScreenSide(context: Context): Int = metrics(context).let { Math.max(it.widthPixels, it.heightPixels) }

	@JvmStatic
	fun isExternalStorageAvailable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

	// Bitmaps

	/** The centred square of the bitmap, the bitmap itself when it is square, null on failure. */
	@JvmStatic
	fun cropToSquare(bitmap: Bitmap?): Bitmap? {
		if (bitmap == null) return null
		val w = bitmap.width
		val h = bitmap.height
		if (w == h) return bitmap
		val side = Math.min(w, h)
		return try {
			Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side)
		} catch (t: Throwable) {
			null
		}
	}

	/**
	 * The long side an image of w by h gets when its short side is brought down to limit. An
	 * image whose short side is within limit keeps its size.
	 */
	@JvmStatic
	fun scaledMaxSide(w: Int, h: Int, limit: Int): Int {
		val shortSide = Math.min(w, h)
		val longSide = Math.max(w, h)
		if (shortSide <= limit || shortSide <= 0) return longSide
		return (longSide.toLong() * limit / shortSide).toInt()
	}

	/**
	 * The bitmap scaled so that its long side is at most maxSide; the bitmap itself when it
	 * already fits, null on failure.
	 */
	@JvmStatic
	fun scaleBitmap(bitmap: Bitmap?, maxSide: Int, filter: Boolean): Bitmap? {
		if (bitmap == null || maxSide <= 0) return null
		val w = bitmap.width
		val h = bitmap.height
		val longSide = Math.max(w, h)
		if (longSide <= maxSide) return bitmap
		val nw = Math.max(1, (w.toLong() * maxSide / longSide).toInt())
		val nh = Math.max(1, (h.toLong() * maxSide / longSide).toInt())
		return try {
			Bitmap.createScaledBitmap(bitmap, nw, nh, filter)
		} catch (t: Throwable) {
			null
		}
	}

	/** JPEG bytes of the bitmap, the quality lowered step by step until they fit in maxBytes. */
	@JvmStatic
	fun compressToJpegBytes(bitmap: Bitmap, maxBytes: Int): ByteArray {
		var quality = 90
		while (true) {
			val out = ByteArrayOutputStream()
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
			val bytes = out.toByteArray()
			if (bytes.size <= maxBytes || quality <= 10) return bytes
			quality -= 10
		}
	}

	@JvmStatic
	fun bytesToDrawable(bytes: ByteArray?): Drawable? {
		if (bytes == null || bytes.isEmpty()) return null
		val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
		return BitmapDrawable(App.appContext.resources, bitmap)
	}

	/** Decodes the image at uri, sampled down so that its long side is at most maxSize. */
	@JvmStatic
	fun loadDownscaled(uri: Uri, maxSize: Int): Bitmap? {
		val resolver = App.appContext.contentResolver
		val bounds = BitmapFactory.Options()
		bounds.inJustDecodeBounds = true
		resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
		var sample = 1
		val longSide = Math.max(bounds.outWidth, bounds.outHeight)
		while (maxSize > 0 && longSide / (sample * 2) >= maxSize) {
			sample *= 2
		}
		val options = BitmapFactory.Options()
		options.inSampleSize = sample
		val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
		return scaleBitmap(bitmap, if (maxSize > 0) maxSize else longSide, true)
	}

	/**
	 * The rotation the image's EXIF orientation asks for, or null when it needs none. The capture
	 * time, when the image has one, goes to captureTime.
	 */
	@JvmStatic
	fun getExifMatrix(uri: Uri, captureTime: LongValue?): Matrix? {
		val exif = try {
			App.appContext.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
		} catch (t: Throwable) {
			null
		} ?: return null
		if (captureTime != null) {
			val date = exif.getAttribute(ExifInterface.TAG_DATETIME)
			if (date != null) {
				try {
					val time = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date)
					if (time != null) captureTime.setValue(time.time)
				} catch (ignored: Throwable) {
				}
			}
		}
		val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			ExifInterface.ORIENTATION_ROTATE_90 -> 90f
			ExifInterface.ORIENTATION_ROTATE_180 -> 180f
			ExifInterface.ORIENTATION_ROTATE_270 -> 270f
			else -> return null
		}
		val matrix = Matrix()
		matrix.postRotate(degrees)
		return matrix
	}

	// Media store

	private fun insertImage(context: Context, mimeType: String, date: Long, write: (java.io.OutputStream) -> Unit): Uri? {
		val values = ContentValues()
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
		values.put(MediaStore.Images.Media.DATE_TAKEN, date)
		values.put(MediaStore.Images.Media.DATE_ADDED, date / 1000)
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_$date.jpg")
		val resolver = context.contentResolver
		val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
		try {
			val out = resolver.openOutputStream(uri) ?: throw java.io.IOException("no output for $uri")
			out.use { write(it) }
		} catch (t: Throwable) {
			resolver.delete(uri, null, null)
			throw t
		}
		return uri
	}

	/** Adds the bitmap to the gallery as a JPEG taken at date; returns its URI text. */
	@JvmStatic
	fun saveBitmap(context: Context, bitmap: Bitmap, date: Long): String? =
		insertImage(context, "image/jpeg", date) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }?.toString()

	/** Adds the image file at path to the gallery; returns its URI text. */
	@JvmStatic
	fun insertImageFromFile(context: Context, path: String, mimeType: String, date: Long): String? =
		insertImage(context, mimeType, date) { out -> FileInputStream(File(path)).use { it.copyTo(out) } }?.toString()

	/** Copies the image at source into the gallery; null when it could not be saved. */
	@JvmStatic
	fun saveUriImage(context: Context, source: Uri, mimeType: String, date: Long): Uri? = try {
		insertImage(context, mimeType, date) { out ->
			context.contentResolver.openInputStream(source)?.use { it.copyTo(out) }
		}
	} catch (t: Throwable) {
		null
	}
}
