/*
 * Abstract base for contact search screens; subclasses set up the views and state and supply the
 * actual search, stop, clear, reload and release steps. Each text edit in the search box trims the
 * text and compares it with the last query, ignoring case. A changed text empties the list,
 * enables the search button only for non-empty text and calls onSearchChanged. A query runs
 * through onQueryChanged, which SEARCH messages arriving in handleMessage can also trigger; it is
 * skipped while a search is in progress or when it matches the last query. setSearching may be
 * called from any thread; it moves itself to the UI thread and shows or dismisses the "searching"
 * message.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;

import app.events.Event;

public abstract class AddContactActivity
    extends SeldezoActivity implements BleEventSink
{
    ViewFlipper flipper;
    ClearButtonEditText searchEditText;
    ListViewEx listView;
    ImageButton searchButton;
    /**
     * Set to false when a dialog was restored, so focus and the delayed runnable are not applied
     * on top of it.
     */
    boolean shouldFocusSearch;
    
    /**
     * Message code for pending searches; handleMessage ignores every other code, and onDestroy
     * removes queued ones.
     */
    private static final int SEARCH = 1;
    
    /**
     * Last query handed to search(). The text watcher sets it to null so that any later text
     * counts as a change, and onQueryChanged reads null as "".
     */
    String lastQuery = "";
    
    /**
     * Captured in onCreate and compared in setSearching to decide whether a thread hop is needed.
     */
    private long uiThreadId;
    private HandlerTimer messageHandler;
    /**
     * While true, onQueryChanged drops every new query.
     */
    private boolean isSearching = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiThreadId = Thread.currentThread().getId();

        // searchEditText and searchButton are dereferenced after this block, so initFromState must
        // assign them; if setup throws, the error is logged and the activity finishes before any
        // listener is attached.
        try {
            initFromState(savedInstanceState);
            final boolean wasDialogShowing = restoreDialog(savedInstanceState);
            shouldFocusSearch = !wasDialogShowing;
        } catch (Throwable e) {
            LogKt.logError("Can't start the add contact activity", e);
            finish();
            return;
        }

        messageHandler = new HandlerTimer(this);
        searchEditText.setClearButtonDrawable(IconHelper.loadDrawable("ic_clear_text"));
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // searchButton is null after onDestroy, so late text events do nothing. For
                // example, with lastQuery "Bob", typing " bob " trims to "bob", matches ignoring
                // case and is ignored; clearing the box gives "", which calls onQueryCleared and
                // then resets the list.
                if (searchButton != null) {
                    String text = null;
                    if (s != null) {
                        text = s.toString().trim();
                    }
                    if ((text != null)
                            && (!text.equalsIgnoreCase(lastQuery))) {
                        if (text.equals("")) {
                            onQueryCleared();
                        }
                        setBusy2(true);
                        ListViewEx l = listView;
                        if (l != null) {
                            l.setAdapter(null);
                        }
                        lastQuery = null;
                        setBusy2(true);
                        // The search button is enabled and focusable only while the trimmed text
                        // is not empty, as judged by ImageUtils.isEmpty.
                        boolean isValid = !ImageUtils.isEmpty(text);
                        searchButton.setEnabled(isValid);
                        searchButton.setFocusable(isValid);
                        onSearchChanged(text);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {}
        });
        searchEditText.setOnFocusChangeListener(new FocusHideKeyboardListener(this));
        searchEditText.setOnEditorActionListener(new AddContactEditorListener(this));
        searchButton.setOnClickListener(new AddContactClickListener(this));
        IconHelper.setIcon(searchButton, "ic_search");
        searchButton.setEnabled(false);
        searchButton.setFocusable(false);
        searchButton.setVisibility(View.VISIBLE);

        setBusy2(false);
        onStartupComplete();
        updateListStyle();

        if (shouldFocusSearch) {
            searchEditText.requestFocus();
            // The focus request runs at once, and AddContactRunnable is posted to run 100 ms
            // later.
            searchEditText.postDelayed(new AddContactRunnable(this), 100);
        }
    }

    protected abstract void initFromState(Bundle savedInstanceState);

    protected abstract void reloadData();

    protected abstract void releaseResources();

    @Override
    public void postToUi(Runnable runnable) {
        HandlerPosts.post(this, runnable);
    }

    /**
     * Reapplies the divider and the overscroll for the current orientation, restoring the first
     * visible position so that restyling does not move the scroll. It does nothing once listView
     * is null.
     */
    private void updateListStyle() {
        final ListViewEx l = listView;
        if (l == null) {
            return;
        }
        final Drawable divider = SeldezoBaseApplication
            .getInstance().createDividerDrawable(false, true, false);
        final int dividerHeight = SeldezoBaseApplication.getDividerHeight();
        final int selection = l.getFirstVisiblePosition();
        l.setDivider(divider);
        l.setDividerHeight(dividerHeight);
        l.setSelection(selection);
        boolean isLandscape = !isPortrait();
        l.setBaseTopOverscroll(SeldezoBaseApplication.getOverscrollTop(isLandscape));
        l.setBaseBottomOverscroll(SeldezoBaseApplication.getOverscrollBottom(isLandscape));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any running search is stopped and the rows are recycled before the view fields are
        // cleared; pending SEARCH messages are then removed, and the subclass releases its
        // resources last.
        stopSearch();
        ContactRow.recycleList(listView);
        flipper = null;
        listView = null;
        searchEditText = null;
        searchButton = null;
        if (messageHandler != null) {
            messageHandler.removeMessages(SEARCH);
        }
        releaseResources();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden only when the activity is really closing, not on every pause.
        if (isFinishing()) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    protected abstract void search(String query);

    protected abstract void stopSearch();

    /**
     * No-op hooks that subclasses may override.
     */
    void onSearchChanged(String query) {}

    void setBusy2(final boolean isBusy) {}

    void onQueryCleared() {}
    
    protected abstract void clearSearch();
    
    /**
     * For example, with lastQuery "anna", the query "Anna" returns early, while "ann" hides the
     * keyboard, records "ann" and calls search().
     */
    protected void onQueryChanged(String query) {
        if (isSearching) {
            return;
        }

       String q = (lastQuery == null) ? "" : lastQuery;
        if (query.equalsIgnoreCase(q)) {
            return;
        }

        KeyboardUtils.hideKeyboard(this);
        lastQuery = query;
        search(query);
    }

    /** May be called on any thread */
    protected void setSearching(final boolean isSearching) {
        // Called off the UI thread, the method posts itself with the same argument and returns, so
        // the field and dialog updates happen only on the UI thread.
        if (uiThreadId != Thread.currentThread().getId()) {
            runOnUiThread(() -> setSearching(isSearching));
            return;
        }

        this.isSearching = isSearching;

        // true shows the localized "searching" message; false dismisses it through
        // onDialogDismissed.
        if (isSearching) {
            final String text = App.getStrings().getString("searching");
            showMessage(text);
        } else {
            onDialogDismissed();
        }
    }

    @Override
    protected void onPortraitChanged() {
        // An orientation change recycles the rows, restyles the list for the new overscroll values
        // and asks the subclass to reload.
        ContactRow.recycleList(listView);
        updateListStyle();
        reloadData();
    }

    protected void resetSearch() {
        // flipper is null before the views are bound and after onDestroy, so this is a no-op then.
        if (flipper == null) {
            return;
        }
        clearSearch();
        setBusy2(true);
        setSearching(false);
    }

    @Override
    public void setData(final Event e) {
        super.setData(e);
        // Only event type 69 resets the search and restyles the list, and only while the views are
        // still bound.
        if ((flipper != null) && (e.getType2() == 69)) {
            ContactRow.recycleList(listView);
            resetSearch();
            updateListStyle();
        }
    }

    protected void showPage(boolean fade, int index) {
        final android.widget.ViewFlipper f = flipper;
        if (f == null) {
            return;
        }
        final int page = index;
        // Showing the page already on screen does nothing.
        if (page == f.getDisplayedChild()) {
            return;
        }

        int duration = 200;
        Animation in = null;
        Animation out = null;
        // in is assigned only after both animations load and are configured. If anything throws,
        // both stay null and the flipper switches pages without animation.
        if (fade) {
            try {
                Animation inAnim = AnimationUtils.loadAnimation(this,
                        R.anim.ani_in_fade);
                Animation outAnim = AnimationUtils.loadAnimation(this,
                        R.anim.ani_out_fade);
                inAnim.setDuration(duration);
                outAnim.setDuration(duration);
                inAnim.setInterpolator(new DecelerateInterpolator());
                outAnim.setInterpolator(new DecelerateInterpolator());
                in = inAnim;
                out = outAnim;
            } catch (Throwable t) {
                out = null;
            }
        }
        
        f.setInAnimation(in);
        f.setOutAnimation(out);
        f.setDisplayedChild(page);
    }

    @Override
    public void handleMessage(final Message msg) {
        // A SEARCH message acts only while hasDialog() holds and its obj is a String, which
        // becomes the query.
        if (msg.what != SEARCH) {
            return;
        }
        final boolean activeForUser = hasDialog();
        if (!activeForUser) {
            return;
        }
        if (msg.obj instanceof String) {
            onQueryChanged((String) msg.obj);
        }
    }
}
