/*
 * Wraps an AppCompat AlertDialog whose lifetime it tracks in alertDialog: createDialogWithView
 * builds and wires the dialog, showDialog shows it, and the dismiss methods or the dismiss
 * listener clear the reference. Title, message, icon and cancelable are kept in fields, so values
 * set before the build are applied when the dialog is created and values set later go straight to
 * the live dialog. Buttons need a built dialog and are added only when enabled in the constructor.
 * Subclasses customise behaviour through the onShown, handleKeyDown, handleKeyUp, onDismissed and
 * onCancelled hooks, which the dialog's own listeners call.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.device.WindowHelper;

import com.seldezo.core.AttrResourceIds;
import com.seldezo.core.StyleResourceIds;

public class BaseDialog
{
	/**
	 * Both button flags stay false, so setPositiveButton and setNegativeButton do nothing for
	 * dialogs made this way.
	 */
	public BaseDialog(boolean canceledOnTouchOutside)
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}
	
	public BaseDialog(boolean canceledOnTouchOutside, boolean hasPositiveButton, boolean hasNegativeButton)
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		this.hasPositiveButton = hasPositiveButton;
		this.hasNegativeButton = hasNegativeButton;
	}
	
	/**
	 * Without this constructor callback stays null and notifyCallback returns at once.
	 */
	public BaseDialog(boolean canceledOnTouchOutside, boolean hasPositiveButton, boolean hasNegativeButton, DialogCallback callback)
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		this.hasPositiveButton = hasPositiveButton;
		this.hasNegativeButton = hasNegativeButton;
		this.callback = callback;
	}
	
	protected boolean canceledOnTouchOutside;
	protected boolean hasPositiveButton;
	protected boolean hasNegativeButton;
	
	public boolean isShowing()
	{
		// False when no dialog has been built yet or it has already been released.
		return (alertDialog != null) && alertDialog.isShowing();
	}

	protected AlertDialog alertDialog;
	protected DialogCallback callback;
	
	protected CharSequence title;
	protected CharSequence message;
	protected Drawable icon;
	/**
	 * Starts true; setCancelable stores the value so a dialog built later applies it.
	 */
	private boolean cancelable = true;	

	/**
	 * Extra entries merged into the dialog's saved instance state; null adds nothing.
	 */
	protected Bundle savedState;
	
	public Dialog getDialog()
	{
		return alertDialog;
	}
	
	/**
	 * Reads the boolean lightTheme attribute from the context's theme. A missing attribute or a
	 * RuntimeException gives false, which selects the black dialog style; the TypedArray is
	 * recycled in finally even when the read fails.
	 */
	protected boolean isLightTheme(Context context)
	{
		boolean white = false;
		TypedArray a = null;
		
		try
		{
			a = context.obtainStyledAttributes(
								new int[] { AttrResourceIds.lightTheme });
			white = a.getBoolean(0, false);
		}
		catch (RuntimeException _e)
		{
		}
		finally
		{
			if (a != null)
				a.recycle();
		}
		
		return white;
	}
	
	/**
	 * Same as createDialogWithView without the zero-height custom title.
	 */
	public Dialog createDialog(Context context, CharSequence message, View content)
	{
	    return createDialogWithView(context,message,content,false);
	}
	
	public Dialog createDialogWithView(Context context, CharSequence message, View content, boolean allowSwipe)
	{
		// A null context yields null and leaves any existing dialog reference untouched.
		if (context == null)
			return null;
		
		(alertDialog = new AlertDialog(context, isLightTheme(context) ? StyleResourceIds.Dialog_White : StyleResourceIds.Dialog_Black)
		{
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// AlertDialog's own key handling runs first, so the subclass hook only sees keys
				// the dialog did not consume.
				if (super.onKeyDown(keyCode, event))
					return true;
				
				if (handleKeyDown(keyCode, event))
					return true;
				
				return false;
			}
			
			@Override
			public boolean onKeyUp(final int keyCode, final KeyEvent event)
			{
				if (super.onKeyUp(keyCode, event))
				{
					return true;
				}

				if (handleKeyUp(keyCode, event))
				{
					return true;
				}

				return false;
			}
			
			@Override
			public Bundle onSaveInstanceState()
			{
				Bundle saved = super.onSaveInstanceState();
				// Subclass entries are added on top of the framework's state, so a shared key ends
				// up with the subclass value.
				if (savedState != null)
				{
					saved.putAll(savedState);
				}

				return saved;
			}
		})
		.setView(content);
		
		// Applies a cancelable value that was set before the dialog existed.
		alertDialog.setCancelable(cancelable);
		
		if(allowSwipe)
		{
		    // A zero-height custom title replaces the standard title area, and the content view is
		    // set again afterwards.
		    View customTitle = new View(context);
            customTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            alertDialog.setCustomTitle(customTitle);
            alertDialog.setView(content);
		}
		
		if (context instanceof Activity)
		{
			// Volume keys pressed in the dialog control the same audio stream as the owning
			// activity.
			alertDialog.setVolumeControlStream(((Activity)context).getVolumeControlStream());
		}
		
		// The message argument becomes the title, while the body comes from the message field set
		// by setMessage; a null title is shown as an empty string.
		title = message;
		
		if (alertDialog != null)
			alertDialog.setTitle((message != null) ? message : "");
		
		if (alertDialog != null)
			alertDialog.setMessage(this.message);
		
		alertDialog.setIcon(this.icon);
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				onShown();
			}
		});
		
		// A normal dismissal releases the dialog, which runs onDismissed and clears the reference,
		// then tells the callback (whose screen closes with its dialog).
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				releaseDialog();
				notifyCallback();
			}
		});
		
		// Android dismisses a dialog after cancelling it, so onCancelled is followed by the
		// dismiss path above.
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
		WindowHelper.markRealWearWindow(window);
		
		return alertDialog;
	}
	
	protected void notifyCallback()
	{
		if (callback == null)
			return;
		
		callback.onCallback();
	}
	
	/**
	 * Returns at once once released, so a second call does not repeat onDismissed.
	 */
	protected void releaseDialog()
	{
		if (alertDialog == null)
			return;
		
		onDismissed();
		alertDialog = null;
	}
	
	/**
	 * A normal dismissal: the dismiss listener stays attached, so releaseDialog and onDismissed
	 * run as for a dismissal by the user.
	 */
	public void dismiss()
	{
		if (alertDialog == null)
			return;
		
		try
		{
			// The reference is cleared by the dismiss listener, not here; any Throwable from
			// dismiss is swallowed.
			alertDialog.dismiss();
		}
		catch (Throwable _t)
		{ }
	}
	
	/**
	 * Removing the dismiss listener first means neither onDismissed nor the callback runs; the
	 * reference is dropped here directly.
	 */
	public void dismissDialog()
	{
		if (alertDialog == null)
			return;
		
		alertDialog.setOnDismissListener(null);
		
		try
		{
			alertDialog.dismiss();
		}
		catch (Throwable _t)
		{ }
		
		alertDialog = null;
	}
	
	/**
	 * Like dismissDialog, but onDismissed still runs; the callback is not notified.
	 */
	public void dismissAndClear()
	{
		if (alertDialog == null)
			return;
		
		alertDialog.setOnDismissListener(null);
		
		try
		{
			alertDialog.dismiss();
		}
		catch (Throwable _t)
		{ }
		
		onDismissed();
		
		alertDialog = null;
	}
	
    /**
     * Stored so a dialog built later shows it; a live dialog is updated at once.
     */
    public void setMessage(CharSequence message)
	{
		this.message = message;
		
		if (alertDialog != null)
			alertDialog.setMessage(message);
	}
	
	public void setIcon(Drawable drawable)
	{
		this.icon = drawable;
		
		if (alertDialog == null)
			return;
		
		alertDialog.setIcon(drawable);
	}
	
	public void setCancelable(boolean value)
	{
		this.cancelable = value;
		
		if (alertDialog == null)
			return;
		
		alertDialog.setCancelable(cancelable);
	}
	
	/**
	 * Ignored unless enabled in the constructor and the dialog already exists, so it must be
	 * called after createDialogWithView.
	 */
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
	{
		if (!hasPositiveButton)
			return;
		
		if (alertDialog == null)
			return;
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
	}
	
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
	{
		if (!hasNegativeButton)
			return;
		
		if (alertDialog == null)
			return;
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
	}
	
	/**
	 * No effect before the dialog is built or when it has no window.
	 */
	public void setSecure()
	{
		if (alertDialog == null)
			return;
		
		Window window = alertDialog.getWindow();
		if (window == null)
			return;
		
		int flags = WindowHelper.windowFlags(true, true, true);
		window.addFlags(flags);
	}
	
	/**
	 * Returns null when nothing is built or when show throws; the Throwable is swallowed.
	 */
	public Dialog showDialog()
	{
		if (alertDialog == null)
			return null;

		try
		{
			alertDialog.show();
			return alertDialog;
		}
		catch (Throwable _t)
		{
		}
		return null;
	}
	
	private void setButtonEnabled(boolean positive, boolean enabled)
	{
		if (alertDialog == null)
			return;

		// getButton can return null before the dialog is shown, in which case nothing changes.
		Button button = alertDialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		if (button == null)
			return;
		
		button.setEnabled(enabled);
	}
	
	/**
	 * Ignored unless the dialog was constructed with a positive button.
	 */
	public void setPositiveEnabled(boolean enabled)
	{
		if (!hasPositiveButton)
			return;

		setButtonEnabled(true, enabled);
	}

	public void setNegativeEnabled(boolean enabled)
	{
		if (!hasNegativeButton)
			return;

		setButtonEnabled(false, enabled);
	}
	
    public void onShown() {
    }

    /**
     * Receives key-down events AlertDialog did not consume; returning true consumes the key.
     */
    @SuppressWarnings("unused")
    public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	
    @SuppressWarnings("unused")
    public boolean handleKeyUp(int keyCode, KeyEvent event) 
	{
		return false;
	}

    /**
     * Called when a built dialog is released by a normal dismissal or by dismissAndClear, but not
     * by dismissDialog.
     */
    public void onDismissed() {
    }
	
    /**
     * Called on cancel, before the dismissal that follows it.
     */
    public void onCancelled() {
    }
}
