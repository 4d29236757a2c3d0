/*
 * Loads translation tables from the app's "lng" asset folder and turns string keys into display
 * text. The constructor starts a background task that checks each asset name, reads a short JSON
 * header from each file, and builds two lists: a sorted index of language/region keys pointing to
 * files, and a list of display entries. applyLocale then picks a file from the configured language
 * or the device locale, loads its whole JSON object into strings, and tells the listener. Every
 * format method looks up its text through getString. getString returns the key itself when no
 * translation exists.
 */
package com.seldezo.ui;

import android.content.Context;

import com.seldezo.client.core.NetworkConfig;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.Action;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.App;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TaskScheduler;
import com.seldezo.platform.UrlHelper;
import com.seldezo.sdk.ConnectionState;

import app.text.TextBuilders;
import app.device.ObjectComparator;
import contact.Contact;
import app.text2.ConfirmCallbacks;
import app.text2.FileEntry;
import app.text2.Strings;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocaleManager implements Strings
{
	/**
	 * The listener may be null. Callbacks go to it from the background task and never from the
	 * caller's thread.
	 */
	public LocaleManager(ConfirmCallbacks listener)
	{
		this.listener = listener;
		
		// The asset scan and parsing run on the scheduler, so the constructor returns before any
		// locale is loaded. Until then getString returns keys and getFiles returns an empty array.
		TaskScheduler.getInstance().execute(new Action()
		{
			@Override
			public void run()
			{
				// The whole load holds the instance lock. applyLocale also locks on this, so when
				// onReady or onFailed runs it during loading, it waits until the key index is
				// complete.
				synchronized (LocaleManager.this)
				{
					// Get the list of locale files
					localeEntries.reset();
					String[] files = null;
					Context context = App.getAppContext();
					try
					{
						// Each name in the folder counts as a candidate locale file. readLocale
						// filters out names that are not locale tags.
						files = context.getAssets().list("lng");
					}
					catch (Throwable ex)
					{
						App.getCoreSettings().logException("(LNG) Failed to read list of locales", ex);
						// On a listing failure or an empty folder the task ends here. No index is
						// built, applyLocale is not run, strings stays null and the listener hears
						// nothing.
						return;
					}
					if ((files == null) || (files.length < 1))
					{
						App.getCoreSettings().logError("(LNG) Failed to read list of locales (empty folder)");
						return;
					}
						
					// Read in each locale
					ObjectArrayList temp = new ButtonList();
					// readLocale has a side effect: it registers the file's language keys in
					// localeEntries. It also returns the display entry, or null when the file name
					// or header is rejected.
					for (int i = 0; i < files.length; i++)
					{
						LocaleEntry locale = readLocale(files[i]);
						if (locale != null)
						{
							temp.add(locale);
						}
					}
					// Sorting happens in a temporary list, so the availableLocales lock is held
					// only for the short addAll. The order is by file name ignoring case, not by
					// display name.
					temp.sort(LocaleEntry.getComparator());
					synchronized (availableLocales)
					{
						availableLocales.addAll(temp);
					}
					
					// onCancel fires once the list is ready. onConfirm follows at the end of
					// applyLocale when a locale actually loads.
					if (LocaleManager.this.listener != null)
					{
						LocaleManager.this.listener.onCancel();
					}
						
					applyLocale();				
				}
			}
		}, "load locales");
	}
	
	/**
	 * May be null. Every use checks it first.
	 */
	private final ConfirmCallbacks listener;
	/**
	 * Holds LocaleKey objects kept in key-comparator order by addLocaleEntry, so applyLocale can
	 * binary search it. It is read and written only while holding the lock on this.
	 */
	private final ObjectArrayList localeEntries = new ButtonList();
	/**
	 * Stays null until the first applyLocale. After that the whole object is swapped, never edited
	 * in place, so getString can read the field without a lock.
	 */
	private JSONObject strings;
	/**
	 * Holds either the configured language value as given or the file name chosen by the fallback
	 * search. "" means no file is loaded. applyLocale compares against it to skip reloading the
	 * same file.
	 */
	private String currentLocale = "";
	/**
	 * Display entries sorted by file name. This list has its own monitor, separate from the
	 * instance lock.
	 */
	private final ObjectArrayList availableLocales = new ButtonList();
	
	// Reads the beginning of a locale file and closes the JSON object right after the language_id entry
	private static JSONObject parseLocaleHeader(String file)
	{
		// An empty name would read the folder path itself, so it returns null at once.
		if (file.length() > 0)
		{
			try
			{
				// The limit of 100 keeps the read to the head of the file. That means
				// "language_id" and its value must appear near the top. Any keys after that line
				// are dropped.
				String text = ListViews.readAssetText("lng/" + file, 100);
				if (text != null)
				{
					// The test needs pos greater than 0, not 0 or more. The key cannot start the
					// text, because an opening brace and quote come before it.
					int pos = text.indexOf("language_id");
					if (pos > 0)
					{
						// pos + 12 skips the 11 characters of "language_id" plus its closing
						// quote. first is then the newline that ends that entry's line. A value
						// spread over several lines gets cut at its first line.
						int first = text.indexOf('\n', pos + 12);
						if (first > (pos + 12))
						{
							// This scans backwards from the line end to the last quote or closing
							// bracket, so a trailing comma is dropped. Example: `{ "language":
							// "Deutsch",\n "language_id": "de",\n` is cut to `... "language_id":
							// "de"` and "}" is added, which parses as a two-key object.
							for (int i = first - 1; i > pos; i--)
							{
								char ch = text.charAt(i);
								if ((ch == '"') || (ch == ']'))
								{
									return new JSONObject(text.substring(0, i + 1) + "}");
								}
							}
						}
					}
				}
			}
			catch (Throwable ex)
			{
				// Ignore invalid file headers
			}
		}
		return null;
	}
	
	/**
	 * Pairs the text taken from a file header's "language" value with the asset file name.
	 * toString gives the text, so list widgets show it.
	 */
	private static class LocaleEntry implements FileEntry
	{
		public LocaleEntry(String name, String file)
		{
			this.name = name;
			this.file = file;
		}
		
		private String name;
		private String file;

		@Override
		public String getFile()
		{
			return file;
		}

		@Override
		public String getName()
		{
			return name;
		}
		
		@Override 
		public String toString()
		{
			return name;
		}
		
		private static ObjectComparator comparator;
		/**
		 * Built on first use and cached in a static field without locking. Two threads may each
		 * build one, and both compare the same way. Both sides may be a LocaleEntry (its file) or
		 * a plain String. Null, a null file and any other type all count as "", and the comparison
		 * ignores case.
		 */
		public static ObjectComparator getComparator()
		{
			ObjectComparator result = comparator;
			if (result == null)
			{
				result = new ObjectComparator()
				{					
					@Override
					public int compare(Object lhs, Object rhs)
					{
						String leftFile = "";
						if (lhs != null)
						{
							if (lhs instanceof String)
							{
								leftFile = (String)lhs;
							}
							else if (lhs instanceof LocaleEntry)
							{
								leftFile = ((LocaleEntry)lhs).getFile();
								if (leftFile == null)
								{
									leftFile = "";
								}
							}
						}

						String rightFile = "";
						if (rhs != null)
						{
							if (rhs instanceof String)
							{
								rightFile = (String)rhs;
							}
							else if (rhs instanceof LocaleEntry)
							{
								rightFile = ((LocaleEntry)rhs).getFile();
								if (rightFile == null)
								{
									rightFile = "";
								}
							}
						}
						
						return StringUtils.compareIgnoreCase(leftFile, rightFile);
					}
				};
				comparator = result;
			}
			return result;
		}
	}

	/**
	 * Returns true only when a new key goes in. An empty tag is rejected. A tag equal to an
	 * existing key is also rejected, where equal means same language and region ignoring case. So
	 * for duplicate tags, the file registered first keeps the tag.
	 */
	private boolean addLocaleEntry(String locale, String file)
	{
		if (ImageUtils.isEmpty(locale))
			return false;
		
		ObjectComparator c = LocaleKey.getKeyComparator();
		int i = localeEntries.binarySearch(c, locale);
		// binarySearch may not point at an equal element, so the code re-checks with the
		// comparator. The index it returns is used directly as the insert position, which keeps
		// the list sorted.
		if ((i < 0) || (i >= localeEntries.size()) || (c.compare(localeEntries.get(i), locale) != 0))
		{
			localeEntries.insertAt(new LocaleKey(locale, file), i);
			return true;
		}		
		return false;
	}
	
	/**
	 * Splits a tag by position, not by separator. The first two characters are the language,
	 * everything from index 3 is the region, and the character at index 2 is never looked at.
	 * Example: "pt-BR" gives "pt" and "BR", "pt_BR" splits the same way, "en" gives region "", and
	 * a one-character tag gives two empty parts.
	 */
	private static class LocaleKey
	{
		public LocaleKey(String locale, String file)
		{
			if (locale == null)
			{
				locale = "";
			}

			localeTag = locale;
			this.file = file;
			
			if (localeTag.length() > 1)
			{
				language = localeTag.substring(0, 2);
				if (localeTag.length() > 3)
				{
					region = localeTag.substring(3);
				}
			}
			if (language == null)
			{
				language = "";
			}
			if (region == null)
			{
				region = "";
			}
		}
		
		private String localeTag;
		private String language;
		private String region;
		private String file;

		private static ObjectComparator keyComparator;
		/**
		 * Orders by language, then by region, both ignoring case. Strings are split the same way
		 * the LocaleKey constructor does, so binarySearch can be given a raw tag. Example: "de"
		 * against key de/AT: the languages match and "" sorts before "AT", so a bare-language key
		 * comes before all its regional keys.
		 */
		public static ObjectComparator getKeyComparator()
		{
			ObjectComparator result = keyComparator;
			if (result == null)
			{
				result = new ObjectComparator()
				{					
					@Override
					public int compare(Object lhs, Object rhs)
					{
						String leftLanguage = "";
						String leftRegion = "";
						String rightLanguage = "";
						String rightRegion = "";
						
						if (lhs != null)
						{
							if (lhs instanceof LocaleKey)
							{
								LocaleKey t = (LocaleKey)lhs;
								leftLanguage = t.language;
								leftRegion = t.region;
							}
							else if (lhs instanceof String)
							{
								String s = (String)lhs;
								if (s.length() > 1)
								{								
									leftLanguage = s.substring(0, 2);
									if (s.length() > 3)
									{
										leftRegion = s.substring(3);
									}
								}
							}
						}

						if (rhs != null)
						{
							if (rhs instanceof LocaleKey)
							{
								LocaleKey t = (LocaleKey)rhs;
								rightLanguage = t.language;
								rightRegion = t.region;
							}
							else if (rhs instanceof String)
							{
								String s = (String)rhs;
								if (s.length() > 1)
								{
									rightLanguage = s.substring(0, 2);
									if (s.length() > 3)
									{
										rightRegion = s.substring(3);
									}
								}
							}
						}
						
						int n = leftLanguage.compareToIgnoreCase(rightLanguage);
						if (n == 0)
						{
							return leftRegion.compareToIgnoreCase(rightRegion);
						}
						else
						{
							return n;
						}
					}
				};
				keyComparator = result;
			}
			return result;
		}

		public String getFile()
		{
			return file;
		}
	}
	/**
	 * Resolution: a non-empty configured language is used directly as the file name, with no index
	 * lookup. Otherwise the device locale is looked up as an exact language+region key, then as
	 * its two-letter language alone, then as "en". If nothing matches, the locale is "" and an
	 * empty table is used. Example: device "pt-BR" with only a "pt" file gives the "pt" key's
	 * file.
	 */
	private void applyLocale()
	{
		// Read before taking the lock. The value comes from App's config and not from any field of
		// this class.
		String locale = App.getConfig().getLanguage().getValue();
		
		synchronized (this)
		{
			if (ImageUtils.isEmpty(locale))
			{
				locale = DeviceInfo.getLocale();
				if (locale == null)
				{
					locale = "";
				}
				ObjectComparator c = LocaleKey.getKeyComparator();
				int i = localeEntries.binarySearch(c, locale);
				LocaleKey k = null;
				// Exact match means language and region are both equal. A device locale "de-AT"
				// does not match a key registered only for "de"; that case is handled by the next
				// step.
				if ((i >= 0) && (i < localeEntries.size()) && (c.compare(localeEntries.get(i), locale) == 0))
				{
					k = (LocaleKey)localeEntries.get(i);
				}
				else if (locale.length() > 2)
				{
					// Only the language part is searched, so this finds only keys with an empty
					// region. A file registered just as "pt-PT" is not found for a device locale
					// "pt-BR".
					String l = locale.substring(0, 2);
					i = localeEntries.binarySearch(c, l);
					if ((i >= 0) && (i < localeEntries.size()) && (c.compare(localeEntries.get(i), l) == 0))
					{
						k = (LocaleKey)localeEntries.get(i);
						locale = l;
					}
				}
				// When the locale is already a plain "en", the search above already failed, so
				// this step is skipped.
				if ((k == null) && (!locale.equalsIgnoreCase("en")))
				{
					i = localeEntries.binarySearch(c, "en");
					if ((i >= 0) && (i < localeEntries.size()) && (c.compare(localeEntries.get(i), "en") == 0))
					{
						k = (LocaleKey)localeEntries.get(i);
					}
				}
				if (k != null)
				{
					// From here on locale holds a file name rather than a tag. That file name is
					// what currentLocale stores and what gets compared.
					locale = k.getFile();
				}
				else
				{
					locale = "";
				}
			}
			
			// If the resolved file equals the current one, nothing reloads and the listener is not
			// called. This makes repeated onReady and onFailed calls cheap.
			if (currentLocale.equals(locale))
				return;
			
			JSONObject s = null;
			// strings is cleared before the load. Until it is reassigned below, getString calls
			// without the lock see null and return keys.
			strings = s;
			currentLocale = locale;
			App.getCoreSettings().logInfo("(LNG) Loading locale " + locale);
			
			// An empty locale skips the file read entirely and goes straight to the empty-object
			// fallback.
			if ((locale != null) && (locale.length() > 0))
			{
				try
				{
					// Read and parse errors are swallowed here, and the empty-object fallback
					// below handles them.
					String json = ListViews.readAssetText("lng/" + locale);
					if (json != null)
					{
						s = new JSONObject(json);
					}
				}
				catch (Throwable ex)
				{
				}
			}
			// After any failure, strings ends up as an empty object and never stays null, so
			// lookups return their keys.
			if (s == null)
			{
				s = new JSONObject();
			}
			strings = s;			
		}

		// Called outside the lock after every real change of currentLocale, including a change to
		// "" with an empty table.
		if (this.listener != null)
		{
			this.listener.onConfirm();
		}
	}
	
	/**
	 * Null user and moderator become "". channel is passed on as given, including the null that
	 * toast ids 4 and 5 pass.
	 */
	private String formatUserChannelString(String id, String channel, String moderator, String user)
	{
		String result = this.getString(id);
		result = StringUtils.replaceAll(result, "%user%", (user == null ? "" : user));
		result = StringUtils.replaceAll(result, "%moderator%", (moderator == null ? "" : moderator));
		result = StringUtils.replaceAll(result, "%channel%", channel);
		return result;
	}
	
	/**
	 * The argument is the asset file name. It is normalized to a lower-case, hyphen-separated id
	 * used as the fallback key. The untouched name is kept as the file for LocaleKey and
	 * LocaleEntry.
	 */
	private LocaleEntry readLocale(String localeHeader)
	{
		if (ImageUtils.isEmpty(localeHeader))
			return null;
		
		// Example: " PT_br " becomes "pt-br" after trimming, normalizing and turning '_' into '-'.
		String id = ImageUtils.toLowerCaseNormalized(localeHeader.trim()).replace('_', '-');
		try
		{
			boolean ok = false;
			// The accepted shapes are exactly two characters, or 4 to 7 characters with '-' at
			// index 2. So "de", "pt-br" and "zh-hant" pass, while "pt-" (length 3) and "de.json"
			// fail.
			if ((id != null) && ((id.length() == 2) || (id.length() > 3 && id.length() < 8 && id.charAt(2) == '-')))
			{
				// Every character except index 2 must be a–z. ok turns true only when the loop
				// reaches the last index without a break, so a digit anywhere rejects the name.
				for (int i = 0; i < id.length(); i++)
				{
					char ch = id.charAt(i); 
					if ((i == 2) || ((ch >= 'a') && (ch <= 'z')))
					{
						if (i == id.length() -1)
						{
							ok = true;
						}
						continue;
					}
					break;
				}
			}
			if (ok)
			{
				// Without a parsable header, or without a non-empty "language" value, the file is
				// left out of the display list and no key is registered.
				JSONObject header = parseLocaleHeader(localeHeader);
				if (header != null)
				{
					String description = header.optString("language");
					Object language_ids = header.opt("language_id");
					if (!ImageUtils.isEmpty(description))
					{
						boolean added = false;
						// "language_id" may be one string or an array of tags. Each tag is
						// registered on its own. Array items that are not strings yield "" through
						// optString and are rejected as empty.
						if (language_ids != null)
						{
							if (language_ids instanceof String)
							{
								added = addLocaleEntry(((String)language_ids).trim(), localeHeader);
							}
							else if (language_ids instanceof JSONArray)
							{
								for (int i = 0; i < ((JSONArray)language_ids).length(); i++)
								{
									boolean t = addLocaleEntry(((JSONArray)language_ids).optString(i), localeHeader);
									added = added || t; 
								}
							}
						}						
						// If every declared tag was missing, empty or already taken, the id from
						// the file name is registered instead. That registration can fail too when
						// the id is taken.
						if (!added)
						{
							addLocaleEntry(id, localeHeader);
						}
						// The entry is returned even if no key was registered. The file then
						// appears in getFiles but cannot be reached through device-locale
						// resolution.
						return new LocaleEntry(description, localeHeader);
					}
				}
			}			
		}
		catch (Throwable ex)
		{
			// Exceptions from header or JSON access are logged, and the file is skipped by
			// returning null.
			App.getCoreSettings().logException("(LNG) Failed to add locale " + id, ex);
		}
		
		return null;
	}

	/**
	 * Runs applyLocale on the scheduler, so any change to the configured language takes effect. If
	 * the resolved file is unchanged, the run ends early without callbacks.
	 */
	@Override
	public void onReady()
	{
		TaskScheduler.getInstance().execute(new Action()
		{
			@Override
			public void run()
			{
				applyLocale();				
			}
		}, "load locale");
	}

	/**
	 * A copy taken under the list's lock. Callers can keep or change the array without affecting
	 * availableLocales.
	 */
	@Override
	public FileEntry[] getFiles()
	{
		FileEntry[] result = null;
		synchronized (availableLocales)
		{
			result = new LocaleEntry[availableLocales.size()];
			for (int i = 0; i < availableLocales.size(); i++)
			{
				result[i] = (LocaleEntry)availableLocales.get(i);
			}
		}
		return result;
	}
	
	/**
	 * Numbers are formatted with the Locale built from currentLocale, not the device default. The
	 * plural key is used for every count except 1, so 0 is plural.
	 */
	@Override
	public String formatSeconds(int seconds, String format)
	{
		StringBuilder sb = new StringBuilder();
		boolean plural = (seconds != 1);
		String locale = this.getDefaultName();
		// currentLocale holds a file name or the configured value, and the whole string goes in as
		// the language argument. "pt-br" is therefore not split into language and region.
		Locale l = new Locale(locale);
		new Formatter(sb, l).format(format, seconds);
		// A non-breaking space keeps the number and its unit on one line. formatElapsed and
		// formatTimestamp do the same.
		sb.append("\u00A0");
		sb.append(getString(plural ? "seconds_long_plural" : "seconds_long_singular"));
		return sb.toString();
	}		

	/**
	 * Splits millis into days, hours, minutes and seconds and prints at most maxItems of them.
	 * items goes up whenever the buffer is non-empty, not only when that unit was printed.
	 * Example: 90,061,000 ms is 1 d 1 h 1 m 1 s. With maxItems 2 this prints the day, then the
	 * hour (items = 2), and stops. No separator goes between a number and its unit string.
	 */
	@Override
	public String formatTimeAgo(long millis, int maxItems, boolean addAgo, boolean skipZeroSeconds, boolean roundHours)
	{
		// Integer division drops partial seconds, so 999 ms counts as 0 seconds.
		long seconds = millis / 1000;
		
		long days = (seconds / 24) / 3600;
		seconds = seconds - days * (24 * 3600);
		
		long hours = seconds / 3600;
		seconds = seconds - hours * 3600;

		long minutes = seconds / 60;
		seconds = seconds - minutes * 60;
				
		// Rounds up from 30 minutes. With roundHours, minutes are never printed, so 1 h 45 m
		// prints as 2 hours. Days are not adjusted if this pushes hours to 24.
		if (roundHours && (minutes >= 30))
		{
			hours++;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int items = 0;
		boolean now = false;
		// Singular only for exactly 1. Zero days prints nothing at all.
		if (days > 0)
		{
			sb.append(days);
			
			if (days == 1)
			{
				sb.append(this.getString("time_day"));
			}
			else
			{
				sb.append(this.getString("time_days"));
			}
			items++;
		}
		
		// With 2 or more days, only the day count is shown, whatever maxItems is.
		if ((days < 2) && (items < maxItems))
		{
			if (hours > 0)
			{
				if (sb.length() > 0)
				{
					sb.append("\u00A0");
				}
				
				sb.append(hours);
				
				if (hours == 1)
				{
					sb.append(this.getString("time_hour"));
				}
				else
				{
					sb.append(this.getString("time_hours"));
				}
			}
			// Counts an item even when hours were 0, as long as days were printed. Example: 1 d 0
			// h 5 m with maxItems 2 prints only the day.
			if (sb.length() > 0)
			{
				items++;
			}

			// Minutes are shown only when roundHours is off and an item slot is still free.
			if ((items < maxItems) && !roundHours && (minutes > 0))
			{
				if (sb.length() > 0)
				{
					sb.append("\u00A0");
				}
				
				sb.append(minutes);
				
				if (minutes == 1)
				{
					sb.append(this.getString("time_minute"));
				}
				else
				{
					sb.append(this.getString("time_minutes"));
				}				
			}
			
			if (sb.length() > 0)
			{
				items++;
			}

			// An empty buffer always gets either seconds or the "now" text. A non-empty buffer
			// gets seconds only if a slot is left and skipZeroSeconds does not hide a zero.
			if (sb.length() == 0 || (items < maxItems && (!skipZeroSeconds || seconds > 0)))
			{				
				// "Now" appears only when nothing bigger was printed and no seconds remain. It
				// blocks the "ago" suffix through now.
				if (sb.length() == 0 && seconds <= 0)
				{
					now = true;
					sb.append(this.getString("time_now"));
				}
				else 
				{					
					if (sb.length() > 0)
					{
						sb.append("\u00A0");
					}
	
					sb.append(seconds);
					
					if (seconds == 1)
					{
						sb.append(this.getString("time_second"));
					}
					else
					{
						sb.append(this.getString("time_seconds"));
					}
				}
			}
		}
		
		boolean atSuffix = addAgo && !now; 
		
		if ((sb.length() > 0) && atSuffix)
		{
			sb.append(" ");
			sb.append(this.getString("time_ago"));
		}
		
		return sb.toString();
	}

	/**
	 * Uses binary units with thresholds of 2^30, 2^20 and 2^10 bytes. Example: 1536 with 1
	 * fractional digit gives 1.5 plus the size_kb text. The number format follows the default
	 * locale, not currentLocale.
	 */
	@Override
	public String formatFileSize(long size, int fractionalDigits)
	{
		String suffix = "";		
		double value = 0.0;		
		if (size >= 1073741824)
		{
			value = ((double)size) / 1024.0 / 1024.0 / 1024.0;
			suffix = this.getString("size_gb");
		}
		else if (size >= 1048576)
		{
			value = ((double)size) / 1024.0 / 1024.0;
			suffix = this.getString("size_mb");
		}
		else if (size >= 1024)
		{
			value = ((double)size) / 1024.0;
			suffix = this.getString("size_kb");
		}
		else
		{
			value = ((double)size);
			suffix = this.getString("size_byte");			
		}
		
		// Minimum and maximum are both set to fractionalDigits, so whole values still show
		// trailing zeros, such as 2.0.
		java.text.NumberFormat formatter = java.text.NumberFormat.getNumberInstance();
		formatter.setMinimumFractionDigits(fractionalDigits);
		formatter.setMaximumFractionDigits(fractionalDigits);
		
		StringBuilder result = new StringBuilder();
		result.append(formatter.format(value));
		result.append(" ");
		result.append(suffix);
		
		return result.toString();
	}

	@Override
	public String formatElapsed(long millis)
	{
		StringBuilder result = new StringBuilder();
		java.text.NumberFormat formatter = java.text.NumberFormat.getInstance();
		// Under 10 seconds one decimal place is allowed. From 10 seconds on, the value is shown
		// whole.
		int num = (millis < 10 * 1000) ? 1 : 0;
		formatter.setMaximumFractionDigits(num);
		formatter.setMinimumFractionDigits(0);
		
		double value = millis;
		value /= 1000.0;
		
		// Plural is decided from whole tenths of a second. Only a value from 1.0 up to but not
		// including 1.1 seconds gives t = 10 and the singular key. Example: 1000 ms is singular
		// and 1500 ms is plural.
		int t = (int)(10.0 * value);
		boolean plural = (t != 10);
		
		result.append(formatter.format(value));
		result.append("\u00A0");
		result.append(getString(plural ? "seconds_long_plural" : "seconds_long_singular"));
		
		return result.toString();
	}

	/**
	 * For type 0, the checks run in this order: not activated, statuses hidden, gagged, muted, not
	 * a contact, then availability. An availability outside 1–5 reads as offline.
	 */
	@Override
	public String formatContactState(int type, int availability, boolean activated, boolean contact, boolean showStatuses, boolean muted, boolean gag)
	{
		switch (type)
		{
			case 0:
				if (!activated)
				{
					return getString("status_awaiting_authorization");
				}
				else
				{
					if (!showStatuses)
					{
						return getString("status_untrusted");
					}
					else if (gag)
					{
						return getString("status_gagged");
					}
					else if (muted)
					{
						return getString("status_muted");
					}
					else if (!contact)
					{
						return getString("status_not_in_contacts");
					}
					else
					{
						switch (availability)
						{
							case 1:
								return getString("status_standby");
							case 2:
								return getString("status_available");
							case 3:
								return getString("status_busy");
							case 4:
								return getString("status_away");
							case 5:
								return getString("status_headphones");
							default:
								return getString("status_offline");
						}
					}
				}
			// Types 1, 3 and 4 share one mapping. Only availability 2 and 6 are told apart, and
			// every other value reads as disconnected.
			case 1:
			case 3:
			case 4:
				if (!contact)
				{
					return getString("status_not_in_contacts");
				}
				else
				{
					switch (availability)
					{
						case 2:
							return getString("status_channel_online");
						case 6:
							return getString("status_channel_connecting");
						default:
							return getString("status_channel_disconnected");
					}						
				}
		}
		// Any type other than 0, 1, 3 or 4 gives null, so callers must handle a missing label.
		return null;
	}

	/**
	 * Shows at most two units, with the "ago" suffix, and hides a zero seconds value.
	 */
	@Override
	public String formatTimeFuzzy(long millis, boolean roundHours)
	{
		return formatTimeAgo(millis, 2, true, true, roundHours);
	}

	/**
	 * Shows only the largest unit, with the "ago" suffix.
	 */
	@Override
	public String formatRelativeTime(long millis)
	{
		return formatTimeAgo(millis, 1, true, true, false);
	}
	
	/**
	 * Fills the "time_left" template's %time% with up to two units and no "ago" suffix. If the
	 * template is missing, getString returns the key, which has no placeholder.
	 */
	@Override
	public String formatDate(long millis)
	{
		String entry = this.getString("time_left");
		String formatted = formatTimeAgo(millis, 2, false, true, false);
		entry = entry.replace("%time%", formatted);

		return entry;
	}
	
	/**
	 * Uses grouping from the default locale. Example: 12345 shows as "12,345" in an English
	 * locale, followed by the milliseconds text.
	 */
	@Override
	public String formatTimestamp(long millis)
	{
		StringBuilder sb = new StringBuilder();
		java.text.NumberFormat formatter = java.text.NumberFormat.getInstance();
		sb.append(formatter.format(millis));
		sb.append("\u00A0");
		sb.append(this.getString("milliseconds"));
		
		return sb.toString();
	}
	
	/**
	 * Only CONNECTED and DISCONNECTED have their own messages. Any other state, including null,
	 * gets the error text.
	 */
	@Override
	public String formatStatus(ConnectionState state, String hardwareName)
	{
		if (state == ConnectionState.CONNECTED)
		{
			return StringUtils.replaceAll(getString("toast_bt_ptt_connected"), "%name%", hardwareName);
		}
		else if (state == ConnectionState.DISCONNECTED)
		{
			return StringUtils.replaceAll(getString("toast_bt_ptt_disconnected"), "%name%", hardwareName);
		}
		else
		{
			return StringUtils.replaceAll(getString("toast_bt_ptt_error"), "%name%", hardwareName);
		}
	}

	/**
	 * Read without the lock, so during a reload it may already show the new value before strings
	 * is filled.
	 */
	@Override
	public String getDefaultName()
	{
		return currentLocale;
	}

	/**
	 * Lookup is tolerant. A missing key, a null table or an empty translation all return the key
	 * itself, which makes missing translations show up on screen.
	 */
	@Override
	public String getString(String key)
	{
		// Copying the field once means a table swapped mid-call by applyLocale cannot mix two
		// tables in one lookup.
		JSONObject strings = this.strings;
		String result = "";

		if (strings != null)
		{
			result = strings.optString(key, "");
		}

		if (result.isEmpty())
		{
			return key;
		}
		
		// Replaces each "%appname%" in turn with the default listener's session key, starting
		// again from the beginning of the string after each replacement.
		while (true)
		{
			int pos = result.indexOf("%appname%");
			if (pos < 0)
				break;
			result = result.substring(0, pos) + App.getDefaultListener().getSessionKey() + result.substring(pos + "%appname%".length());
		}
		
		return result;
	}

	/**
	 * A negative code returns null. Codes with no case, such as 4–6, 13 and 15, give
	 * error_unknown. Entries built with Clickify return a CharSequence with a link in place of
	 * %link%.
	 */
	@Override
	public CharSequence getErrorMessage(int error, AccountInfo accountInfo)
	{
		if (error < 0)
			return null;
		// A missing account falls back to the client listener. Only cases 12 and 33 use it.
		if (accountInfo == null)
		{
			accountInfo = App.getClientListener();
		}
		
		switch (error)
		{
			case 0:
				return Clickify.clickifyUrl(getString("error_sign_in_unavailable"), "%link%", getString("menu_open_browser"), NetworkConfig.getBrowserUrl());		        
			case 1:
			case 2:
				return getString("error_invalid_credentials");
			case 3:
				return getString("error_duplicate_username");
			case 7:
			case 8:
				return Clickify.clickifyUrl(getString("error_sign_in_error"), "%link%", getString("menu_open_browser"), NetworkConfig.getBrowserUrl());		        		        
			case 9:
			case 10:
				return getString("error_supernode_unavailable");
			case 11:
				return getString("error_kicked");
			// The account title serves as both the visible link text and the base of the tagged
			// URL.
			case 12:
				{
					String link = accountInfo.getTitle();
					String clicklink = UrlHelper.tagUrl(link, "error_update");
					return Clickify.clickifyUrl(getString("error_update"), "%link%", link, clicklink);
				}
			case 14:
				return getString("create_channel_duplicate");
			case 16:
				return getString("error_sign_in_busy");
			case 17:
				return getString("error_no_connection");
			case 18:
				return getString("error_license_problem");
			case 19:
				return getString("error_license_expired");
			// The same code shows different text depending on whether AppInfo reports the app as
			// ready.
			case 20:
				if (AppInfo.isAppReady())
				{
					return getString("error_wrong_network");
				}
				else
				{
					return getString("error_network_deleted");
				}
			case 21:
				return getString("error_network_suspended");
			case 23:
				return getString("error_account_creation_exceeded");
			case 24:
				return getString("error_invalid_username_character");
			case 25:
				return getString("error_daily_account_creation_exceeded");
			case 26:
				return getString("error_short_username");
			case 28:
				return getString("error_empty_username");
			case 29:
				return getString("error_empty_password");
			case 30:
				return getString("error_empty_network");
			case 31:
				return getString("error_invalid_network");
			case 32:
				{
					String link = UrlHelper.tagUrl("http://company.example/tos.htm", "error_banned");
					return Clickify.clickifyUrl(getString("error_banned"), "%link%", getString("profile_tos"), link);
				}
			case 33:
				{
					String link = accountInfo.getDisplayName();
					String clicklink = UrlHelper.tagUrl(link, "error_brute_force");
					return Clickify.clickifyUrl(getString("error_brute_force"), "%link%", getString("login_forgot_password"), clicklink);
				}
			case 34:
				return Clickify.clickifyUrl(getString("error_sign_in_hotspot_auth"), "%link%", getString("menu_open_browser"), NetworkConfig.getBrowserUrl());		        		        
			case 35:
				return getString("error_tls_error");
			case 37:
				return getString("error_invalid_email");
			case 39:
				return getString("error_bad_connection");
			case 40:
				return getString("create_channel_no_verified_phone");
			case 42:
				return getString("error_device_id_mismatch");
			case 43:
				return getString("error_invalid_channel_name_or_description_character");
			case 44:
				return getString("error_full_name_not_provided");
			case 45:
				return getString("emergency_button_click_toast");
			case 46:
				return getString("error_photo_not_provided");
			case 47:
				return getString("2fa_code_needed");
			case 48:
				return getString("2fa_code_invalid");
			case 49:
				return getString("inactive_account");
			default:
				return getString("error_unknown");
		}
	}

	/**
	 * Only one message is returned, and the bits are checked in this order: 0x02, 0x01, 0x04,
	 * 0x08, 0x10. Example: result 0x05 gives only the too-short text. A result with none of these
	 * bits gives "".
	 */
	@Override
	public String formatPasswordResult(int result, AccountInfo accountInfo)
	{
		String error = "";
		// The too-long message always shows 255. The too-short minimum comes from
		// accountInfo.getCount().
		if ((result & 0x02) != 0)
		{
			error = getString("error_password_too_long");
			error = error.replace("%value%", String.valueOf(255));
		}
		else if ((result & 0x01) != 0)
		{
			if (accountInfo == null)
			{
				accountInfo =  App.getClientListener();
			}
			
			error = getString("error_password_too_short");
			error = error.replace("%value%", String.valueOf(accountInfo.getCount()));		
		}
		else if ((result & 0x04) != 0)
		{
			error = getString("error_password_missing_non_alpha");
		}
		else if ((result & 0x08) != 0)
		{
			error = getString("error_password_missing_number");
		}			
		else if ((result & 0x10) != 0)
		{
			error = getString("error_password_missing_upper_lower");
		}
		
		return error;
	}

	/**
	 * Only the exact tags "admin" and "mute" map to labels. Any other tag gives null, and a null
	 * tag throws at the first equals call.
	 */
	@Override
	public String formatDisplayName(String tag)
	{
		if (tag.equals("admin"))
		{
			return this.getString("details_all_admins");
		}
		else if (tag.equals("mute"))
		{
			return this.getString("details_all_untrusted");
		}
		else
		{
			return null;
		}		
	}
	
	/**
	 * name is the contact's display name, or "" if it has none. It fills %channel% in most cases
	 * and %user% in cases 4 and 5. Case 45 uses the user argument instead. An empty moderator
	 * picks a "_no_mod" or non-"_by" key, and a positive timeout picks a duration key with a
	 * two-unit time. Unknown ids give "".
	 */
	@Override
	public String formatToast(int id, Contact contact, String user, String moderator, long timeout)
	{
		String name = ContactNames.getContactDisplayNameOrEmpty((app.roster.Contact) contact);
		
		switch (id)
		{
			case 1:
				return getString("toast_direct_communication_prohibited"); 
			case 2:
				return getString("toast_auto_busy_on"); 
			case 3:
				return getString("toast_auto_busy_off");
			case 4:
				return formatUserChannelString("toast_call_alert_failed", null, null, name);
			case 5:
				return formatUserChannelString("toast_send_image_failed", null, null, name);
			case 6:
				return StringUtils.replaceAll(getString("toast_channel_busy"), "%channel%", name);
			case 7:
				return StringUtils.replaceAll(getString("toast_channel_full"), "%channel%", name);
			case 8:
				return StringUtils.replaceAll(getString("toast_channel_speeding"), "%channel%", name);
			case 9:
				return StringUtils.replaceAll(getString("toast_channel_readonly"), "%channel%", name);
			case 10:
				{
					String result = StringUtils.replaceAll(getString("toast_channel_penalty"), "%channel%", name);
					result = StringUtils.replaceAll(result, "%remaining%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
			case 11:
				return StringUtils.replaceAll(getString("toast_channel_no_recipient"), "%channel%", name);
			case 12:
				return StringUtils.replaceAll(getString("toast_channel_no_host"), "%channel%", name);
			case 13:
				return StringUtils.replaceAll(getString("toast_channel_empty"), "%channel%", name);
			case 14:
				return StringUtils.replaceAll(getString("toast_channel_closed"), "%channel%", name);
			case 15:
				return StringUtils.replaceAll(getString("toast_channel_empty_messages"), "%channel%", name);
			// A timeout of 0 or less means no end time is shown.
			case 16:
				if (timeout > 0)
				{
					String result = formatUserChannelString("toast_channel_blocked_duration", name, moderator, null);
					result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
				else
				{
					return formatUserChannelString("toast_channel_blocked", name, moderator, null);
				}
			case 17:
				if (timeout > 0)
				{
					if (ImageUtils.isEmpty(moderator)) 
					{
						String result = formatUserChannelString("toast_channel_blocked_user_duration_no_mod", name, moderator, user);
						result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
						return result;
					}
					else
					{
						String result = formatUserChannelString("toast_channel_blocked_user_duration", name, moderator, user);
						result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
						return result;
					}
				}
				else
				{
					if (ImageUtils.isEmpty(moderator)) 
					{
						return formatUserChannelString("toast_channel_blocked_user_no_mod", name, moderator, user);
					}
					else
					{
						return formatUserChannelString("toast_channel_blocked_user", name, moderator, user);
					}
				}
			case 18:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_unblocked_user_no_mod", name, moderator, user);
				}
				else 
				{
					return formatUserChannelString("toast_channel_unblocked_user", name, moderator, user);
				}
			case 19:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_add_mod", name, moderator, null);
				}
				else
				{
					return formatUserChannelString("toast_channel_add_mod_by", name, moderator, null);
				}
			case 20:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_add_mod_user", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_add_mod_user_by", name, moderator, user);
				}				
			case 21:
				return formatUserChannelString("toast_channel_rem_mod", name, moderator, null);
			case 22:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_rem_mod_user", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_rem_mod_user_by", name, moderator, user);
				}
			case 23:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_add_admin", name, moderator, null);
				}
				else
				{
					return formatUserChannelString("toast_channel_add_admin_by", name, moderator, null);
				}
			case 24:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_add_admin_user", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_add_admin_user_by", name, moderator, user);
				}				
			case 25:
				return formatUserChannelString("toast_channel_rem_admin", name, moderator, null);
			case 26:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_rem_admin_user", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_rem_admin_user_by", name, moderator, user);
				}
			case 27:
				if (ImageUtils.isEmpty(moderator))
				{
					return formatUserChannelString("toast_channel_add_trust_no_mod", name, moderator, null);
				}
				else
				{
					return formatUserChannelString("toast_channel_add_trust", name, moderator, null);	
				}
			case 28:
				if (ImageUtils.isEmpty(moderator))
				{
					return formatUserChannelString("toast_channel_add_trust_user_no_mod", name, moderator, user);
				}
				else
				{ 
					return formatUserChannelString("toast_channel_add_trust_user", name, moderator, user);
				}
			case 29:
				return formatUserChannelString("toast_channel_rem_trust_no_mod", name, moderator, null);
			case 30:
				if (ImageUtils.isEmpty(moderator))
				{
					return formatUserChannelString("toast_channel_rem_trust_user_no_mod", name, moderator, user);
				}
				else
				{ 
					return formatUserChannelString("toast_channel_rem_trust_user", name, moderator, user);
				}
			case 31:
				if (timeout > 0)
				{
					String result = formatUserChannelString("toast_channel_gagged_duration", name, moderator, null);
					result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
				else
				{
					return formatUserChannelString("toast_channel_gagged", name, moderator, null);			
				}
			case 32:
				if (timeout > 0)
				{
					if (ImageUtils.isEmpty(moderator))
					{
						String result = formatUserChannelString("toast_channel_gagged_user_duration_no_mod", name, moderator, user);
						result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
						return result;					
					}
					else
					{
						String result = formatUserChannelString("toast_channel_gagged_user_duration", name, moderator, user);
						result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
						return result;
					}
				}
				else
				{
					if (ImageUtils.isEmpty(moderator))
					{
						return formatUserChannelString("toast_channel_gagged_user_no_mod", name, moderator, user);
					}
					else
					{
						return formatUserChannelString("toast_channel_gagged_user", name, moderator, user);
					}
				}
			case 33:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_ungagged", name, moderator, null);
				}
				else
				{
					return formatUserChannelString("toast_channel_ungagged_by", name, moderator, null);
				}
			case 34:
				if (ImageUtils.isEmpty(moderator)) 
				{
					return formatUserChannelString("toast_channel_ungagged_user_no_mod", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_ungagged_user", name, moderator, user);
				}
			case 35:
				return formatUserChannelString("toast_channel_kicked", name, moderator, null);
			case 36:
				if (ImageUtils.isEmpty(moderator))
				{
					return formatUserChannelString("toast_channel_kicked_user_no_mod", name, moderator, user);
				}
				else
				{
					return formatUserChannelString("toast_channel_kicked_user", name, moderator, user);
				}
			// Cases 37–39 fill only %channel% and %time%. Moderator and user are not used.
			case 37:
				if (timeout > 0)
				{
					String result = StringUtils.replaceAll(getString("toast_channel_blocked_remaining"), "%channel%", name);
					result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
				return StringUtils.replaceAll(getString("toast_channel_blocked"), "%channel%", name);
			case 38:
				if (timeout > 0)
				{
					String result = StringUtils.replaceAll(getString("toast_channel_gagged_remaining"), "%channel%", name);
					result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
				return StringUtils.replaceAll(getString("toast_channel_gagged"), "%channel%", name);
			case 39:
				if (timeout > 0)
				{
					String result = StringUtils.replaceAll(getString("toast_channel_gagged_images_remaining"), "%channel%", name);
					result = StringUtils.replaceAll(result, "%time%", formatTimeAgo(timeout, 2, false, true, false));
					return result;
				}
				return StringUtils.replaceAll(getString("toast_channel_gagged_images"), "%channel%", name);				
			case 40:
				return StringUtils.replaceAll(getString("toast_channel_no_moderator"), "%channel%", name);
			case 41:
				return StringUtils.replaceAll(getString("toast_channel_cant_talk"), "%channel%", name);
			case 42:
				return StringUtils.replaceAll(getString("toast_channel_readonly_images"), "%channel%", name);
			case 43:
				return StringUtils.replaceAll(getString("toast_channel_cant_send_images"), "%channel%", name);			
			case 44:
				return formatUserChannelString("overlay_toggle_only", name, moderator, null);				
			case 45:
				return StringUtils.replaceAll(getString("toast_user_not_contact_user"), "%user%", user);				
			case 46:
				return getString("2fa_code_sent");
			// Unlike getErrorMessage, unknown ids give an empty string rather than a fallback
			// message.
			default:
				return "";
		}
	}

	/**
	 * A null appName becomes "". The "is_available" text is appended directly after the version,
	 * so any spacing must come from the translation itself.
	 */
	@Override
	public String formatAppVersion(String appName, String version)
	{
		if (appName == null)
		{
			appName = "";
		}

		StringBuilder result = new StringBuilder();
		TextBuilders.appendThree(result, appName, " ", version);
		String label = getString("is_available");
		result.append(label);

		return result.toString();
	}
	
	/**
	 * Does the same as onReady: it runs applyLocale on the scheduler, which reloads only if the
	 * resolved file changed.
	 */
	@Override
	public void onFailed()
	{
		TaskScheduler.getInstance().execute(new Action()
		{
			@Override
			public void run()
			{
				applyLocale();
			}
		}, "load locale");
	}
	
}
