/*
 * Turns language codes into display names and sorts lists of codes for profile values. A static
 * ContactLanguageCache, created lazily by refresh on the main thread, holds the languages fetched
 * for the current default network. getLanguageName prefers a matching cache entry loaded for that
 * same network. Otherwise it asks java.util.Locale for the name and capitalizes its first letter.
 * getLanguages and sortLanguages use the cache's default list until refresh has created the cache.
 */
package com.seldezo.ui.pickers;

import com.seldezo.core.AudioUtils;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.SeldezoBaseApplication;

import app.cache.ContactLanguageCache;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An object that formats iso language code values into a local language name.
 */
public class LanguageFormatter implements ProfileValueFormatter
{
	/**
	 * Shared by every static call; it stays null until refresh first runs and is only assigned
	 * inside refresh.
	 */
	private static ContactLanguageCache languages;

	/**
	 * Refreshes the language data on the main thread; runs the callbacks before and after loading.
	 */
	public static void refresh(final Runnable beforeCallback, final Runnable afterCallback)
	{
        Thread ui = SeldezoBaseApplication.getInstance().getMainLooper().getThread();
        // When called off the main thread, the method reposts itself with the same callbacks and
        // returns, so the cache is only created and checked on the main thread.
        if (ui.getId() != Thread.currentThread().getId())
        {
        	SeldezoBaseApplication.getInstance().runOnUiThread(()->refresh(beforeCallback, afterCallback), 0);
        	return;
        }
		if (languages == null)
		{
			languages = new ContactLanguageCache();
		}
		String network = AppGlobals.getNetworkFactory().getDefaultName();
		// A refetch happens when the data belongs to another network or is stale. In that case
		// beforeCallback runs first and afterCallback goes to the cache; otherwise afterCallback
		// runs at once.
		if (!languages.isLoadedFor(network) || languages.isStale())
		{
     		if (beforeCallback != null)
				beforeCallback.run();
			languages.fetchLanguages(network, SeldezoBaseApplication.getInstance(), afterCallback);
		}
		else
		{
			if (afterCallback != null)
				afterCallback.run();
		}
	}
	
	public static String getLanguageName(String code)
	{
		if (code == null)
			return null;
		
		// Use server-returned list if we have one, otherwise fall back to the system locale names
		List<ContactLanguageCache.Language> languages = LanguageFormatter.languages != null ? LanguageFormatter.languages.getLanguages() : null;
		String lastNetwork = LanguageFormatter.languages != null ? LanguageFormatter.languages.getLoadedFor() : null;
		String defaultNetwork = AppGlobals.getNetworkFactory().getDefaultName();
		// A null loaded network is replaced before comparing so equalsIgnoreCase is never called
		// on null; a cache loaded for another network is ignored.
		boolean ok = (lastNetwork == null ? "" : lastNetwork).equalsIgnoreCase(defaultNetwork);
		if (!ok)
			languages = null;
		if (languages != null)
		{
			for (int i = 0; i < languages.size(); i++)
			{
				ContactLanguageCache.Language lang = languages.get(i);
				if (lang.matchesCode(code))
				{
					String displayName = lang.getDisplayName();
					if (!StringUtils.isEmpty(displayName))
						return displayName;
					// A match with an empty display name ends the scan and falls through to the
					// Locale name.
					break;
				}
			}
		}
		String locale = null;
		if (!StringUtils.isEmpty(code))
		{
			try 
			{
				// The name is given in the locale built from the factory's default name and
				// lower-cased first; with an English display locale, "de" gives "german". Any
				// throwable returns the raw code.
				locale = StringUtils.toLowerCaseNormalized(new Locale(code).getDisplayLanguage(new Locale(AppGlobals.getNetworkFactory().getDefaultName())));
			}
			catch (Throwable t)
			{
				return code;
			}
		}
		// Only the first character is upper-cased, so "german" becomes "German". A code Locale
		// cannot name comes back as itself, so "xx" would show as "Xx".
		if (locale != null && locale.length() != 0)
			return StringUtils.toUpperChars(locale.substring(0, 1)) + locale.substring(1);
		return code;
	}
	
	/**
	 * Returns the current language data. To be called after refresh issues a notification to the client that the operation has been completed. 
	 * @return a fixed snapshot of languages
	 */
	public static List<ContactLanguageCache.Language> getLanguages()
	{
		ContactLanguageCache languages = LanguageFormatter.languages;
		// Before any refresh, this returns the cache class's default list rather than null.
		return (languages != null ? languages.getLanguages() : ContactLanguageCache.getDefaultLanguages());
	}
	
	public static String[] sortLanguages(String[] source)
	{
		if (source == null)
			return null;
		List<ContactLanguageCache.Language> languages = LanguageFormatter.languages != null ? LanguageFormatter.languages.getLanguages() : ContactLanguageCache.getDefaultLanguages();
		// The list is sorted with the same name comparator that the findSorted lookups below are
		// given.
		Collections.sort(languages, ContactLanguageCache.Language.getNameComparator());
		ButtonList sorted = new ButtonList();
		for (String code : source)
		{
			if (StringUtils.isEmpty(code))
				continue;
			// Each code is looked up through a probe Language built from the code alone. A
			// regional code such as "pt-BR" with no entry falls back to "pt"; a leading '-' is not
			// split, because the index must be above 0.
			ContactLanguageCache.Language lang = (ContactLanguageCache.Language)AudioUtils.findSorted(ContactLanguageCache.Language.getNameComparator(), languages, new ContactLanguageCache.Language(code, null));
			if (lang == null)
			{
				// Fall back to the base language of a regional code
				int index = code.indexOf('-');
				if (index > 0)
				{
					lang = (ContactLanguageCache.Language)AudioUtils.findSorted(ContactLanguageCache.Language.getNameComparator(), languages, new ContactLanguageCache.Language(code.substring(0, index), null));
				}
			}
			// Codes with no match are dropped, and the matched entry's own code is kept, so
			// "pt-BR" may come out as "pt".
			if (lang != null)
				sorted.add(lang.getCode());
		}
		// The codes are ordered ignoring case, then passed to removeDuplicates with the same
		// case-insensitive order.
		sorted.sort(app.session.StringUtils.getCaseInsensitiveOrder());
		AudioUtils.removeDuplicates(app.session.StringUtils.getCaseInsensitiveOrder(),  sorted);
		// Empty input or no matches give an empty array, while null input returns null earlier.
		String[] ss = new String[sorted.size()];
		for (int i = 0; i < sorted.size(); i++)
		{
			ss[i] = (String)sorted.get(i);
		}
		return ss;
	}

	@Override
	public String formatValue(String value)
	{
		return getLanguageName(value);
	}

	@Override
	public String getNotSetText() 
	{
		return AppGlobals.getNetworkFactory().getString("profile_property_not_set");
	}
}
