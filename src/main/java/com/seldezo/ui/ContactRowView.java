/*
 * Contact row presenter with a check box. The checked flag and the check box visibility are kept
 * as state and applied each time createView binds a row. createView inflates an
 * orientation-specific layout when no view is recycled, lets the base presenter bind it, then
 * syncs the check box.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lanrinex.pocid.R;

public class ContactRowView extends ContactRowPresenter
{
	public void setCheckVisible(boolean visible)
	{
		this.checkVisible = visible;
	}
	
	public boolean getLastAddress()
	{
		return this.checked;
	}
	
	/**
	 * A null view only updates the stored flag; otherwise the row's check box is set as well.
	 */
	public void setChecked2(boolean checked, View view)
	{
		this.checked = checked;
		
		if (view != null)
		{
			((CheckBox)view.findViewById(R.id.check)).setChecked(this.checked);
		}
	}
	
	@Override
	public void reset()
	{
		// Restores the defaults: unchecked, with the check box shown.
		super.reset();
		this.checked = false;
		this.checkVisible = true;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View createView(View view, ViewGroup parent)
	{
		Context context = parent.getContext();

		if (view == null)
		{
			boolean landscape = SeldezoBaseApplication.isLandscape();
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new view is inflated only when none is recycled; the layout follows the current
			// orientation.
			view = inflater.inflate(landscape? R.layout.contact_landscape : R.layout.contact_portrait, null);
		}
		
		view.setTag(null);
		
		super.createView(view, parent);
		
		View parentBox = view.findViewById(R.id.check_parent);
		
		setChecked2(this.checked, view);
	
		// INVISIBLE rather than GONE keeps the check box's space, so rows line up whether or not
		// it shows.
		parentBox.setVisibility(checkVisible ? View.VISIBLE : View.INVISIBLE);
		
		return view;
	}
	
	private boolean checked;
	private boolean checkVisible = true;
}
