/*
 * Turns category codes into display names for profile values. A static CategoryLoader, created
 * lazily by refresh on the main thread, holds the categories fetched for the current default
 * network. getCategoryName searches that list only when it was loaded for the same network,
 * ignoring case. Otherwise it falls back to localized names for eleven known codes, then to the
 * code itself. Until refresh has run, getCategories returns null.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.SeldezoBaseApplication;

import app.cache.CategoryLoader;
import app.text2.Strings;
import app.session.ObjectArrayList;

/**
 * An object that formats channel category codes into display names.
 */
public class CategoryFormatter implements ProfileValueFormatter
{
	/**
	 * Shared by every instance and static method; it stays null until refresh first runs and is
	 * only assigned inside refresh.
	 */
	private static CategoryLoader categories;
	
	/**
	 * Refreshes the category data on the main thread; runs the callbacks before and after loading.
	 */
	public static void refresh(final Runnable beforeCallback, final Runnable afterCallback)
	{
        Thread ui = SeldezoBaseApplication.getInstance().getMainLooper().getThread();
        // When called off the main thread, the method reposts itself with the same callbacks and
        // returns at once, so the loader is only created and checked on the main thread.
        if (ui.getId() != Thread.currentThread().getId())
        {
        	SeldezoBaseApplication.getInstance().runOnUiThread(()->refresh(beforeCallback, afterCallback), 0);
        	return;
        }
		if (categories == null)
		{
			categories = new CategoryLoader();
		}
		String network = AppGlobals.getNetworkFactory().getDefaultName();
		// A reload happens when the data belongs to another network or is stale. In that case
		// beforeCallback runs first and afterCallback is handed to the loader; otherwise
		// afterCallback runs straight away.
		if (!categories.isLoadedFor(network) || categories.isStale())
		{
     		if (beforeCallback != null)
				beforeCallback.run();
			categories.loadCategories(network, SeldezoBaseApplication.getInstance(), afterCallback);
		}
		else
		{
			if (afterCallback != null)
				afterCallback.run();
		}
	}
	
	/**
	 * Returns the current category data. To be called after refresh issues a notification to the client that the operation has been completed. 
	 * @return the loaded categories or null
	 */
	public static ObjectArrayList getCategories()
	{
		// The static field is read once into a local, so the null check and the call use the same
		// object.
		CategoryLoader categories = CategoryFormatter.categories;
		return (categories != null ? categories.getCategories() : null);
	}
	
	public static String getCategoryName(String code)
	{
		if (code == null)
			return null;
		
		// Use server-returned list if we have one, otherwise fall back to the built-in names
		ObjectArrayList categories = CategoryFormatter.categories != null ? CategoryFormatter.categories.getCategories() : null;
		String lastNetwork = CategoryFormatter.categories != null ? CategoryFormatter.categories.getLoadedChannel() : null;
		String defaultNetwork = AppGlobals.getNetworkFactory().getDefaultName();
		// A null loaded network is replaced before comparing so equalsIgnoreCase is never called
		// on null. A list loaded for one network is ignored once the default network changes.
		boolean ok = (lastNetwork == null ? "" : lastNetwork).equalsIgnoreCase(defaultNetwork);
		if (!ok)
			categories = null;
		if (categories != null)
		{
			// The scan runs while holding the list's monitor, and the first entry whose code
			// matches decides the outcome.
			synchronized (categories)
			{
				for (int i = 0; i < categories.size(); i++)
				{
					CategoryLoader.ChannelCategory category = (CategoryLoader.ChannelCategory)categories.get(i);
					if (category.matchesCode(code))
					{
						String displayName = category.getDisplayName();
						// A match with an empty display name ends the scan and drops to the
						// built-in names instead of trying later entries.
						if (!StringUtils.isEmpty(displayName))
							return displayName;
						break;
					}
				}
			}
		}
		Strings networkFactory = AppGlobals.getNetworkFactory();
		// Built-in codes compare ignoring case, so "Sports" gives the localized
		// profile_category_sports string.
		if (app.session.StringUtils.compareIgnoreCase(code, "news") == 0)
			return networkFactory.getString("profile_category_news");
		if (app.session.StringUtils.compareIgnoreCase(code, "politics") == 0)
			return networkFactory.getString("profile_category_politics");
		if (app.session.StringUtils.compareIgnoreCase(code, "sports") == 0)
			return networkFactory.getString("profile_category_sports");
		if (app.session.StringUtils.compareIgnoreCase(code, "humor") == 0)
			return networkFactory.getString("profile_category_humor");
		if (app.session.StringUtils.compareIgnoreCase(code, "local") == 0)
			return networkFactory.getString("profile_category_local");
		if (app.session.StringUtils.compareIgnoreCase(code, "religion") == 0)
			return networkFactory.getString("profile_category_religion");
		if (app.session.StringUtils.compareIgnoreCase(code, "technology") == 0)
			return networkFactory.getString("profile_category_technology");
		if (app.session.StringUtils.compareIgnoreCase(code, "health") == 0)
			return networkFactory.getString("profile_category_health");
		if (app.session.StringUtils.compareIgnoreCase(code, "dating") == 0)
			return networkFactory.getString("profile_category_dating");
		if (app.session.StringUtils.compareIgnoreCase(code, "cars") == 0)
			return networkFactory.getString("profile_category_cars");
		if (app.session.StringUtils.compareIgnoreCase(code, "marketplace") == 0)
			return networkFactory.getString("profile_category_marketplace");
		// Unknown codes are shown exactly as given.
		return code;
	}

	@Override
	public String formatValue(String value)
	{
		// A null value gives null.
		return getCategoryName(value);
	}

	@Override
	public String getNotSetText()
	{
		// The placeholder for an unset category is a localized string.
		return AppGlobals.getNetworkFactory().getString("profile_property_not_set");
	}
}
