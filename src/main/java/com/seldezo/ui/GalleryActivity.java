/*
 * Shows one contact's images full screen in a vertical pager: either its history images from the
 * history manager, or a single recent channel image passed in the intent. onCreate reads the
 * contact and the entry point, then builds an adapter that maps pager position p to list index
 * size - p - 1 and reuses pooled page views. reloadPager rebuilds the list, carries loaded images
 * across the adapter swap through imageCache and picks the start page. setData events request
 * either a full or a shallow reload through the two pending flags. Review, report, vote, delete
 * and export all act on the page held in currentView.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AbuseReportSender;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ImageModerationRequest.ImageReviewListener;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.client.core.packet.AudioPacket;
import com.seldezo.client.core.packet.HistoryUpdateEvent;
import com.seldezo.client.core.packet.DataMessage;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.Permissions;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.viewpager.ItemPagerAdapter;
import com.seldezo.ui.viewpager.ViewPagerVertical;
import com.seldezo.ui.viewpager.ViewPagerVerticalEx;

import app.text.TextBuilders;
import app.cache.KeyedListenerCache;
import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.history.ItemTask;
import app.history.MessageItem;
import app.history.SendResult;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.events.Event;
import settings.SettingEntry;
import app.text2.Strings;
import app.session.BooleanHolder;
import app.session.Counter;
import app.session.StringHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public class GalleryActivity extends SeldezoActivity implements GalleryImageView.Events, View.OnClickListener, ImageReviewListener {
	/**
	 * Id of the history item to open on the next reload. It is set from the saved state, the
	 * intent or a recent-image lookup, and cleared once a reload yields a non-empty list.
	 */
	private String historyId;
	/**
	 * True in history mode, even when historyId is null; in that case the reload keeps the current
	 * page or opens at the last one.
	 */
	private boolean hasHistoryId;
	/**
	 * Contact resolved from the contact list by reloadContact, falling back to initialContact when
	 * it is no longer found there.
	 */
	Contact contact;
	private Contact initialContact;
	private SlidingFrameLayout rootLayout;
	private Toolbar toolbar;
	private ViewPagerVerticalEx pager;
	private ItemListPagerBase pagerAdapter;
	/**
	 * Page at the pager's current item. instantiateItem and bindVisibleItems set it, and
	 * reloadPager nulls it before each adapter swap.
	 */
	SlidingFrameLayout currentView;
	private ChatItem recentImage;
	private TextView emptyView;
	/**
	 * exporting, savingToContact and a non-empty approvalStates each make refreshStatus show the
	 * toolbar cancel state.
	 */
	boolean exporting;
	boolean savingToContact;
	GalleryMenuAdapter activeMenu;
	/**
	 * Whether the current page's image is loaded or pending; each change refreshes the open
	 * gallery menu, and exportImage requires it.
	 */
	boolean infoVisible;
	/**
	 * True between onZoomStarted and onZoomEnded. While it is set, canDragPage allows dragging and
	 * reloadPager holds back a swap of items.
	 */
	private boolean isDragging;
	private boolean pendingBarsHide;
	/**
	 * Both flags are true when no reload is requested. requestHistoryReload or requestPageReload
	 * clears one, and a full reloadPager sets both back; with only pendingPageRefresh false, the
	 * visible pages get a shallow rebind.
	 */
	private boolean pendingHistoryRefresh = true;
	private boolean pendingPageRefresh = true;
	/**
	 * Pending review per image source id, holding REVIEW_APPROVE or REVIEW_DECLINE until
	 * onReviewResult removes it.
	 */
	private final HashMap<String, Counter> approvalStates = new HashMap<String, Counter>();
	/**
	 * Set by bindVisibleItems, so reloadPager can tell whether setCurrentItem already bound the
	 * pages through onPageSelected.
	 */
	private boolean pageChangeHandled;
	private boolean fromRecents;
	/**
	 * True while the history lookup for a recent image is outstanding; reloadPager does nothing
	 * until its callback clears it.
	 */
	private boolean loadingRecent;
	/**
	 * Holds the small and large images of the old pages during reloadPager, so instantiateItem can
	 * show them without a new request.
	 */
	private final KeyedListenerCache imageCache = new KeyedListenerCache();
	/**
	 * Recycled page views; instantiateItem takes from the end of the list and onDestroy releases
	 * the rest.
	 */
	ArrayList<View> viewPool;

	/**
	 * The pager adapter of this screen; its recycled pages go back to the owner's view pool.
	 */
	abstract class ImagePagerAdapter extends ItemListPagerBase {
		final GalleryActivity owner = GalleryActivity.this;
	}
	/**
	 * The allow-image-message setting. GalleryUiTask observes it, reloadPager and
	 * onPrepareOptionsMenu read it, and onDestroy resets it.
	 */
	private SettingEntry<Boolean> muteState;

	// Deletes the current image and optionally reports it
	static void processImageAction(GalleryActivity activity, boolean report) {
		// Two independent steps. First, unless deletion is disabled, the current item is removed:
		// a history item from the history manager and the recents, a recent item only from the
		// recents, after which the activity finishes. Then, when report is true, the user is not
		// an admin and the contact is a ChannelWithSettings, an abuse report is sent for the
		// sender of an incoming image.
		ClientCore core = AppGlobals.getClient();
		if (core == null) {
			return;
		}
		
		// Delete the image
		if (!core.getConfig().getDeleteDisabled().getValue() && (activity.pager != null)) {
			FrameLayout view = activity.currentView;
			if (view != null) {
				MessageImageItem cm = (MessageImageItem)view.getTag();
				if (cm != null) {
					MessageItem item = cm.getMessage();
					if (item != null) {
						HistoryManager history = core.getHistoryManager();
						if (history != null) {
							history.removeItem(item);
							core.getMessages().discardFor(activity.contact, item.getId());
						}
					} else {
						ChatItem recent = cm.getHistoryMessage();
						if (recent != null) {
							core.getMessages().discardFor(activity.contact, recent.getHid()); // Finish the activity on delete if it doesn't come from the history
							activity.finish();
						}
					}
				}
			}
		}
		
		// Check if the user can report the image
		if (!report) {
			return;
		}
		if (core.isCurrentUserAdmin()) {
			return;
		}
		if (!(activity.contact instanceof ChannelWithSettings)) {
			return;
		}
		
		// Get an image ID and a sender name
		String id;
		ChannelUser name;
		// The page tag is read again after the delete step; with no current page, or no bound item
		// that qualifies, the report returns without sending anything.
		FrameLayout view = activity.currentView;
		MessageImageItem cm = view != null ? (MessageImageItem)view.getTag() : null;
		if (cm != null) {
			ImageMessage item = cm.getMessage();
			// History images are reported only when received (isOutgoing() is true for a received
			// history item). Any other case falls through to the recent item, which must be incoming.
			if ((item != null) && item.isOutgoing()) {
				// For history images the source serves as the reported image id and getFile as the
				// sender; for recent images the session id and the author are used instead.
				id = item.getSource();
				name = item.getFile();
			} else {
				ChatItem recent = cm.getHistoryMessage();
				if ((recent != null) && recent.isIncoming()) { // Incoming recent or history image
					id = recent.getSessionId();
					name = recent.getAuthor();
				} else {
					return;
				}
			}
		} else {
			return;
		}
		if ((id == null) || (name == null)) {
			return;
		}
		
		// Decline the image first
		if (((ChannelWithSettings)activity.contact).hasAnyUserFlag()) {
			// In channels where hasAnyUserFlag is true, the image is also declined through
			// approveOrDecline, which sends its own review request ahead of the report.
			activity.approveOrDecline(false);
		}
		
		// Send a report
		AbuseReportSender sender = new GalleryUploadCallback(activity, TextBuilders.getAppCore());
		// savingToContact is set before refreshStatus so the toolbar switches to its cancel state
		// while the report is sent.
		activity.savingToContact = true;
		activity.refreshStatus();
		sender.reportImage(name.getName(), activity.contact.getName(), id);
	}

	// Votes for the current image in a channel
	static void voteCurrentImage(GalleryActivity activity, boolean up) {
		// Voting toggles. Up on a vote of 0 or -1 sends 1, and up on 1 sends 0; down on 0 or 1
		// sends -1, and down on -1 sends 0. Only history images on a voting-enabled contact can be
		// voted.
		if (activity.currentView == null) {
			return;
		}
		Contact contact = activity.contact;
		if ((contact == null) || !contact.isVotingEnabled()) {
			return;
		}
		MessageImageItem cm = (MessageImageItem)activity.currentView.getTag();
		if (cm == null) {
			return;
		}
		ImageMessage item = cm.getMessage();
		if (item == null) {
			return;
		}
		int vote = 0;
		if (up) {
			if (item.getVote() <= 0) {
				vote = 1;
			}
		} else if (item.getVote() >= 0) {
			vote = -1;
		}
		TextBuilders.getAppCore().voteImage((ChannelWithSettings)activity.contact, item, vote);
	}

	static void updateInfoVisible(GalleryActivity activity, boolean infoVisible) {
		// Static twin of setInfoVisible used from the adapter; only a real change refreshes the
		// menu.
		if (activity.infoVisible != infoVisible) {
			activity.infoVisible = infoVisible;
			activity.refreshMenu();
		}
	}

	static void exportImage(GalleryActivity activity) {
		// Check the pager
		if (activity.pager == null) {
			// Export runs only when the current page's image is shown (infoVisible) and no export
			// is running; the exporting flag blocks a second export.
			return;
		}
		
		// Check the view
		FrameLayout view = activity.currentView;
		if (view == null) {
			return;
		}
		
		// Check if the export can start
		if (!activity.infoVisible || activity.exporting) {
			return;
		}
		
		// Check the tag of the view
		MessageImageItem cm = (MessageImageItem)view.getTag();
		if (cm == null) {
			return;
		}
		
		// Get a copy of the image
		GalleryImageView info = (GalleryImageView)activity.currentView.findViewById(R.id.info_icon);
		// The large image is preferred and the small one is the fallback; with neither, the
		// failure is logged and nothing is exported.
		IconNode image = info.getImageRef(true);
		if (image == null) {
			image = info.getImageRef(false);
		}
		if (image == null) {
			Logger.log("GALLERY: Failed to save the image (image unavailable)");
			return;
		}
		
		// Get parameters
		long creationTime = 0;
		// Both times stay 0 when the page has neither a history nor a recent item bound. A history
		// item supplies getTimestamp and getSize; a recent item supplies getTime and
		// getTransmitTime.
		long receiveTime = 0;
		ImageMessage item = cm.getMessage();
		if (item != null) {
			creationTime = item.getTimestamp();
			receiveTime = item.getSize();
		} else {
			ChatItem recent = cm.getHistoryMessage();
			if (recent != null) {
				creationTime = recent.getTime();
				receiveTime = recent.getTransmitTime();
			}
		}
		image.getParent();
		
		// Start exporting
		activity.exporting = true;
		
		// Refresh menu options
		activity.refreshStatus();
		
		// Run the exporting task
		ImageExportTask task = new ImageExportTask(activity, "Export image", image, receiveTime, creationTime);
		// The task starts only after exporting is set and the toolbar refreshed, so the cancel
		// state shows while it runs.
		task.start();
		
		image.getFirstChild();
	}

	@Override
	public int getThemeResId() {
		return isLightTheme() ? R.style.White_NoActionBar : R.style.Black_NoActionBar;
	}

	@Override
	protected void onNightModeChanged(boolean nightMode) {
		// A theme change rebuilds every page through a full history reload.
		requestHistoryReload();
	}

	@Override
	protected void onPortraitChanged() {
		// An orientation change re-inflates the card of each visible page through the adapter's
		// onRefresh.
		ItemListPagerBase pa = pagerAdapter;
		if (pa != null) {
			pa.onRefresh();
		}
	}

	// Called when an image of the view becomes available
	@Override
	public void onImageChanged(GalleryImageView view, String id) {
		// Only the current page reacts, and only when the arrived id matches its bound item: the
		// info flag is set, and a history image that is not muted is also marked viewed. The admin
		// icon of any tagged page is refreshed either way.
		if ((pager == null) || (id == null)) {
			return;
		}
		ViewParent parent = view.getParent();
		if (!(parent instanceof View)) {
			return;
		}
		View page = (View)parent;
		Object tag = page.getTag();
		if (!(tag instanceof MessageImageItem)) {
			return;
		}
		if (parent == currentView) {
			MessageImageItem cm = (MessageImageItem)tag;
			ChatItem recent = cm.getHistoryMessage();
			if (recent != null) {
				if (id.equals(recent.getHid())) {
					setInfoVisible(true);
				}
			} else {
				ImageMessage item = cm.getMessage();
				if ((item != null) && id.equals(item.getId())) {
					setInfoVisible(true);
					if (!item.isMuted()) {
						FrameLayout v = currentView;
						GalleryImageView info = (GalleryImageView)v.findViewById(R.id.info_icon);
						markImageViewed(v, info, item, SeldezoClientHelper.getClient().getHistoryManager());
					}
				}
			}
		}
		((MessageImageItem)tag).updateAdminIcon(page);
	}

	@Override
	public void onTap(GalleryImageView view) {
		FrameLayout v = currentView;
		if (v == null) {
			return;
		}
		// Child 1 of the page is the panel that setBarsVisible slides from the bottom, and its
		// visibility decides the toggle. Shown bars get hidden and hidden bars get shown; a page
		// with only one child counts as hidden.
		boolean visible = (v.getChildCount() > 1) && (v.getChildAt(1).getVisibility() == View.VISIBLE);
		visible = !visible;
		// pendingBarsHide is set only when a tap shows the bars. onZoomUpdated then hides them
		// again, but only if a drag is still active.
		pendingBarsHide = visible;
		setBarsVisible(visible, true);
	}

	@Override
	public void onZoomStarted(GalleryImageView view) {
		// Zooming hides both bars and cancels any pending hide; the bars animate only while the
		// activity is in the foreground.
		isDragging = true;
		pendingBarsHide = false;
		setBarsVisible(false, isForeground());
	}

	@Override
	public void onZoomEnded(GalleryImageView view) {
		isDragging = false;
		pendingBarsHide = false;
		// With false, reloadPager sets resetPosition only when no adapter exists yet, so the page
		// stays where the zoom ended.
		setBarsVisible(true, isForeground());
		reloadPager(false);
	}

	@Override
	public void onZoomUpdated(GalleryImageView view) {
		if (isDragging && pendingBarsHide) {
			pendingBarsHide = false;
			setBarsVisible(false, true);
		}
	}

	public void reloadHistoryAndMenu() {
		requestHistoryReload();
		invalidateOptionsMenu();
	}

	@Override
	protected void setupToolbar() {
		setSupportActionBar(toolbar);
	}

	// Sets the info icon visibility state
	private void setInfoVisible(boolean visible) {
		if (infoVisible != visible) {
			infoVisible = visible;
			refreshMenu();
		}
	}

	// Sets the currently bound item in the pager
	private void bindVisibleItems(int position) {
		// Marked first, before any early return, so reloadPager knows the page change was handled
		// even when there is nothing to bind.
		pageChangeHandled = true;
		ItemListPagerBase pa;
		List<Object> items;
		ViewPagerVertical p = pager;
		if ((p == null) || (((pa = (ItemListPagerBase)p.getAdapter()) == null)
			|| (((items = pa.items) == null))))
		{
			return;
		}
		// Walks all attached pages. Each page gets its item's image key and a small-image request
		// if that image is not ready. Only the page at position also gets the large image, is
		// marked viewed and becomes currentView. The other pages are deactivated, their zoom is
		// reset and their child 1 is shown.
		int count = p.getChildCount();
		for (int i = 0; i < count; i++) {
			View r = p.getChildAt(i);
			MessageImageItem cm = (MessageImageItem)r.getTag();
			View child = cm.getView2();
			if (child == null) {
				continue;
			}
			GalleryImageView info = (GalleryImageView)child.findViewById(R.id.info_icon);
			if (info == null) {
				continue;
			}
			int index = cm.getPosition();
			// A page whose stored position falls outside the list, such as index 5 after the list
			// shrank to 5 items, has its image cleared.
			if ((index < 0) || (index >= items.size())) {
				info.reset();
				continue;
			}
			// Page p maps to list index size - p - 1. With 4 items, page 0 shows items[3] and page
			// 3 shows items[0].
			Object o = items.get(items.size() - index - 1);
			String id = null;
			if (o instanceof ImageMessage) { // History image
				HistoryManager hm = SeldezoClientHelper.getClient().getHistoryManager();
				ImageMessage item = (ImageMessage)o;
				if (hm != null) {
					id = item.getId();
					boolean newImage = !info.isImageKey(id);
					info.setImageKey(id, true);
					if (index == position) {
						hm.prepareItem(item);
						if (newImage || !info.isReady(id, true)) {
							if (!info.isReady(id, true)) {
								hm.requestImage(item, info, true, true);
							}
						}
						markImageViewed(info, info, item, hm);
					} else {
						info.setActive(false);
						info.resetZoom();
						cm.setActive(false);
					}
					if (newImage || !info.isReady(id, false)) {
						if (!info.isReady(id, false)) {
							hm.requestImage(item, info, false, true);
						}
					}
				} else {
					info.reset();
				}
			} else if (o instanceof ChatItem) { // Recent image from a channel
				RecentsManager channelRecents = SeldezoClientHelper.getClient().getMessages();
				if (channelRecents != null) {
					ChatItem item = (ChatItem)o;
					id = item.getHid();
					boolean newImage = !info.isImageKey(id);
					info.setImageKey(id, true);
					if (index == position) {
						if (newImage || !info.isReady(id, true)) {
							if (!info.isReady(id, true)) {
								channelRecents.requestImage(item, info, null, true);
							}
						}
					} else {
						info.setActive(false);
						info.resetZoom();
						cm.setActive(false);
					}
					if (newImage || !info.isReady(id, false)) {
						if (!info.isReady(id, false)) {
							channelRecents.requestImage(item, info, null, false);
						}
					}
				} else {
					info.reset();
				}
			} else {
				info.reset();
			}
			if (index == position) {
				currentView = (SlidingFrameLayout)child;
				info.setActive(true);
				// The info flag follows whether the current image is loaded or pending.
				setInfoVisible(info.isLoadedOrPending(id));
			} else {
				SlidingFrameLayout f = (SlidingFrameLayout)child;
				// Non-current pages get child 1 shown again, sliding from the bottom only while
				// the activity is in the foreground.
				f.animateChild(1, true, isForeground() ? SlidingFrameLayout.Side.BOTTOM : SlidingFrameLayout.Side.NONE, null);
			}
			cm.bindView(child);
		}
	}

	// Initiates reloading the history
	private void requestHistoryReload() {
		// Clearing pendingHistoryRefresh makes reloadPager skip the shallow path and rebuild the
		// list.
		pendingHistoryRefresh = false;
		reloadPager(true);
	}

	// Initiates reloading the pager
	private void requestPageReload() {
		// Clearing only pendingPageRefresh leads to a shallow rebind of the visible pages, unless
		// a history reload is also pending.
		pendingPageRefresh = false;
		reloadPager(true);
	}

	// Called when a review request succeeds
	@Override
	public void onReviewSent(String id, boolean approve) {
		onReviewResult(id, approve, true);
	}

	// Called when a review request fails
	@Override
	public void onReviewFailed(String id, boolean approve) {
		onReviewResult(id, approve, false);
	}

	// Called when review request completes with a success or a failure
	private void onReviewResult(String id, boolean approve, boolean succeeded) {
		if (id == null) {
			return;
		}
		// Callbacks may arrive on any thread. Off the main thread the same call is reposted with
		// runOnUiThread, so this method changes approvalStates only on the main thread.
		if (getMainLooper().getThread().getId() == Thread.currentThread().getId()) { // Main thread
			// The entry is removed on success and failure alike, so the same image can be reviewed
			// again.
			approvalStates.remove(id);
			if (!hasDialog()) {
				return;
			}
			refreshStatus();
			// On failure, the page whose history item has the same source id is rebound, so its
			// review state is drawn again now that getReviewState returns -1 for it. A failure
			// toast is also shown.
			if (!succeeded) {
				ViewPagerVertical p = pager;
				int count = p.getChildCount();
				for (int i = 0; i < count; i++) {
					View r = p.getChildAt(i);
					MessageImageItem cm = (MessageImageItem)r.getTag();
					ImageMessage item = cm.getMessage();
					if (item != null) {
						String itemId = item.getSource();
						if (itemId == null) {
							itemId = "";
						}
						if (itemId.equals(id)) {
							View child = cm.getView2();
							cm.bindView(child);
							break;
						}
					}
				}
				showToast(AppGlobals.getNetworkFactory().getString(approve ? "toast_image_approve_failure" : "toast_image_decline_failure"));
			}
		} else {
			final String id0 = id;
			final boolean approve0 = approve;
			final boolean succeeded0 = succeeded;
			Runnable r = () -> {
				onReviewResult(id0, approve0, succeeded0);
			};
			runOnUiThread(r);
		}
	}

	// Approves or declines the current image in a channel with approval
	private void approveOrDecline(boolean approve) {
		if (currentView == null) {
			return;
		}
		MessageImageItem cm = (MessageImageItem)currentView.getTag();
		if (cm == null) {
			return;
		}
		ImageMessage item = cm.getMessage();
		if (item == null) {
			return;
		}
		// Only history items with a retry count of 0 can be reviewed; a second tap on the same
		// source id is ignored while its review is pending.
		if (item.getRetryCount() != 0) {
			return;
		}
		String id = item.getSource();
		if (approvalStates.containsKey(id)) {
			return; // Already approved or declined
		}
		// The state is stored and the page rebound before the request, so getReviewState already
		// shows the choice while the request runs; onReviewSent or onReviewFailed ends it.
		approvalStates.put(id, new Counter(approve ? REVIEW_APPROVE : REVIEW_DECLINE));
		refreshStatus();
		cm.bindView(currentView);
		SeldezoClientHelper.getClient().handleMessageRequest(item, approve, this);
	}

	// Makes the control panel visible / invisible
	private void setBarsVisible(boolean visible, boolean animateBars) {
		// Child 2 of the root slides from the top and child 1 of the current page from the bottom;
		// with animateBars false, both change without a sliding side.
		SlidingFrameLayout l = rootLayout;
		if (l != null) {
			l.animateChild(2, visible, animateBars ? SlidingFrameLayout.Side.TOP : SlidingFrameLayout.Side.NONE, null);
		}
		SlidingFrameLayout v = currentView;
		if (v != null) {
			v.animateChild(1, visible, animateBars ? SlidingFrameLayout.Side.BOTTOM : SlidingFrameLayout.Side.NONE, null);
		}
	}

	// Refreshes the contact based on the current settings
	private void reloadContact() {
		// Falling back to initialContact keeps contact set even when the contact list no longer
		// holds it.
		Contact opened = SeldezoClientHelper.getClient().getContacts().findContact(initialContact);
		if (opened == null) {
			opened = initialContact;
		}
		contact = opened;
	}

	// Refresh all pages
	private void reloadPager(boolean forceFullReload) {
		// Works in one of three ways. It returns when nothing is requested or the activity is in
		// the background. It does a shallow rebind of the visible pages when only a page refresh
		// is requested. Otherwise it rebuilds the item list and sets a new adapter. In history
		// mode, an empty result shows emptyView with text that says why.
		ClientCore core = AppGlobals.getClient();
		if (core == null) {
			return;
		}
		if (loadingRecent) {
			return;
		}
		ViewPagerVertical p = pager;
		if (p == null) {
			return;
		}
		ItemListPagerBase pa = (ItemListPagerBase)p.getAdapter();
		// A false image-message setting empties the pager on every reload, whatever refresh was requested.
		boolean unmuting = !muteState.getValue();
		boolean clearItems = unmuting && (pa != null);
		if (!clearItems) {
			// A request made in the background keeps its flag cleared, so the next reload, such as
			// the one in onResume, still performs it.
			if ((pendingHistoryRefresh && pendingPageRefresh) || !isForeground()) {
				return;
			}
			if (pendingHistoryRefresh && (pa != null)) {
				// Shallow refresh of the visible pages
				for (int i = 0; i < pager.getChildCount(); i++) {
					View r = pager.getChildAt(i);
					MessageImageItem cm = (MessageImageItem)r.getTag();
					View child = cm.getView2();
					if (child == null) {
						continue;
					}
					cm.updateState();
					View parent = child.findViewById(R.id.contact_parent);
					if (parent instanceof ViewGroup) {
						ViewGroup vg = (ViewGroup)parent;
						cm.bindView(vg.getChildAt(0));
					}
					cm.updateAdminIcon(child);
				}
				// The shallow path never reaches the end of the method, so it sets
				// pendingPageRefresh back itself and leaves pendingHistoryRefresh true.
				pendingPageRefresh = true;
				return;
			}
		}
		// resetPosition moves the pager to the last page after the swap. It is set for the first
		// adapter, or on a forced reload outside a drag when the pager already shows the last
		// page.
		boolean resetPosition = false;
		if (pa == null) {
			resetPosition = true;
		} else if (forceFullReload && !((currentView != null) && isDragging)) {
			if (pager.getCurrentItem() == pa.getCount() - 1) {
				resetPosition = true;
			}
		}
		boolean historyAccessAllowed = core.canAccessHistory();
		boolean storageAvailable = ImageUtils.isExternalStorageAvailable();
		ItemPagerAdapter adapter = null;
		HistoryManager hm = null;
		boolean historyLoading = false;
		List<Object> items = null;
		int newItemCount = -1; // No history
		if (!unmuting && (contact != null)) {
			adapter = pagerAdapter;
			int count = -1;
			int currentPosition = -1;
			if (pa != null) {
				count = pa.getCount();
				currentPosition = pager.getCurrentItem();
			}
			if (hasHistoryId) {
				if (historyAccessAllowed && storageAvailable) {
					hm = core.getHistoryManager();
					if (hm != null) {
						historyLoading = !hm.isLoaded();
						if (!historyLoading) {
							String id = historyId;
							if (id == null) {
								if (pa != null) {
									// Without a target id, the item on the current page becomes
									// the target, so the reload keeps showing it.
									if ((currentPosition >= 0) && (currentPosition < count)) {
										Object item = pa.items.get(count - currentPosition - 1);
										if (item instanceof ImageMessage) {
											id = ((ImageMessage)item).getId();
										}
									}
								}
							}
							// newItemCount receives the list index of the target item. A negative
							// value means no index, and then the current page is converted to a
							// list index instead; for example, 10 items and current page 2 give 10
							// - 2 - 1 = 7.
							SendResult loadSize = hm.loadPage(contact, 0, Integer.MAX_VALUE, 8, id);
							if (loadSize != null) {
								items = loadSize.getSource();
								newItemCount = loadSize.getLength();
								if ((newItemCount < 0) && ((id != null) || !resetPosition) && (currentPosition >= 0)) {
									newItemCount = items.size() - currentPosition - 1;
								}
							}
						}
					}
				}
			}
			// A recent image becomes the only item when history mode yields no items.
			if (recentImage != null) {
				if ((items == null) || items.isEmpty()) {
					items = new ArrayList<Object>();
					items.add(recentImage);
				}
			}
			// While the current page is being dragged and the load found a target, the items are
			// not swapped. onZoomEnded reloads again once the drag is over.
			if ((currentView == null) || !isDragging || (newItemCount < 0)) {
				pagerAdapter.items = items;
			} else {
				return;
			}
		} else {
			// When image messages are disallowed or there is no contact, the list is dropped and
			// adapter stays null, so the pager ends with no adapter and the empty view shows.
			pagerAdapter.items = null;
		}
		// Pages about to be dropped hand their images to imageCache, keyed by image key and size,
		// so the adapter's instantiateItem can find them while building the new pages.
		imageCache.clear();
		if (pager != null) {
			for (int i = 0, count = pager.getChildCount(); i < count; i++) {
				View r = pager.getChildAt(i);
				MessageImageItem pi = (MessageImageItem)r.getTag();
				View child = pi.getView2();
				if (child == null) {
					continue;
				}
				GalleryImageView info = (GalleryImageView)child.findViewById(R.id.info_icon);
				String id = info.getImageKey();
				{
					IconNode imgSmall = info.getImageRef(false);
					if (imgSmall != null) {
						imageCache.add(id, false, imgSmall);
						imgSmall.getFirstChild();
					}
				}
				{
					IconNode imgLarge = info.getImageRef(true);
					if (imgLarge != null) {
						imageCache.add(id, true, imgLarge);
						imgLarge.getFirstChild();
					}
				}
			}
		}
		if (pa != null) {
			ViewPagerVerticalEx pv = pager;
			int position = pv.getCurrentItem();
			pv.setCurrentItem(position, false);
		}
		int itemCount = adapter != null ? adapter.getCount() : 0;
		// Converts the list index back to a page: with 10 items and index 7 the page is 10 - 7 - 1
		// = 2. Without an index, the last page (9) is used.
		int position = newItemCount >= 0 ? (itemCount - newItemCount - 1) : (itemCount - 1);
		// Cleared before setAdapter, so instantiateItem and bindVisibleItems set currentView only
		// for the new pages.
		currentView = null;
		isDragging = false;
		pendingBarsHide = false;
		pager.setAdapter(adapter);
		if (itemCount > 0) {
			// pageChangeHandled tells whether setCurrentItem fired onPageSelected; if it did not,
			// the pages are bound here.
			pageChangeHandled = false;
			pager.setCurrentItem(position, false);
			if (!pageChangeHandled) {
				bindVisibleItems(position);
			}
			// Without a target id, a second move to the last page follows 25 ms later, animated
			// only in the foreground.
			if ((historyId == null) && resetPosition) {
				final int itemCount0 = itemCount;
				Runnable r = () -> {
					pager.setCurrentItem(itemCount0 - 1, isForeground());
				};
				SeldezoBaseApplication.getInstance().postDelayed(r, 25);
			}
		}
		// Cleared again once the new pages have taken what they need, so the cache drops its
		// references to the old images.
		imageCache.clear();
		String placeholder = "";
		boolean emptyList = (items == null) || (items.size() == 0);
		if (emptyList) {
			if (hasHistoryId) {
				Strings strings = AppGlobals.getNetworkFactory();
				if (!historyAccessAllowed) {
					placeholder = strings.getString("details_history_disabled");
				} else if (!storageAvailable) {
					if (!Permissions.hasStoragePermission()) {
						placeholder = strings.getString("details_history_unavailable_permission");
					} else {
						placeholder = strings.getString("details_history_unavailable");
					}
				} else if (hm == null) {
					placeholder = strings.getString("details_history_error");
				} else if (historyLoading) {
					placeholder = strings.getString("details_history_loading");
				} else {
					placeholder = strings.getString("details_history_no_images");
				}
			}
		} else {
			// A non-empty list consumes historyId, so later reloads keep the current page instead
			// of jumping back to the target.
			historyId = null;
		}
		pager.setVisibility(emptyList ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(emptyList ? View.VISIBLE : View.GONE);
		emptyView.setText(placeholder);
		// No reload request remains after a full rebuild, so both flags are set back to true.
		pendingHistoryRefresh = true;
		pendingPageRefresh = true;
	}

	// Refreshes the menu
	final void refreshMenu() {
		GalleryMenuAdapter ma = activeMenu;
		if (ma == null) {
			return;
		}
		ma.refreshList();
	}

	// Refreshes the current menu
	final void refreshStatus() {
		// Off the main thread it reposts itself. On the main thread, the toolbar shows its cancel
		// state while any review, export or report is pending.
		if (getMainLooper().getThread().getId() == Thread.currentThread().getId()) { // Main thread
			if (!hasDialog()) {
				return;
			}
			setToolbarCancel(!approvalStates.isEmpty() || exporting || savingToContact);
		} else {
			Runnable r = () -> {
				refreshStatus();
			};
			runOnUiThread(r);
		}
	}

	private void markImageViewed(View view, GalleryImageView info, ImageMessage item, HistoryManager history) {
		// Muted items and missing services are skipped. Unless the image is fully shown, the item
		// is marked only when its status is 1 or its transfer error equals Integer.MAX_VALUE.
		// Marking updates the history and reports the item as seen for this contact.
		if (item.isMuted()) {
			return;
		}
		if ((history == null) || (view == null) || (info == null)) {
			return; // No services
		}
		if (!info.isFullyShown() && (item.getStatus() != 1)) {
			if (item.getTransferError() != Integer.MAX_VALUE) {
				return;
			}
		}
		history.markPlayed(item);
		SeldezoClientHelper.getClient().markAsSeen(contact, item);
	}

	@Override
	protected void onStartupComplete() {
		// Clearing both flags makes the next foreground reloadPager run a full rebuild; pooled and
		// attached pages then redraw their appearance.
		setTitle(ContactNames.getContactDisplayNameOrEmpty(contact));
		pendingHistoryRefresh = false;
		pendingPageRefresh = false;
		ArrayList<View> evs = viewPool;
		if (evs != null) {
			for (View v : evs) {
				MessageImageItem pi = (MessageImageItem)v.getTag();
				pi.refreshAppearance();
			}
		}
		ViewPagerVertical p = pager;
		if (p != null) {
			int count = p.getChildCount();
			for (int i = 0; i < count; i++) {
				View r = pager.getChildAt(i);
				MessageImageItem pi = (MessageImageItem)r.getTag();
				pi.refreshAppearance();
			}
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void setData(Event evt) {
		// Events are dispatched by getType2, and each branch casts evt to the packet class that
		// its type carries.
		super.setData(evt);
		int type = evt.getType2();
		switch (type) {
			case 0:
			case 1:
			case 21:
			case 22:
			case 23:
			case 24:
				// These types rebuild the options menu and refresh the gallery menu.
				supportInvalidateOptionsMenu();
				refreshMenu();
				break;
			case 6:
				refreshMenu();
				break;
			case 7:
				// The contact is re-resolved first. A hidden status asks for a full reload and any
				// other status for a shallow page reload; the title changes only when the event
				// includes this contact.
				reloadContact();
				if (contact != null) {
					if (((StatusFilter)evt).isHidden()) {
						requestHistoryReload();
					} else {
						requestPageReload();
					}
				}
				if ((contact != null) && ((StatusFilter)evt).contains(contact)) {
					supportInvalidateOptionsMenu();
					setTitle(ContactNames.getContactDisplayNameOrEmpty(contact));
				}
				break;
			case 43:
				if (hasHistoryId && (contact != null)) {
					// Removed or added image items for which isContactBlocked(contact) is true
					// force a full reload. Otherwise, such a changed item gives a shallow reload;
					// the first match ends each scan.
					Object[] allow = ((HistoryUpdateEvent)evt).removedItems;
					Object[] block = ((HistoryUpdateEvent)evt).addedItems;
					Object[] favorites = ((HistoryUpdateEvent)evt).changedItems;
					boolean removed = false;
					if (allow != null) {
						for (int i = 0; i < allow.length; i++) {
							if (removed) {
								break;
							}
							MessageItem item = (MessageItem)allow[i];
							if (item.isContactBlocked(contact) && (item instanceof ImageMessage)) {
								removed = true;
								break;
							}
						}
					}
					if ((block != null) && !removed) {
						for (int i = 0; i < block.length; i++) {
							if (removed) {
								break;
							}
							MessageItem item = (MessageItem)block[i];
							if (item.isContactBlocked(contact) && (item instanceof ImageMessage)) {
								removed = true;
								break;
							}
						}
					}
					boolean changed = false;
					if ((favorites != null) && !removed) {
						for (int i = 0; i < favorites.length; i++) {
							if (changed) {
								break;
							}
							MessageItem item = (MessageItem)favorites[i];
							if (item.isContactBlocked(contact) && (item instanceof ImageMessage)) {
								changed = true;
								break;
							}
						}
					}
					if (removed) {
						requestHistoryReload();
						break;
					}
					if (changed) {
						requestPageReload();
						break;
					}
				}
				break;
			case 85:
				if (contact != null) {
					if (contact.getType() == 1) {
						if (Contact.namesEqual(((AccountInfo)evt).getLogin(), contact.getName())) {
							requestPageReload();
						}
					}
				}
				break;
			case 44:
				// Image data for a history item goes to the attached page whose image key equals
				// the item id. Nothing is delivered while a history reload is requested and not
				// yet done.
				if (!hasHistoryId) {
					break;
				}
				AudioPacket audio = (AudioPacket)evt;
				MessageItem item0 = audio.getSender();
				if (item0 == null) {
					break;
				}
				byte[] data = audio.getAudio();
				boolean encoded = audio.isEncoded();
				String tag = audio.getTag();
				if (!pendingHistoryRefresh) {
					break;
				}
				ViewPagerVertical p = pager;
				if (p == null) {
					break;
				}
				String id = item0.getId();
				if (id == null) {
					break;
				}
				for (int i = 0; i < p.getChildCount(); i++) {
					View r = p.getChildAt(i);
					MessageImageItem cm = (MessageImageItem)r.getTag();
					if (cm == null) {
						continue;
					}
					GalleryImageView info = (GalleryImageView)r.findViewById(R.id.info_icon);
					if (info == null) {
						continue;
					}
					String itemId = info.getImageKey();
					if (itemId == null) {
						itemId = "";
					}
					if (!id.equals(itemId)) {
						continue;
					}
					info.onSaved(item0.getId(), data, encoded, tag);
					break;
				}
				break;
			case 57:
				// The same delivery for the recent image, matched by its hid; it runs only when a
				// recent image was passed in.
				if (recentImage == null) {
					break;
				}
				DataMessage dataMessage = (DataMessage)evt;
				ChatItem recent = dataMessage.getRecipient();
				if (recent == null) {
					break;
				}
				byte[] recentData = dataMessage.getData();
				boolean compressed = dataMessage.isAlert();
				String recentTag = dataMessage.getTag();
				if (!pendingHistoryRefresh) {
					break;
				}
				ViewPagerVertical p2 = pager;
				if (p2 == null) {
					break;
				}
				String recentId = recent.getHid();
				if (recentId == null) {
					break;
				}
				for (int i = 0; i < p2.getChildCount(); i++) {
					View r = p2.getChildAt(i);
					MessageImageItem cm = (MessageImageItem)r.getTag();
					if (cm == null) {
						continue;
					}
					GalleryImageView info = (GalleryImageView)r.findViewById(R.id.info_icon);
					if (info == null) {
						continue;
					}
					String itemId = info.getImageKey();
					if (itemId == null) {
						itemId = "";
					}
					if (!recentId.equals(itemId)) {
						continue;
					}
					info.onSaved(recent.getHid(), recentData, compressed, recentTag);
					break;
				}
				break;
		}
	}

	// Returns the currently selected history item
	static ImageMessage getCurrentMessage(GalleryActivity activity) {
		// Returns null when there is no current page or no history manager, and also for a recent
		// image, which has no history item bound.
		SlidingFrameLayout currentView = activity.currentView;
		if (currentView == null) {
			return null;
		}
		HistoryManager hm = SeldezoClientHelper.getClient().getHistoryManager();
		if (hm == null) {
			return null;
		}
		MessageImageItem cm = (MessageImageItem)activity.currentView.getTag();
		return cm != null ? cm.getMessage() : null;
	}

	// Destroys dialogs
	@Override
	protected void dismissDialogs() {
		// Clearing activeMenu lets the next tap on the menu button open a new menu.
		super.dismissDialogs();
		if (activeMenu != null) {
			activeMenu.dismissDialog();
			activeMenu = null;
		}
	}

	// Handles the click on the menu
	@Override
	public void onClick(View v0) {
		FrameLayout v = currentView;
		if (v == null) {
			return;
		}
		// Clicks are handled only for views inside the current page, so buttons on neighbouring
		// pages do nothing; views without an id are ignored.
		int id = v0.getId();
		if ((id == 0) || (id == -1)) {
			return;
		}
		if (v.findViewById(id) != v0) {
			return;
		}
		if (id == R.id.menu) {
			// Only one menu at a time: activeMenu stays set until dismissDialogs clears it.
			if (activeMenu == null) {
				boolean canAdmin = true;
				ArrayList menu = new ArrayList<>();
				GalleryMenuAdapter ma = new GalleryMenuAdapter(this, true, canAdmin, menu);
				activeMenu = ma;
				Dialog dlg = ma.createMenuDialog(this, null, R.layout.menu_check);
				if (dlg != null) {
					dlg.show();
				}
			}
		} else if ((id == R.id.approve) || (id == R.id.decline)) {
			approveOrDecline(id == R.id.approve);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added in onPrepareOptionsMenu, which clears the menu each time.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the gallery. The two send items start a camera or library send when
		// canSendImage allows it, and otherwise show its error text if there is one. Any other
		// item returns false.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if ((id != R.id.menu_send_camera_photo) && (id != R.id.menu_send_library_photo)) {
			return false;
		}
		BooleanHolder resultAvailable = new BooleanHolder();
		StringHolder resultError = new StringHolder();
		boolean allowed = SeldezoActivity.canSendImage(contact, resultAvailable, resultError, false);
		if (allowed && resultAvailable.isEnabled()) {
			if (id == R.id.menu_send_camera_photo) {
				sendImage(contact, ListViews.ImageSource.CAMERA, null, null);
			} else {
				sendImage(contact, ListViews.ImageSource.BROWSE, null, null);
			}
		} else if (resultError.getValue() != null) {
			showToast(resultError.getValue());
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Built from scratch each time. It adds nothing for a contact that is not sendable,
		// nothing for non-admins while image messages are disallowed, and the camera item only on
		// devices with a camera, ahead of the library item.
		menu.clear();
		if ((contact == null) || !contact.isSendable()) {
			return true;
		}
		// Non-admin users get the send items only while image messages are allowed.
		if (!SeldezoClientHelper.getClient().isCurrentUserAdmin()) {
			if ((muteState == null) || !muteState.getValue()) {
				return true;
			}
		}
		BooleanHolder resultAvailable = new BooleanHolder();
		boolean allowed = SeldezoActivity.canSendImage(contact, resultAvailable, null, false);
		if (!allowed || !resultAvailable.isEnabled()) {
			return true;
		}
		int order = 0;
		boolean hasCamera = DeviceInfo.hasCamera();
		if (hasCamera) {
			MenuItem item = menu.add(0, R.id.menu_send_camera_photo, order++, AppGlobals.getNetworkFactory().getString("menu_send_image_camera"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			addActionBarItem(item, false, true, "ic_camera");
		}
		MenuItem item = menu.add(0, R.id.menu_send_library_photo, order++, AppGlobals.getNetworkFactory().getString("menu_send_image_library"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addActionBarItem(item, false, true, "ic_folder");
		return true;
	}

	@SuppressLint({"InlinedApi", "InflateParams"})@Override
	public void onCreate(Bundle savedInstanceState) {
		// Create the UI
		LayoutInflater inflater = LayoutInflater.from(this);
		// rootLayout and toolbar are set before super.onCreate; setupToolbar reads toolbar.
		rootLayout = (SlidingFrameLayout)inflater.inflate(R.layout.activity_gallery, null);
		toolbar = (Toolbar)rootLayout.findViewById(R.id.toolbar);
		super.onCreate(savedInstanceState);
		setContentView(rootLayout);

		// Create the lists and the receiver of the events
		Intent intent = getIntent();
		String data = intent.getStringExtra("contact");
		JSONObject json;
		if (data != null) {
			try {
				json = new JSONObject(data);
				// A missing or unparsable contact finishes the activity at once.
				initialContact = Contact.fromJson(json);
			} catch (JSONException e) {
				// Do nothing; contact not found
			}
		}
		if (initialContact == null) {
			finish();
			return;
		}
		muteState = AppGlobals.getConfig().getAllowImageMessage();
		// Changes of the image-message setting reach the activity through GalleryUiTask.
		muteState.addObserver(new GalleryUiTask(this));

		// Check the entry point
		if ((savedInstanceState != null) && savedInstanceState.containsKey("historyId")) { // Restoring the saved state
			historyId = savedInstanceState.getString("historyId");
			hasHistoryId = true;
		} else if (intent.hasExtra("historyId")) {
			historyId = ImageUtils.emptyToNull(intent.getStringExtra("historyId"));
			hasHistoryId = true;
		}
		data = intent.getStringExtra("recent");
		if (!ImageUtils.isEmpty(data)) {
			fromRecents = true;
			JSONObject item = null;
			try {
				item = new JSONObject(data);
				recentImage = ChatItem.fromJson(item);
			} catch (JSONException e) {
				AppGlobals.getCoreSettings().logError("(GALLERY) Unable to load image from recents", e);
			}
			if (recentImage == null) {
				AppGlobals.getCoreSettings().logWarning("(GALLERY) Unable to load image from recents. Bad JSON");
			} else {
				HistoryManager history = SeldezoClientHelper.getClient().getHistoryManager();
				if (history != null) {
					// While the lookup runs, reloadPager does nothing. The callback switches to
					// history mode, targeting the found item when it is an ImageMessage, and then
					// reloads. Without a history manager, the recent image is shown on its own.
					loadingRecent = true;
					ItemTask task = new ItemTask() {
						@Override
						public void execute(MessageItem item) {
							if (!hasDialog()) {
								return;
							}
							loadingRecent = false;
							if (item instanceof ImageMessage) {
								hasHistoryId = true;
								historyId = item.getId();
							}
							reloadPager(true);
						}
					};
					history.requestWithCallback(recentImage.getHid(), task, SeldezoBaseApplication.getInstance());
				}
			}
		}
		exporting = false;

		reloadContact();

		// Create the views
		pager = (ViewPagerVerticalEx)findViewById(R.id.pager);
		emptyView = (TextView)findViewById(R.id.empty);

		// Create the pager adapter
		ItemListPagerBase adapter = new ImagePagerAdapter() {
			// Shows a cached history image or requests it
			private void loadHistoryImage(ImageMessage item, String id, GalleryImageView view, boolean large, HistoryManager hm) {
				// Uses the image that reloadPager saved in imageCache when present, and otherwise
				// requests it.
				IconNode image = imageCache.find(id, large);
				if (image != null) {
					view.setImage(id, large, image);
					image.getFirstChild();
				} else {
					hm.requestImage(item, view, large, true);
				}
			}

			@Override
			public int getCount() {
				return items != null ? items.size() : 0;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				if ((view == null) || !(object instanceof MessageImageItem)) {
					return false;
				}
				Object tag = view.getTag();
				if (!(tag instanceof MessageImageItem)) {
					return false;
				}
				// Views and items match by their stored page position, not by identity.
				return ((MessageImageItem)tag).getPosition() == ((MessageImageItem)object).getPosition();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				if (!(object instanceof MessageImageItem)) {
					return;
				}
				MessageImageItem cm = (MessageImageItem)object;
				View v = cm.getView2();
				if (v != null) {
					// The page view is handed to RecycleViewRunnable 100 ms later instead of being
					// removed here.
					SeldezoBaseApplication.getInstance().postDelayed(new RecycleViewRunnable(this, container, v, object), 100);
				}
			}

			@SuppressLint("InflateParams")@Override
			public Object instantiateItem(ViewGroup container, int position) {
				if (items == null) {
					return null;
				}
				MessageImageItem cm;
				if (position < 0 || position >= items.size()) {
					return null;
				}
				View v = null;
				// A pooled view keeps its MessageImageItem. Only when no pooled view is available
				// is a new page inflated, with the orientation-specific card placed in
				// contact_parent.
				if ((viewPool != null) && !viewPool.isEmpty()) {
					v = viewPool.remove(viewPool.size() - 1);
					cm = (MessageImageItem)v.getTag();
				} else {
					cm = null;
				}
				if (cm == null) {
					v = getLayoutInflater().inflate(R.layout.gallery, null);
					View child = v.findViewById(R.id.contact_parent);
					if (child instanceof ViewGroup) {
						View card = LayoutInflater.from(pager.getContext()).inflate(isPortrait() ? R.layout.history_gallery_portrait : R.layout.history_gallery_landscape, null);
						ContactNames.configureNameViews(card);
						ViewGroup vg = (ViewGroup)child;
						vg.addView(card, -1, -2);
					}
					cm = new MessageImageItem(isLightTheme()) {
						@Override
						public int getReviewState(MessageImageItem cm, View view) {
							if (!hasDialog()) {
								return -1;
							}
							ImageMessage item = cm.getMessage();
							if (item != null) {
								String id = item.getSource();
								Counter state = approvalStates.get(id != null ? id : "");
								if (state != null) {
									return state.getValue();
								}
							}
							return -1;
						}

						@Override
						public boolean canShowAdmin(MessageImageItem cm, View view) {
							// Admin controls show only on the current page.
							return hasDialog() && (view == currentView);
						}
					};
					v.setTag(cm);
					GalleryActivity activity = GalleryActivity.this;
					RoundedFrameLayout buttons = (RoundedFrameLayout)v.findViewById(R.id.buttons);
					View approve = buttons.findViewById(R.id.approve);
					View decline = buttons.findViewById(R.id.decline);
					{
						// The approve and decline buttons get a maximum width of twice the profile
						// picture size, less their horizontal margins; a size of 48 with margins
						// of 8 each gives 96 - 16 = 80.
						int buttonAndSpinner = 0;
						ViewGroup.LayoutParams lp = buttons.getLayoutParams();
						if (lp instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)lp;
							buttonAndSpinner = lp2.leftMargin + lp2.rightMargin;
						}
						int availSpace = SeldezoActivity.getProfilePictureSize() * 2;
						buttons.setMaxWidth(availSpace - buttonAndSpinner);
						Clickify.bindDefaultMenuItem(approve, "ic_accept", false, false, "", activity);
						Clickify.bindDefaultMenuItem(decline, "ic_cancel", false, false, "", activity);
					}
					View menu = v.findViewById(R.id.menu);
					menu.setOnClickListener(activity);
				}
				SlidingFrameLayout fp = (SlidingFrameLayout)v;
				// A recycled view may have child 1 hidden, so it is shown again before binding.
				fp.setChildVisible(1, true);
				GalleryImageView imageView = (GalleryImageView)v.findViewById(R.id.info_icon);
				cm.setView(v, position);
				imageView.reset();
				// Same reversed mapping as in bindVisibleItems: page p holds items[size - p - 1].
				Object item = items.get(items.size() - position - 1);
				imageView.setEvents(GalleryActivity.this);
				if (item != null) {
					int currentPosition = pager.getCurrentItem();
					if (item instanceof ImageMessage) { // History image
						HistoryManager hm = SeldezoClientHelper.getClient().getHistoryManager();
						if (hm != null) {
							ImageMessage hi = (ImageMessage)item;
							cm.bind(v, hi, null);
							String id = hi.getId();
							// Only the current page prepares the item, becomes currentView, loads
							// the large image, updates the info flag and is marked viewed; every
							// page gets the small image.
							if (position == currentPosition) {
								hm.prepareItem(hi);
								currentView = (SlidingFrameLayout)v;
								imageView.setImageKey(id, true);
								if (!imageView.isReady(id, true)) {
									loadHistoryImage(hi, id, imageView, true, hm);
								}
								boolean infoVisible = imageView.isLoadedOrPending(id);
								updateInfoVisible(GalleryActivity.this, infoVisible);
								markImageViewed(v, imageView, hi, hm);
								imageView.setActive(true);
								cm.setActive(true);
							} else {
								imageView.setImageKey(id, false);
							}
							loadHistoryImage(hi, id, imageView, false, hm);
							cm.setBound(true);
						} else {
							cm.bind(v, null, null);
						}
					} else if (item == recentImage) { // Recent image from a channel
						RecentsManager recents = SeldezoClientHelper.getClient().getMessages();
						if (recents != null) {
							ChatItem recent = (ChatItem)item;
							cm.bind(v, null, recent);
							String id = recentImage.getHid();
							if (position == currentPosition) {
								currentView = (SlidingFrameLayout)v;
								imageView.setImageKey(id, true);
								if (!imageView.isReady(id, true)) {
									IconNode imgLarge = imageCache.find(id, true);
									if (imgLarge != null) {
										imageView.setImage(id, true, imgLarge);
										imgLarge.getFirstChild();
									} else {
										recents.requestImage(recent, imageView, null, true);
									}
								}
								boolean infoVisible = imageView.isLoadedOrPending(id);
								updateInfoVisible(GalleryActivity.this, infoVisible);
								imageView.setActive(true);
								cm.setActive(true);
							} else {
								imageView.setImageKey(id, false);
							}
							{
								IconNode imgSmall = imageCache.find(id, false);
								if (imgSmall != null) {
									imageView.setImage(id, false, imgSmall);
									imgSmall.getFirstChild();
								} else {
									recents.requestImage(recent, imageView, null, false);
								}
							}
							cm.setBound(true);
						} else {
							cm.bind(v, null, null);
						}
					} else {
						cm.bind(v, null, null);
					}
				} else {
					cm.bind(v, null, null);
				}
				container.addView(v, -1, null);
				return cm;
			}

			@Override
			public void onRefresh() {
				// Replaces each visible page's card with one inflated for the current orientation,
				// releasing the old card first.
				if (pager == null) {
					return;
				}
				for (int i = 0; i < pager.getChildCount(); i++) {
					View r = pager.getChildAt(i);
					MessageImageItem cm = (MessageImageItem)r.getTag();
					View child = cm.getView2();
					if (child == null) {
						continue;
					}
					View parent = child.findViewById(R.id.contact_parent);
					if (parent instanceof ViewGroup) {
						ViewGroup vg = (ViewGroup)parent;
						ListViews.releaseView(vg.getChildAt(0));
						vg.removeAllViews();
						View card = LayoutInflater.from(pager.getContext()).inflate(isPortrait() ? R.layout.history_gallery_portrait: R.layout.history_gallery_landscape, null);
						ContactNames.configureNameViews(card);
						cm.bindView(card);
						vg.addView(card, -1, -2);
					}
				}
			}

			@Override
			public float getPageWidth(int position) {
				return 1.0f;
			}

			@Override
			public int getItemPosition(Object object) {
				if (object instanceof MessageImageItem) {
					MessageImageItem cm = (MessageImageItem)object;
					return cm.getPosition();
				}
				return -1;
			}
		};
		pager.setOnPageChangeListener(new ViewPagerVertical.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// A page change ends any drag, binds the attached pages around the new position
				// and shows the bars.
				isDragging = false;
				pendingBarsHide = false;
				bindVisibleItems(position);
				setBarsVisible(true, true);
			}
		});
		ViewPagerVerticalEx.Events evs = new ViewPagerVerticalEx.Events() {
			@Override
			public boolean canDragPage(ViewPagerVerticalEx pager, View page) {
				// Page dragging is allowed only during a zoom gesture on the current page.
				return (currentView != null) && isDragging;
			}

			@Override
			public boolean onEdgeTouch(MotionEvent ev) {
				return false;
			}
		};
		pager.setEvents(evs);
		pagerAdapter = adapter;
		pager.setVertical(true);
		// The adapter is set only by reloadPager, which onResume calls after onStartupComplete has
		// cleared the pending flags.
		pager.setAdapter(null); // No items yet
		pager.setOffscreenPageLimit(1);
		pager.setCurrentItem(0, false);

		onStartupComplete();
		SeldezoBaseApplication.getInstance().sendUserMessage(contact.getName(), contact instanceof ChannelWithSettings);
	}

	@SuppressLint("ClickableViewAccessibility")@Override
	public void onDestroy() {
		// Detaches the pager's listeners, releases pooled views, drops the item list, resets the
		// setting and clears imageCache before the base teardown.
		rootLayout = null;
		toolbar = null;
		ViewPagerVertical p = pager;
		if (p != null) {
			p.setAdapter(null);
			pager.setOnPageChangeListener(null);
			pager.setOnTouchListener(null);
			pager.setEvents(null);
			pager = null;
		}
		ArrayList<View> evs = viewPool;
		if (evs != null) {
			for (View v : evs) {
				MessageImageItem cm = (MessageImageItem)v.getTag();
				cm.reset();
				ListViews.releaseView(v);
			}
			viewPool.clear();
			viewPool = null;
		}
		ItemListPagerBase a = pagerAdapter;
		if (a != null) {
			a.items = null;
		}
		currentView = null;
		emptyView = null;

		isDragging = false;
		pendingBarsHide = false;

		SettingEntry<Boolean> setting = muteState;
		if (setting != null) {
			setting.reset();
			muteState = null;
		}

		imageCache.clear();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen tracking uses the recents path for recent images and a path with the contact type
		// name otherwise; the reload is skipped while the recent-image lookup runs.
		if (contact != null) {
			if (fromRecents) {
				Analytics.getInstance().trackScreen("/Recents/Picture", null);
			} else {
				Analytics.getInstance().trackScreen(TextBuilders.newBuilderWith("/Details/").append(contact.getTypeName()).append("/Gallery").toString(), null);
			}
		}
		if (!loadingRecent) {
			reloadPager(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the id of a history item on the current page, which onCreate restores as
		// historyId ahead of the intent's. A recent image or an empty list saves nothing.
		ItemListPagerBase pa = pagerAdapter;
		if (pa == null) {
			return;
		}
		List<Object> items = pa.items;
		if (items == null) {
			return;
		}
		int count = items.size();
		if (count > 0) {
			ViewPagerVertical p = pager;
			if (p == null) {
				return;
			}
			int position = p.getCurrentItem();
			if ((position >= 0) && (position < count)) {
				Object item = items.get(count - position - 1);
				if (item instanceof ImageMessage) {
					ImageMessage hi = (ImageMessage)item;
					String id = hi.getId();
					outState.putString("historyId", id);
				}
			}
		}
	}

	/**
	 * Review states stored in approvalStates and returned by getReviewState, where -1 means none
	 * is pending.
	 */
	private static final int REVIEW_APPROVE = 1;
	private static final int REVIEW_DECLINE = 2;
}
