/*
 * Base class for list screens: it inflates activity_list on demand and rebinds the list on every
 * content change. getListView, setListAdapter and onRestoreInstanceState all go through
 * ensureContentView, which inflates only while listView is still null. Inflating triggers
 * onContentChanged, which finds the list and empty view, sets the click listener and posts a focus
 * request to the main thread. From the second content change on, it also reapplies the stored
 * adapter to the new list.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.LogKt;

public abstract class ActionBarListActivity extends SeldezoActivity
{
    /**
     * Bound to the main looper so the focus request runs on the UI thread. onDestroy removes any
     * pending post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Becomes true after the first onContentChanged. On the first inflation there is no adapter to
     * carry over, so none is reapplied.
     */
    private boolean contentReady = false;
    private Runnable focusRunnable = new Runnable()
    {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new ActionBarItemClickListener(this);

    protected ListViewEx listView;
    protected ItemListAdapter adapter;
    protected TextView emptyTextView;

    /**
     * listView is assigned by onContentChanged during setContentView. If inflation fails, the
     * screen finishes and listView stays null, so callers must allow a null list.
     */
    private void ensureContentView()
    {
        if (listView != null) {
            return;
        }
        try {
            setContentView(R.layout.activity_list);
        } catch (Throwable ex) {
            LogKt.logError("Can't start a list activity", ex);
            finish();
        }
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        listView = (ListViewEx)findViewById(android.R.id.list);
        emptyTextView = (TextView)findViewById(android.R.id.text1);
        if (listView == null) {
            // A layout without android.R.id.list is a hard error, not a silent empty screen.
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        if (emptyTextView != null) {
            listView.setEmptyView(emptyTextView);
        }
        listView.setOnItemClickListener(itemClickListener);
        if (contentReady) {
            setListAdapter(adapter);
        }
        handler.post(focusRunnable);
        contentReady = true;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(focusRunnable);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Creates the views before the superclass restores state, so there is a list to receive
        // it.
        ensureContentView();
        super.onRestoreInstanceState(savedInstanceState);
    }

    public ListViewEx getListView()
    {
        ensureContentView();
        return listView;
    }

    public void setListAdapter(ItemListAdapter adapter)
    {
        // The lock covers inflation and the adapter swap together. A null listView after inflation
        // only stores the adapter.
        synchronized (this) {
            ensureContentView();
            this.adapter = adapter;
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }
}
