/*
 * Drives a two-page picker built on a ViewFlipper. Page 0 lists the contacts that can be checked,
 * and page 1 lists the checked plain contacts, those that are not dynamic groups, as candidates
 * with their own check marks. Selections live in three name lists that outlive the list adapters,
 * so each page can be rebuilt from the contact list and then re-checked from them. Events,
 * orientation changes and clicks only set dirty or pending flags; a page refreshes at once if it
 * is showing, and otherwise showPage refreshes it before switching to it. Subclasses supply the
 * titles, the filtering and the menu actions.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.events.Event;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text2.Strings;
import app.device.ObjectComparator;
import app.text.TextBuilders;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AdhocController;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.App;
import com.seldezo.platform.ButtonList;
import com.seldezo.ui.accessibility.AccessibilityState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AdhocUsersActivity extends SeldezoActivity implements AdhocController.AdhocEvents {
  private ViewFlipper flipper;
  private ListViewEx contactsList;
  private TextView emptyContactsText;
  private ListViewEx usersList;
  private TextView emptyUsersText;
  /**
   * Names checked on page 0, searched and updated with the case-insensitive comparator; read by
   * getSelectedContactNames and visible to the rest of the package.
   */
  final ObjectArrayList selectedContacts = new ButtonList ();
  /**
   * The checked names that are not dynamic groups; they become the rows of page 1 and decide
   * whether page 0 offers Next or Create.
   */
  private final ObjectArrayList candidateContacts = new ButtonList ();
  /**
   * Names on page 1 whose check is cleared: a row shows checked when its name is absent here, so
   * an empty list means every candidate is checked.
   */
  private final ObjectArrayList selectedUsers = new ButtonList ();
  /**
   * contactsPending forces a full rebuild of page 0, while contactsDirty alone only re-notifies an
   * adapter that already has rows.
   */
  private boolean contactsPending;
  private boolean contactsDirty;
  private boolean usersDirty;
  /**
   * usersChanged forces page 1 to rebuild its rows from candidateContacts; usersDirty alone only
   * re-applies the check marks.
   */
  private boolean usersChanged;
  /**
   * Set from isCurrentUserAdmin; when true only dynamic groups can be checked, and other contacts
   * are shown without a check box.
   */
  private boolean dispatchOnly;
  
  /**
   * Subclass hooks: a name used in the startup error log, a gate that postpones rebuilding page 0,
   * the analytics screen key, the titles, a per-user filter for page 0, and the handlers for the
   * Skip, Create and Send menu items.
   */
  protected abstract String getActivityName();
  protected abstract boolean isLoadPending();
  protected abstract String getEventKey();
  protected abstract String getCreateTitle ();
  protected abstract String getDefaultTitle();
  protected abstract boolean isExcluded(User user);
  protected abstract void onSkipAction();
  protected abstract void onCreateAction();
  protected abstract void onSendAction();
  
  /**
   * Raises the full-rebuild flag for page 0 and rebuilds at once only if page 0 is showing;
   * getDisplayedPage returns -1 before the flipper exists, so nothing runs then.
   */
  void markContactsPending() {
    contactsPending = true;
    int page = getDisplayedPage();
    if (page == 0) {
      refreshContacts();
    }
  }

  private void markContactsDirty() {
    contactsDirty = true;
    int page = getDisplayedPage();
    if (page == 0) {
      refreshContacts();
    }
  }

  /**
   * Page 1 counterpart of markContactsDirty: it refreshes now only if the users page is showing.
   */
  private void markUsersDirty() {
    usersDirty = true;
    int page = getDisplayedPage();
    if (page == 1) {
      refreshUsers();
    }
  }
  
  @Override
  protected void onStartupComplete() {
    // Both pages are flagged, but only the showing one is refreshed here; the other refreshes when
    // showPage switches to it.
    markContactsDirty();
    markUsersDirty();
    Strings s = App.getNetworkFactory();
    emptyContactsText.setText(s.getString("adhoc_no_users"));
    emptyUsersText.setText(s.getString("adhoc_no_support_desc"));
    updateTitle();
    supportInvalidateOptionsMenu();
  }

  @Override
  public void setData(Event e) {
    super.setData(e);
    switch (e.getType2()) {
      // Event type 69 marks both pages for a full rebuild, and each is refreshed now only if it is
      // the one showing.
      case 69:
        contactsPending = true;
        int page = getDisplayedPage();
        if (page == 0) {
          refreshContacts();
        }
        usersChanged = true;
        page = getDisplayedPage();
        if (page == 1) {
          refreshUsers();
        }
        break;
      // A status event triggers only the lighter refresh, and only when it carries an online
      // status.
      case 7:
        StatusFilter status = (StatusFilter)e;
        if (status.hasOnlineStatus()) {
          markContactsDirty();
          markUsersDirty();
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Any failure while finding the views, including a null view, is logged with the subclass's
    // activity name and closes the activity before any listener is set.
    try {
      setContentView(R.layout.activity_adhoc_users);
      flipper = (ViewFlipper)findViewById(R.id.flipper);
      View page = flipper.getChildAt(0);
      View users = flipper.getChildAt(1);
      contactsList = (ListViewEx)page.findViewById(R.id.list);
      emptyContactsText = (TextView)page.findViewById(R.id.text);
      usersList = (ListViewEx)users.findViewById(R.id.list);
      emptyUsersText = (TextView)users.findViewById(R.id.text);
      if (emptyContactsText == null || contactsList == null || usersList == null || emptyUsersText == null) {
        throw new Exception("broken layout");
      }
    } catch (Throwable ex) {
      Logger.e(TextBuilders.newBuilderWith("Can't start ").append(getActivityName()).append(" activity").toString(), ex);
      finish();
      return;
    }

    ClientCore core = TextBuilders.getAppCore();
    // The activity is closed when no user is signed in.
    if (!core.isSignedIn()) {
      finish();
      return;
    }

    dispatchOnly = core.isCurrentUserAdmin();

    // One click handler serves both lists; onItemClick tells them apart by comparing the parent
    // view.
    AdapterView.OnItemClickListener clickListener = this::onItemClick;
    contactsList.setOnItemClickListener(clickListener);
    usersList.setOnItemClickListener(clickListener);
    usersList.setOnItemLongClickListener(new AdhocUserLongClickListener(this));

    applyListStyle();
    onStartupComplete();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Back on page 1 returns to page 0 instead of leaving the activity.
      case KeyEvent.KEYCODE_BACK:
        int page = getDisplayedPage();
        if (page == 1) {
          showPage(0);
          return true;
        }
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // The home button mirrors Back: on page 1 it goes to page 0, and on page 0 it closes the
      // activity.
      case android.R.id.home:
        int page = getDisplayedPage();
        if (page == 1) {
          showPage(0);
        } else {
          finish();
        }
        return true;
      case R.id.menu_next:
        showPage(1);
        return true;
      case R.id.menu_skip:
        onSkipAction();
        return true;
      case R.id.menu_create:
        onCreateAction();
        return true;
      case R.id.menu_send:
        onSendAction();
        return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Rebuilds the menu on every invalidate. Page 0 shows Next when candidates exist and Create
    // when none do, and both are enabled only with at least one checked contact; page 1 shows Skip
    // then Send. pos keeps that order, e.g. on page 1 Skip gets order 0 and Send order 1.
    menu.clear();

    int pos = 0;
    ViewFlipper v = flipper;

    if (v != null && v.getDisplayedChild() == 0 && !candidateContacts.empty()) {
      MenuItem miNext = menu.add(0, R.id.menu_next, 0, App.getNetworkFactory().getString("button_next"));
      miNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
      miNext.setEnabled(!selectedContacts.empty());
      addActionBarItem(miNext, true, true, "ic_next_step");
      pos++;
    }

    boolean showSkip = v != null && 1 == v.getDisplayedChild();
    if (showSkip) {
      MenuItem miSkip = menu.add(0, R.id.menu_skip, pos, App.getNetworkFactory().getString("button_skip"));
      miSkip.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
      miSkip.setEnabled(true);
      addActionBarItem(miSkip, true, true, "ic_cancel");
      pos++;
    }

    boolean showCreate = (v != null && v.getDisplayedChild() == 0 && candidateContacts.empty());
    if (showCreate) {
      MenuItem miCreate = menu.add(0, R.id.menu_create, pos, getCreateTitle());
      miCreate.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
      miCreate.setEnabled(!selectedContacts.empty());
      addActionBarItem(miCreate, true, true, "ic_accept");
      pos++;
    }

    boolean showSend = (v != null && v.getDisplayedChild() == 1);
    if (showSend) {
      MenuItem miSend = menu.add(0, R.id.menu_send, pos, App.getNetworkFactory().getString("button_send"));
      miSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
      // Send is enabled while fewer names are unchecked than there are candidates, e.g. 3
      // candidates with 1 unchecked enables it, and 3 unchecked disables it.
      miSend.setEnabled(selectedUsers.size() < candidateContacts.size());
      addActionBarItem(miSend, true, true, "ic_accept");
    }

    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.getInstance().trackScreen(getEventKey(), null);
  }

  @Override
  protected void onPortraitChanged() {
    applyListStyle();
    // Clearing the adapters makes each page rebuild its rows with a fresh adapter on its next
    // refresh, because both refresh methods rebuild when no adapter is set.
    contactsList.setAdapter(null);
    usersList.setAdapter(null);
    markContactsDirty();
    markUsersDirty();
  }

  String[] getSelectedContactNames() {
    SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
    ClientCore core = SeldezoClientHelper.getClient();
    ContactList contacts = core.getContacts();
    ObjectArrayList list = null;
    // Collects the names of checked contacts that the contact list still returns as available,
    // accepted and not blocked, and, when dispatchOnly is set, only dynamic groups.
    for (int i = 0; i < selectedContacts.size(); i++) {
      String id = (String)selectedContacts.get(i);
      User u = contacts.removeContact(id);
      if (u != null && u.isAvailable() && u.isAccepted() && !u.isBlocked() && (!dispatchOnly || u.isDynamicGroup())) {
        if (list == null) {
          list = new ButtonList ();
        }
        list.add(u.getName());
      }
    }
    if (list == null) {
      return null;
    }
    // Null names are dropped before the array is built, e.g. three checked names, one of them now
    // blocked and one with a null name, give a one-element array; null is returned instead of an
    // empty array.
    int nonEmpty = 0;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) != null) ++nonEmpty;
    }
    if (nonEmpty == 0) {
      return null;
    }
    int pos = 0;
    String[] result = new String[nonEmpty];
    for (int i = 0; i < list.size(); i++) {
      Object name = list.get(i);
      if (name != null) {
        result[pos] = name.toString();
        pos++;
      }
    }
    return result;
  }

  // Sends the "no support" alert to every candidate that is still checked on the second page.
  void sendNoSupportAlerts() {
    SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
    ClientCore core = SeldezoClientHelper.getClient();
    String message = App.getNetworkFactory().getString("adhoc_no_support_alert");
    for (int i = 0; i < candidateContacts.size(); i++) {
      String name = (String)candidateContacts.get(i);
      // A candidate counts as checked when its name is absent from selectedUsers under the
      // case-insensitive match, and only candidates for which the contact list returns a User get
      // the alert.
      if (AudioUtils.findMatch(StringUtils.getCaseInsensitiveOrder(), selectedUsers, name) == null) {
        User user = core.getContacts().removeContact(name);
        if (user != null) {
          core.sendAlert(user, message, null, false);
        }
      }
    }
  }
  
  private void updateTitle() {
    ViewFlipper f = flipper;
    if (f == null) {
      return;
    }
    Strings s = App.getNetworkFactory();
    // Page 1 uses a fixed string title, and page 0 uses the subclass default.
    if (f.getDisplayedChild() == 1) {
      setTitle(s.getString("adhoc_no_support_title"));
      return;
    }
    setTitle(getDefaultTitle());
  }

  /**
   * Acts only once page 1 has an adapter with items: clearing selectedUsers makes every candidate
   * checked again, and the lighter refresh re-applies the marks.
   */
  static void refreshSelection(final AdhocUsersActivity owner) {
    if (owner.usersList == null) {
      return;
    }
    ItemListAdapter adapter = ListViews.getBaseAdapter(owner.usersList);
    if (adapter == null || adapter.getItems() == null) {
      return;
    }
    owner.selectedUsers.reset();
    owner.markUsersDirty();
    owner.supportInvalidateOptionsMenu();
  }
  
  private void showPage(int page) {
    if (flipper == null) {
      return;
    }

    Animation animIn = null;
    Animation animOut = null;
    int oldPage = flipper.getDisplayedChild();
    // Switching to the page already showing does nothing, so no refresh, title or menu update
    // happens.
    if (oldPage == page) {
      return;
    }
    // Animations are set up only while resumed. Going to a higher page slides in from the right
    // and out to the left, and going back does the reverse, both over 200 ms with deceleration. If
    // loading either animation fails, both are dropped.
    if (isResumed()) {
      int animResInIndex = page > oldPage ? R.anim.ani_in_from_right : R.anim.ani_in_from_left;
      try {
        animIn = AnimationUtils.loadAnimation(this, animResInIndex);
        int animResOutIndex = page > oldPage ? R.anim.ani_out_to_left : R.anim.ani_out_to_right;
        animOut = AnimationUtils.loadAnimation(this, animResOutIndex);
        int animDuration = (int)(200.0f);
        animIn.setDuration(animDuration);
        animOut.setDuration(animDuration);
        animIn.setInterpolator(new DecelerateInterpolator());
        animOut.setInterpolator(new DecelerateInterpolator());
      } catch (Throwable ex) {
        animIn = null;
        animOut = null;
      }
    }

    // The target page is refreshed before it becomes visible, since the mark methods skip
    // refreshing pages that are not showing.
    if (page == 0) {
      if (contactsDirty || contactsPending) {
        refreshContacts();
      }
    } else {
      if (usersDirty || usersChanged) {
        refreshUsers();
      }
    }
    
    flipper.setInAnimation(animIn);
    flipper.setOutAnimation(animOut);
    flipper.setDisplayedChild(page);
    // Both the menu and the title depend on the displayed child, so they are updated after the
    // switch.
    supportInvalidateOptionsMenu();
    updateTitle();
  }

  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    // The row id is used as the adapter index. The select-all menu opens, after onDialogDismissed
    // is called, only when at least one candidate is unchecked; true is always returned, so the
    // long click counts as handled.
    int i = (int)id;
    if (usersList != null) {
      onDialogDismissed();
      ItemListAdapter adapter = ListViews.getBaseAdapter(usersList);
      if (adapter != null && i >= 0 && i < adapter.getCount() && !selectedUsers.empty()) {
        ArrayList items = new ArrayList<>();
        SelectAllMenuAdapter selectAllMenu = new SelectAllMenuAdapter(this, true, true, items);
        onDialogCreated(selectAllMenu.showMenu(this, null, R.layout.menu_check));
      }
    }
    return true;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The row id is used as the adapter index; ids out of range and rows that are not ContactRow
    // are ignored.
    int i = (int)id;
    ItemListAdapter adapter = ListViews.getBaseAdapter(parent);
    if (adapter == null || i < 0 || i >= adapter.getCount()) {
      return;
    }
    onDialogDismissed();
    Object item = adapter.getItem(i);
    if (!(item instanceof ContactRow)) {
      return;
    }

    ContactRow contactListItem = (ContactRow)item;
    if (parent == contactsList) {
      if (contactListItem instanceof ContactRowView) {
        Contact c = contactListItem.contact;
        if (c != null && (!dispatchOnly || c.isDynamicGroup())) {
          ContactRowView crv = (ContactRowView)contactListItem;
          // The new state is the opposite of getLastAddress() on the row. Checking adds the name
          // to selectedContacts and unchecking removes it; with dispatchOnly clear, plain contacts
          // are also added to or removed from candidateContacts, which sets usersChanged so page 1
          // rebuilds.
          boolean checked = !crv.getLastAddress();
          String name = c.getName();
          if (checked) {
            AudioUtils.insertIfAbsent(StringUtils.getCaseInsensitiveOrder(), selectedContacts, name);
          } else {
            AudioUtils.removeSortedMatch(StringUtils.getCaseInsensitiveOrder(), selectedContacts, name);
          }
          if (!dispatchOnly && !c.isDynamicGroup()) {
            if (checked) {
              AudioUtils.insertIfAbsent(StringUtils.getCaseInsensitiveOrder(), candidateContacts, name);
              usersChanged = true;
            } else if (AudioUtils.removeSortedMatch(StringUtils.getCaseInsensitiveOrder(), candidateContacts, name) != null) {
              usersChanged = true;
            }
          }
          crv.setChecked2(checked, view);
          supportInvalidateOptionsMenu();
        }
      }

      return;
    }
    if (parent == usersList) {
      if (contactListItem instanceof ContactRowView) {
        Contact c = contactListItem.contact;
        if (c != null) {
          String name = c.getName();
          // The result is used as an index into selectedUsers, either the match or the place to
          // insert; anything outside 0..size is ignored.
          int pos = selectedUsers.binarySearch(StringUtils.getCaseInsensitiveOrder(), name);
          if (pos < 0 || pos > selectedUsers.size()) {
            return;
          }
          boolean checked = true;
          // A name found here was unchecked, so removing it checks the row; otherwise the name is
          // inserted at the position the search returned and the row is unchecked.
          if (pos < selectedUsers.size() && StringUtils.getCaseInsensitiveOrder().compare(name, selectedUsers.get(pos)) == 0) {
            selectedUsers.remove(pos);
          } else {
            selectedUsers.insertAt(name, pos);
            checked = false;
          }
          ((ContactRowView)contactListItem).setChecked2(checked, view);
          supportInvalidateOptionsMenu();
        }
      }
    }
  }

  private void refreshContacts() {
    // Nothing is rebuilt while hasDialog() is false; the flags stay set so a later call can do the
    // work.
    if (!hasDialog()) {
      return;
    }

    if (contactsList == null || emptyContactsText == null) {
      return;
    }
    ItemListAdapter adapter = ListViews.getBaseAdapter(contactsList);
    // A full rebuild runs when one is pending or the list has no adapter or rows yet, unless the
    // subclass reports a pending load, in which case the flags are kept for later.
    if (contactsPending || (adapter == null || adapter.getItems() == null)) {
      if (isLoadPending()) {
        return;
      }
      contactsPending = false;
      contactsDirty = false;
      SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
      ClientCore core = SeldezoClientHelper.getClient();
      ContactList contacts = core.getContacts();
      ObjectArrayList list = contacts == null ? null : contacts.getContacts();
      boolean lightTheme = isLightTheme();
      List<ItemListAdapter.ListItem> items = null;
      List<ItemListAdapter.ListItem> pending = null;
      if (list != null) {
        ObjectArrayList checkedNames = new ButtonList();
        ObjectArrayList checkedCandidateNames = new ButtonList();
        // The shared contact list is read under its own lock. A row is offered only for available
        // contacts of type 0 that match an empty filter, are accepted, are not blocked, have a
        // nonzero status and pass isExcluded.
        synchronized (list) {
          if (!list.empty()) {
            for (int i = 0; i < list.size(); i++) {
              Contact c = (Contact) list.get(i);
              if (c.isAvailable() && c.matchesText(null, null) && c.getType() == 0) {
                if (c.isAccepted() && !c.isBlocked() && c.getStatus() != 0 && !isExcluded((User) c)) {
                  if (items == null) {
                    items = new ArrayList<ItemListAdapter.ListItem>();
                  }
                  ContactRowView crv = new ContactRowView();
                  crv.setContact(c, ContactRow.ContactViewMode.CONTACT_LIST, true, lightTheme);
                  crv.selected = true;
                  boolean isDynamicGroup = c.isDynamicGroup();
                  // Checkable rows take their check from selectedContacts; contacts that cannot be
                  // checked in dispatchOnly mode are collected separately with the check box
                  // hidden.
                  if (isDynamicGroup || !dispatchOnly) {
                    String name = c.getName();
                    boolean checked = AudioUtils.findSortedWith(StringUtils.getCaseInsensitiveOrder(), selectedContacts, name) != null;
                    crv.setChecked2(checked, null);
                    if (checked) {
                      checkedNames.add(name);
                      if (!isDynamicGroup) {
                        checkedCandidateNames.add(name);
                      }
                    }
                    items.add(crv);
                  } else {
                    crv.setCheckVisible(false);
                    if (pending == null) {
                      pending = new ArrayList<ItemListAdapter.ListItem>();
                    }
                    pending.add(crv);
                  }
                }
              }
            }
          }
        }
        // The names still checked after this pass are sorted and passed to prependAll on
        // selectedContacts.
        checkedNames.sort(StringUtils.getCaseInsensitiveOrder());
        selectedContacts.prependAll(checkedNames);
        // candidateContacts is reworked, and page 1 flagged for rebuild, only when its size
        // differs from the number of checked plain contacts found, e.g. 4 candidates but only 3
        // still listed.
        if (candidateContacts.size() != checkedCandidateNames.size()) {
          checkedCandidateNames.sort(StringUtils.getCaseInsensitiveOrder());
          candidateContacts.prependAll(checkedCandidateNames);
          usersChanged = true;
        }
      }
      ObjectComparator comparer = ContactRow.createSearchAdapter(true);
      if (items != null) {
        Collections.sort(items, comparer);
      }
      // Rows that cannot be checked go after the checkable ones, behind a divider row and followed
      // by a footer row.
      if (pending != null) {
        Collections.sort(pending, comparer);
        items.add(ContactRow.createUserItem(App.getNetworkFactory().getString("adhoc_no_support_divider"), null, AccessibilityState.getInstance().isTouchExplorationActive(), 0, lightTheme));
        items.addAll(pending);
        items.add(new FooterTextItem(App.getNetworkFactory().getString("adhoc_no_support_footer"), null));
      }
      // An existing adapter is given the new rows and notified; otherwise a new one is attached.
      if (adapter != null) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
      } else {
        adapter = new ItemListAdapter();
        adapter.setItems(items);
        contactsList.setAdapter(adapter);
      }
      // With no rows, the list is hidden and the empty text is shown instead.
      contactsList.setVisibility(items == null || items.isEmpty() ? View.GONE : View.VISIBLE);
      emptyContactsText.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
    } else {
      // When nothing forces a rebuild, the rows are kept and only redrawn.
      contactsDirty = false;
      adapter.notifyDataSetChanged();
    }
  }
  
  private void refreshUsers() {
    if (!hasDialog()) {
      return;
    }

    if (usersList == null) {
      return;
    }
    ItemListAdapter adapter = ListViews.getBaseAdapter(usersList);
    // Without usersChanged and with rows already present, only the check marks are re-applied: a
    // row is checked when its name is absent from selectedUsers.
    if (!usersChanged && adapter != null && adapter.getItems() != null) {
      usersDirty = false;
      List<ItemListAdapter.ListItem> items = adapter.getItems();
      if (items != null) {
        for(int i = 0; i < items.size(); i++) {
          ItemListAdapter.ListItem item = items.get(i);
          ContactRowView crv = (ContactRowView)item;
          String name = crv.name;
          boolean checked = AudioUtils.findMatch(StringUtils.getCaseInsensitiveOrder(), selectedUsers, name) == null;
          crv.setChecked2(checked, null);
        }
      }
      adapter.notifyDataSetChanged();
    } else {
      usersChanged = false;
      usersDirty = false;

      SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
      ClientCore core = SeldezoClientHelper.getClient();
      ContactList contacts = core.getContacts();
      boolean lightTheme = isLightTheme();
      List<ItemListAdapter.ListItem> items = null;
      ObjectArrayList removedUsers = new ButtonList();
      // Otherwise one row is built per candidate name; when the contact list returns no User for a
      // name, a User built from that name is used instead, so every candidate gets a row.
      for (int i = 0; i < candidateContacts.size(); i++) {
        String name = (String)candidateContacts.get(i);
        User user = contacts.removeContact(name);
        if (user == null) {
          user = new User(name);
        }
        if (items == null) {
          items = new ArrayList<ItemListAdapter.ListItem>();
        }
        ContactRowView crv = new ContactRowView();
        crv.setContact(user, ContactRow.ContactViewMode.CONTACT_LIST, true, lightTheme);
        crv.selected = true;
        boolean checked = AudioUtils.findMatch(StringUtils.getCaseInsensitiveOrder(), selectedUsers, name) == null;
        if (!checked) {
          removedUsers.add(name);
        }
        crv.setChecked2(checked, null);
        items.add(crv);
      }
      // The unchecked names found in this pass are sorted and passed to prependAll on
      // selectedUsers.
      removedUsers.sort(StringUtils.getCaseInsensitiveOrder());
      selectedUsers.prependAll(removedUsers);
      ObjectComparator comparer = ContactRow.createSearchAdapter(true);
      if (items != null) {
        Collections.sort(items, comparer);
      }
      // The adapter is updated or attached only while hasDialog() is still true.
      if (hasDialog()) {
        if (adapter != null) {
          adapter.setItems(items);
          adapter.notifyDataSetChanged();
        } else {
          adapter = new ItemListAdapter();
          adapter.setItems(items);
          usersList.setAdapter(adapter);
        }
      }
    }
  }
  
  /**
   * Returns -1 before the layout is set up, which matches none of the page checks.
   */
  private int getDisplayedPage() {
    ViewFlipper f = flipper;
    return f != null ? f.getDisplayedChild() : -1;
  }

  /**
   * Both lists share one divider drawable and the same overscroll insets, which depend on
   * orientation, so this runs again on every orientation change.
   */
  private void applyListStyle() {
    Drawable divider = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, true);
    int dividerHeight = SeldezoBaseApplication.getDividerHeight();
    int topOverscroll = SeldezoBaseApplication.getOverscrollTop(!isPortrait());
    int bottomOverscroll = SeldezoBaseApplication.getOverscrollBottom(!isPortrait());
    contactsList.setDivider(divider);
    contactsList.setDividerHeight(dividerHeight);
    contactsList.setBaseTopOverscroll(topOverscroll);
    contactsList.setBaseBottomOverscroll(bottomOverscroll);
    usersList.setDivider(divider);
    usersList.setDividerHeight(dividerHeight);
    usersList.setBaseTopOverscroll(topOverscroll);
    usersList.setBaseBottomOverscroll(bottomOverscroll);
  }
}
