/*
 * Shows a list menu as an AlertDialog whose rows come from the abstract item methods.
 * createMenuDialog wraps each position in a MenuRowAdapter inside an ItemListAdapter, and each
 * row's createView inflates the item layout, calls bindItem and sets the view's enabled state from
 * isItemEnabled. A click on an enabled row calls onItemSelected and, when dismissOnSelect is set,
 * closes the menu. refreshItems rebuilds the rows from getItemCount with the layout stored by
 * createMenuDialog, and closes the menu when the count drops to zero.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.core.audio.AudioRouter;
import app.device.WindowHelper;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.LogKt;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuDialog extends BaseDialog
{
    /**
     * When true, an item click closes the menu after onItemSelected.
     */
    private final boolean dismissOnSelect;

	public MenuDialog(boolean dismissOnSelect, boolean canceledOnTouchOutside)
	{
		super(canceledOnTouchOutside);
		this.dismissOnSelect = dismissOnSelect;
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}

	public MenuDialog(boolean dismissOnSelect, boolean canceledOnTouchOutside, boolean hasPositiveButton, boolean hasNegativeButton)
	{
	    super(canceledOnTouchOutside, hasPositiveButton, hasNegativeButton);
		this.dismissOnSelect = dismissOnSelect;
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		this.hasPositiveButton = hasPositiveButton;
		this.hasNegativeButton = hasNegativeButton;
	}

	public abstract int getItemCount();
	public abstract void bindItem(View view, int position);
	public abstract void onItemSelected(View view, int position);

	/**
	 * Disabled rows are drawn disabled, and the list's click listener ignores them.
	 */
	public boolean isItemEnabled(int position)
	{
		return true;
	}
	
	public void refreshItems()
	{	
		if (alertDialog == null)
		{
			return;
		}
		
		ItemListAdapter baseAdapter = ListViews.getBaseAdapter(alertDialog.getListView());
		
		if (baseAdapter == null)
		{
		    return;
		}
		
        List<ItemListAdapter.ListItem> items = new ArrayList<>();
        int count = getItemCount();
        
        // An empty menu is closed through dismissAndClear, which runs onDismissed but skips the
        // dismiss listener.
        if (count < 1)
        {
            dismissAndClear();
            return;
        }
        
        for (int i = 0; i < count; i++)
        {
            // Rows reuse the itemLayout saved by createMenuDialog and take the dialog's context.
            items.add(new MenuRowAdapter(alertDialog.getContext(), itemLayout, i));
        }
        
        baseAdapter.setItems(items);
		// Invalidation makes the list drop its row views and rebuild them from the new items.
		baseAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Creates and shows in one step; returns null when there are no items, the context is null, or
	 * show throws (the error is logged).
	 */
	public Dialog showMenu(Context context, CharSequence title, int itemLayout)
	{
		Dialog dialog = createMenuDialog(context, title, itemLayout);
		if (dialog == null)
		{
			return null;
		}

		try
		{
			dialog.show();
		}
		catch (Throwable e)
		{
			LogKt.logError("Can't show the menu", e);
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Layout resource of each row, saved by createMenuDialog so refreshItems can rebuild rows.
	 */
	private int itemLayout;
	
	public void refreshList()
	{
	    if(alertDialog == null)
        {
	        return;
        }
		// Only invalidates the existing adapter; unlike refreshItems, the item count is not read
		// again.
		ListView list = alertDialog.findViewById(R.id.list);
		
		if(list != null)
		{
		    BaseAdapter baseAdapter = ListViews.getBaseAdapter(list);
		    
		    if(baseAdapter != null)
		    {
		        baseAdapter.notifyDataSetInvalidated();
		    }
		}
	}
	
	@SuppressLint("InflateParams")
	public Dialog createMenuDialog(Context context, CharSequence title, int itemLayout)
	{
		int count = getItemCount();
		// With no items or no context, nothing is built and alertDialog keeps its previous value.
		if ((count < 1) || (context == null))
		{
			return null;
		}
		
		this.itemLayout = itemLayout;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, isLightTheme(context) ? R.style.Dialog_White : R.style.Dialog_Black);
		
		ItemListAdapter adapter = new ItemListAdapter();

		List<ItemListAdapter.ListItem> items = new ArrayList<>();
		for (int i=0; i<count; i++)
		{
			items.add(new MenuRowAdapter(context, itemLayout, i));
		}

		adapter.setItems(items);
		
		// The null listener leaves item clicks to the listener installed on the list view below.
		builder.setAdapter(adapter, null);
		// The menu is always cancelable; BaseDialog's cancelable field is not applied here.
		builder.setCancelable(true);
		
		this.title = title;
		builder.setTitle(title);
		
		alertDialog = builder.create();

		AudioRouter router = Analytics.getAudioRouter();
		if (router != null)
		{
			// When an audio router exists, its getVolume value sets the volume control stream.
			alertDialog.setVolumeControlStream(router.getVolume());
		}
		
		if (alertDialog != null)
			alertDialog.setTitle((title != null) ? title : "");
		
		alertDialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
		    // The enabled state was put on the row view from isItemEnabled, so clicks on disabled
		    // rows do nothing.
		    if (view.isEnabled())
            {
                onItemSelected(view, position);
                // alertDialog is checked again because onItemSelected may already have dismissed
                // or released the menu.
                if (dismissOnSelect && alertDialog != null)
                {
                    try
                    {
                        alertDialog.dismiss();
                    }
                    catch (Throwable e)
                    {
                        LogKt.logError("Can't dismiss the menu", e);
                    }
		        }
		    }
		});
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				onShown();
				// Unlike BaseDialog, the callback is notified when the menu is shown, and the
				// dismiss listener below does not notify it.
				notifyCallback();
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Runs onDismissed once and clears alertDialog.
				releaseDialog();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				onCancelled();
			}
		});
		alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		
		Window window = alertDialog.getWindow();
		WindowHelper.INSTANCE.markRealWearWindow(window);
		
		return alertDialog;
	}
	
	/**
	 * One adapter row per position. isEnabled always returns true, so enabling is decided per view
	 * in createView.
	 */
	private class MenuRowAdapter implements ItemListAdapter.ListItem
	{
		private MenuRowAdapter(Context context, int layoutRes, int position)
		{
			this.context = context;
			this.layoutRes = layoutRes;
			this.position = position;
		}
		
		private final Context context;
		private final int layoutRes;
		private final int position;
		
		@Override
		public boolean isEnabled()
		{
			return true;
		}

		@Override
		public int getViewType()
		{
			return 0;
		}

		@Override
		public View createView(View view, ViewGroup parent)
		{
			// A recycled view is bound again instead of being inflated.
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(layoutRes, null);
			}
			
			MenuDialog.this.bindItem(view, position);
			view.setEnabled(isItemEnabled(position));
			return view;
		}	
	};	
}
