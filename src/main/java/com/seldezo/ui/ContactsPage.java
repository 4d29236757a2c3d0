/*
 * Holds the views of one contact-list page and its tab. The constructor takes the FAB and its
 * parent from the root view and creates a tab whose id is the type's ordinal. It also hides the
 * empty label and adds an inflated title row as a list header. The type's ordinal selects the
 * subtitle, the add-button title and the tab icon. The list and empty views are looked up from the
 * root view on every call, so after clear drops the root they return null.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

import kotlin.jvm.functions.Function0;

public class ContactsPage {
    @SuppressLint("InflateParams")
    public ContactsPage(PageType type, View rootView, Function0<Boolean> visibilityCheck) {
        this.type = type;
        this.rootView = rootView;
        LinearLayoutEx fabParent = rootView.findViewById(R.id.fabParent);
        this.fabParent = fabParent;
        FloatingActionButton fab = fabParent.findViewById(R.id.fab);
        this.fab = fab;
        tabView = ViewPagerTabFactory.createTab(rootView.getContext(), 0, 0, false);
        tabView.setId(type.ordinal());
        View view = LayoutInflater.from(rootView.getContext()).inflate(R.layout.contacts_title, null);
        // The same view is kept here and added as the list header, so setTitleVisible later
        // changes the header row.
        titleView = view;
        View emptyView = getEmptyView();
        if (emptyView != null) {
            // The empty label starts hidden, with a blank content description.
            emptyView.setVisibility(View.GONE);
            emptyView.setContentDescription("");
        }

        ListViewEx listView = getListView();
        if (listView != null) {
            listView.appendHeader(view);
        }

        this.visibilityCheck = visibilityCheck;
    }

    private final PageType type;

    public enum PageType {
        NONE  {
            @Override
            public String toString() {
                return "None";
            }
        },
        RECENT {
            @Override
            public String toString() {
                return "Recents";
            }
        },
        USERS {
            @Override
            public String toString() {
                return "Users";
            }
        },
        CHANNELS {
            @Override
            public String toString() {
                return "Channels";
            }
        }

       }

    private View rootView;
    private LinearLayoutEx fabParent;

    public FloatingActionButton getFab() {
        return fab;
    }

    private FloatingActionButton fab;

    public ViewPagerTabView getTabView() {
        return tabView;
    }

    /**
     * Starts true and is set back to true by clear; apart from that, only setVisible changes it.
     */
    private boolean visible = true;

    private ViewPagerTabView tabView;

    private final View titleView;

    private Function0<Boolean> visibilityCheck;

    /**
     * False when no check was given or after clear has dropped it; otherwise whatever the check
     * returns.
     */
    public boolean shouldShow() {
        Function0<Boolean> check = this.visibilityCheck;
        return check != null && check.invoke().booleanValue();
    }

    /**
     * Rows are recycled first because getListView needs rootView, which is nulled next. type and
     * titleView are final and stay set, so getSubtitle and setTitleVisible still work afterwards.
     */
    public void clear() {
        ContactRow.recycleList(this.getListView());
        this.rootView = null;
        this.tabView = null;
        this.visible = true;
        LinearLayoutEx fabParent = this.fabParent;
        if (fabParent != null) {
            fabParent.setSizeEvents(null);
        }

        this.fabParent = null;
        this.fab = null;
        this.visibilityCheck = null;
    }

    public String getSubtitle() {
        Strings strings = AppGlobals.getNetworkFactory();
        // Cases follow the PageType declaration order: NONE 0, RECENT 1, USERS 2, CHANNELS 3.
        // Reordering the enum changes which string each page gets.
        switch (this.type.ordinal()) {
            case 0:
                return null;
            case 1:
                return strings.getString("recents");
            case 2:
                return strings.getString("contacts_users");
            case 3:
                return strings.getString("contacts_channels");
            default:
                return null;
        }
    }

    public ListViewEx getListView() {
        View rootView = this.rootView;
        return (ListViewEx)(rootView == null ? null : rootView.findViewById(R.id.contacts_list));
    }

    public View getRootView() {
        return rootView;
    }

    public LinearLayoutEx getFabParent() {
        return fabParent;
    }

    public boolean isVisible() {
        return visible;
    }

    public PageType getType() { return type; }

    public void setEmptyText(boolean isAdmin, CharSequence text) {
        TextView emptyView = this.getEmptyView();
        if (emptyView == null) {
            return;
        }

        emptyView.setClickable(isAdmin);
        emptyView.setText(text);
    }

    public String getTitle() {
        Strings s = AppGlobals.getNetworkFactory();
        // Uses the same ordinal mapping: USERS, CHANNELS and RECENT get their add-button strings,
        // and NONE gets null.
        switch (this.type.ordinal()) {
            case 2:
                return s.getString("button_add_user");
            case 3:
                return s.getString("button_add_channel");
            case 1:
                return s.getString("button_new_adhoc");
            default:
                return null;
        }
    }

    /**
     * When isAdmin is false the tab gets no icon. Otherwise the icon is tinted for the current
     * theme, with the secondary color first and the primary color in the next four slots; NONE
     * passes a null icon name. The tab label is the subtitle only when isBold is set.
     */
    public void updateTabIcon(boolean isAdmin, boolean isBold) {
        if (this.tabView == null) {
            return;
        }

        Drawable icon;
        if (isAdmin) {
            boolean lightTheme = AppGlobals.uiSettings.getLightTheme().getValue();
            Resources resources = this.tabView.getResources();
            int secondaryColor = resources.getColor(lightTheme ? R.color.text_secondary_enabled_light : R.color.text_secondary_enabled_dark);
            int primaryColor = resources.getColor(lightTheme ? R.color.text_primary_enabled_light : R.color.text_primary_enabled_dark);
            String iconName;
            switch (this.type.ordinal()) {
                case 1:
                    iconName = "ic_recents";
                    break;
                case 2:
                    iconName = "ic_person";
                    break;
                case 3:
                    iconName = "ic_people";
                    break;
                default:
                    iconName = null;
            }
            icon = IconHelper.iconWithTint(iconName, secondaryColor, primaryColor, primaryColor,
                    primaryColor, primaryColor, 0, 0);
        } else {
            icon = null;
        }

        this.tabView.setContent(icon, isBold ? this.getSubtitle() : null);
    }

    public void setTitleVisible(boolean isVisible) {
        TextView label = titleView.findViewById(R.id.text);
        // When hidden, the header text is cleared as well as set to GONE.
        label.setText(isVisible ? this.getSubtitle() : null);
        label.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public TextView getEmptyView() {
        View rootView = this.rootView;
        // Null once the root is gone, including after clear.
        if (rootView == null) {
            return null;
        }
        return (TextView) rootView.findViewById(R.id.contacts_empty);
    }

    @Override
    public String toString() {
        return this.type.toString();
    }
}
