package com.seldezo.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.GestureDetector
import android.view.View
import android.widget.Adapter
import android.widget.HeaderViewListAdapter
import android.widget.SeekBar
import android.widget.TextView
import app.history.AbstractItem
import app.history.HistoryManager
import app.history.HistoryPlayer
import app.history.LoadState
import app.history.MessageItem
import app.history.VideoMessage
import app.roster.ChannelUser
import app.roster.Contact
import app.session.ObjectArrayList
import com.lanrinex.pocid.R
import com.seldezo.client.core.ClientCore
import app.core.contact.ContactModel
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ButtonList
import com.seldezo.ui.contacts.HistoryActions
import com.seldezo.ui.contacts.HistoryButtonType
import com.seldezo.ui.contacts.HistoryDetailsViewModel
import com.seldezo.ui.contacts.HistoryTruncationItem
import com.vanniktech.emoji.EmojiPopup

/**
 * History page of the talk screen: the message list of the open contact, its playback bar, the
 * share and delete selection modes and the text composer.
 */
class DetailsHistoryController(
	val activity: MainActivity,
	val outer: DetailsView,
	val client: ClientCore,
	root: View
) : HistoryActions {

	enum class ActionMode { NONE, SHARE, DELETE }

	enum class RefreshReason { CONTACT_CHANGED, HISTORY_CHANGED, SETTINGS_CHANGED, PERMISSION_CHANGED }

	class Flag(var value: Boolean)

	class HistoryState {
		val disabledFlag = Flag(false)
	}

	/**
	 * The history of the signed-in session; read-only while there is no history manager.
	 */
	inner class History {
		val historyState = HistoryState()
		val historyManager: HistoryManager?
			get() = client.historyManager
		val isReadOnly: Boolean
			get() = historyManager == null

		fun isSessionActive(): Boolean = client.isSignedIn
	}

	/**
	 * Paging state of one end of the list; reset forgets a pending page load.
	 */
	class PageLoader {
		var pending = false

		fun reset() {
			pending = false
		}
	}

	val history = History()
	var contact: Contact? = null
		private set
	var listView: ListViewEx? = root.findViewById(R.id.details_history_list)
	var headerView: View? = null
	val textingEditText: TextingEditText? = root.findViewById(R.id.details_history_edit)
	val composerContainer: View? = root.findViewById(R.id.texting_view)
	val slidingLayout: SlidingFrameLayout? = root.findViewById(R.id.details_history_toolbar)
	val seekBar: SeekBar? = root.findViewById(R.id.seek)
	private val emptyLayout: View? = root.findViewById(R.id.details_history_empty_layout)
	private val playbackTimeView: TextView? = root.findViewById(R.id.details_history_loading)
	private val sendButton: View? = root.findViewById(R.id.menu_send)
	var emojiPopup: EmojiPopup? = null
	var isScrubbing = false
	var canShareMore = false
	var audioIndex = 0
	var index = -1
	var speed = HistoryPlayer.PlaybackSpeed.SPEED_1
	var mode = ActionMode.NONE
		private set
	var cameraPhotoTitle: String? = null
	var cameraPhotoCallback: ChannelUser? = null
	val viewModel = HistoryDetailsViewModel(AppGlobals.getNetworkFactory(), AppGlobals.getUIRunner())

	private val historyPlayer = HistoryPlayer(client, ChatStateListener(this))
	private val topLoader = PageLoader()
	private val bottomLoader = PageLoader()
	private val selected = HashSet<String>()
	private var playing = false
	private var playingItem: MessageItem? = null
	private var trackingTouch = false
	private var scrolling = false
	private var released = false
	private var reloadPending = false
	private var settingsListener: RunOnUiCallback? = RunOnUiCallback(this)
	private var loadState: LoadState? = null
	private val pendingRunnable = Runnable { updatePlaybackBar() }
	private val updateRunnable = Runnable { adapter()?.notifyDataSetChanged() }

	init {
		listView?.onItemClickListener = HistoryItemClickListener(this)
		listView?.onItemLongClickListener = ItemLongClickListener(this)
		seekBar?.setOnSeekBarChangeListener(PlaybackSeekBarListener(this))
		textingEditText?.addTextChangedListener(ComposerTextWatcher(this))
		textingEditText?.setSendListener(SendButtonClickListener(this))
		root.viewTreeObserver.addOnGlobalLayoutListener(KeyboardVisibilityListener(this, root))
		bind(root, R.id.details_history_edit, 0)
		bind(root, R.id.send_picture, 2)
		bind(root, R.id.details_history_stop, 4)
		bind(root, R.id.details_history_previous, 6)
		bind(root, R.id.details_history_next, 7)
		bind(root, R.id.details_history_speed, 8)
		bind(root, R.id.details_history_play, 9)
		bind(root, R.id.details_history_pause, 9)
		bind(root, R.id.details_history_share, 13)
		bind(root, R.id.details_history_button_share_cancel, 11)
		bind(root, R.id.details_history_button_delete_cancel, 12)
		bind(root, R.id.details_history_button_share, 10)
		bind(root, R.id.details_history_button_delete, 14)
		bind(root, R.id.menu_send, 15)
		if (textingEditText != null) {
			emojiPopup = EmojiPopup.Builder.fromRootView(root)
				.setOnEmojiPopupDismissListener(EmojiDismissListener(this))
				.setOnSoftKeyboardCloseListener(EmojiKeyboardCloseListener(this))
				.build(textingEditText)
		}
	}

	private fun adapter(): ItemListAdapter? {
		var a: Adapter? = listView?.adapter
		while (a is HeaderViewListAdapter) a = a.wrappedAdapter
		return a as? ItemListAdapter
	}

	private fun bind(root: View, id: Int, action: Int) {
		root.findViewById<View>(id)?.setOnClickListener(ActionClickListener(action, this))
	}

	/**
	 * Opens the history of another contact; the selection, playback and scroll position start over.
	 */
	fun setContact(value: Contact?, sendText: Boolean) {
		if (value != null && contact != null && value.isSameContact(contact)) {
			if (sendText) textingEditText?.requestFocus()
			return
		}
		historyPlayer.reset()
		playingItem = null
		selected.clear()
		mode = ActionMode.NONE
		index = -1
		contact = value
		onRefreshEvent(RefreshReason.CONTACT_CHANGED)
		if (sendText) textingEditText?.requestFocus()
	}

	fun onRefreshEvent(reason: RefreshReason) {
		val c = contact ?: return
		val manager = history.historyManager
		loadState = null
		if (manager == null) {
			loadState = LoadState.UNAVAILABLE
		}
		// The contact's latest page of the history, oldest first, one row a message.
		val names = com.seldezo.ui.contacts.ContactItemFactory(client.ownUsername, client.contacts, AppGlobals.getNetworkFactory(), AppGlobals.getConfig())
		val list = manager?.loadPage(c, 0, PAGE_SIZE, -1, null)?.source.orEmpty().map {
			HistoryMessageItem(com.seldezo.ui.contacts.ContactHistoryItemInfo(it as MessageItem, c, names, AppGlobals.getConfig(), client.contacts), this, true)
		}
		refreshHistory(reason, loadState, list, listView?.firstVisiblePosition ?: 0, false, false)
	}

	/**
	 * Shows the given items, keeping the first visible row where it was unless the contact changed.
	 */
	fun refreshHistory(reason: RefreshReason?, state: LoadState?, items: List<HistoryListItem>, firstVisible: Int,
					   keepSelection: Boolean, scrollToEnd: Boolean) {
		if (released) return
		loadState = state
		if (!keepSelection) selected.clear()
		val list = ArrayList<ItemListAdapter.ListItem>(items)
		if (state == null && viewModel.isShowing) {
			list.add(0, HistoryTruncationItem(viewModel, this))
		}
		updateList(contact, state, list, if (reason == RefreshReason.CONTACT_CHANGED) -1 else firstVisible, speed, mode)
		if (scrollToEnd) listView?.post(ScrollToBottomRunnable(this))
	}

	fun updateList(contact: Contact?, state: LoadState?, items: List<*>, index: Int, speed: HistoryPlayer.PlaybackSpeed, mode: ActionMode) {
		val list = listView ?: return
		var adapter = adapter()
		@Suppress("UNCHECKED_CAST")
		val rows = items as List<ItemListAdapter.ListItem>
		if (adapter == null) {
			adapter = ItemListAdapter()
			adapter.setListener(ItemSelectionHandler(this))
			adapter.setItems(rows)
			list.adapter = adapter
		} else {
			adapter.setItems(rows)
			adapter.notifyDataSetChanged()
		}
		for (row in rows) {
			(row as? HistoryListItem)?.setMode(mode, null, false)
			(row as? HistoryMessageItem)?.let { it.setChecked(selected.contains(it.messageId), null) }
		}
		if (index >= 0) list.setSelection(index)
		this.speed = speed
		if (rows.isEmpty()) showEmptyLayout() else hideEmptyLayout(this)
	}

	private fun showEmptyLayout() {
		viewModel.update(null, loadState, null, false, ContactsViewModelFactory(this))
		emptyLayout?.visibility = View.VISIBLE
		listView?.visibility = View.GONE
	}

	private fun itemAt(position: Int): ItemListAdapter.ListItem? {
		val list = listView ?: return null
		return adapter()?.getItem(position - list.headerViewsCount) as? ItemListAdapter.ListItem
	}

	private fun messageAt(position: Int): MessageItem? = (itemAt(position) as? HistoryMessageItem)?.message as? MessageItem

	fun hasSelectedItems(): Boolean = selected.isNotEmpty()

	private fun selectedItems(): ObjectArrayList {
		val result: ObjectArrayList = ButtonList()
		val items = adapter()?.getItems() ?: return result
		for (row in items) {
			val message = (row as? HistoryMessageItem)?.message as? MessageItem ?: continue
			if (selected.contains(message.id)) result.add(message)
		}
		return result
	}

	fun startActionMode(value: ActionMode, animate: Boolean) {
		if (value == ActionMode.NONE) selected.clear()
		mode = value
		historyPlayer.reset()
		updateList(contact, loadState, adapter()?.getItems() ?: emptyList<Any>(), -1, speed, value)
		// The toolbar's children 1-3 are the playback, share and delete bars: the mode's bar slides in alone.
		for (child in 1..3) slidingLayout?.setChildVisible(child, false)
		slidingLayout?.post(PanelRunnable(if (value == ActionMode.NONE) 0 else 1, this))
		updatePlaybackBar()
		if (value == ActionMode.DELETE && !animate) confirmDeleteItems()
	}

	fun getPositionView(value: ActionMode, animate: Boolean) = startActionMode(value, animate)

	private fun confirmDeleteItems() {
		val items = selectedItems()
		if (items.isEmpty()) return
		val dialog = ConfirmClearDialog(this)
		outer.setDialog(dialog.createDialog(activity, AppGlobals.getNetworkFactory().getString("menu_delete_message"), null))
		DeleteMessagesTask(this, items, dialog).start()
		startActionMode(ActionMode.NONE, true)
	}

	fun canShareMore(): PageLoader? = if (topLoader.pending) topLoader else null

	fun hasBottomItem(): PageLoader? = if (bottomLoader.pending) bottomLoader else null

	fun confirmDeleteHistory() {
		val c = contact ?: return
		val dialog = ConfirmDeleteDialog(this)
		val strings = AppGlobals.getNetworkFactory()
		val d = dialog.createDialog(activity, (strings.getString("menu_delete_all_messages") ?: "").replace("%name%", ContactNames.getNameOrDefault(c)), null)
		dialog.setPositiveButton(strings.getString("button_yes"), ResetClickListener(dialog, this))
		dialog.setNegativeButton(strings.getString("button_no"), null)
		outer.setDialog(d)
		dialog.showDialog()
	}

	fun deleteHistory() {
		val c = contact ?: return
		val done = DismissDialogHandler(this)
		outer.setDialog(done.createDialog(activity, AppGlobals.getNetworkFactory().getString("menu_delete_all_messages"), null))
		DeleteSingleMessageTask(this, c, done).start()
	}

	fun deleteItem(item: MessageItem) {
		selected.clear()
		item.id?.let { selected.add(it) }
		startActionMode(ActionMode.DELETE, false)
	}

	fun copyItem(item: MessageItem) {
		val text = (item as? app.history.ContactItem)?.displayName ?: return
		val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
	}

	fun shareItem(item: MessageItem) {
		selected.clear()
		item.id?.let { selected.add(it) }
		startActionMode(ActionMode.SHARE, true)
	}

	fun shareAfterLoad() {
		val c = contact ?: return
		if (!hasSelectedItems()) return
		val intent = Intent(activity, ShareActivity::class.java)
		intent.putExtra("contactType", c.type)
		intent.putExtra("contactName", c.name)
		intent.putExtra("messageId", selected.toTypedArray())
		activity.startActivity(intent)
		startActionMode(ActionMode.NONE, true)
	}

	fun openLocation(item: MessageItem) {
		val video = item as? VideoMessage ?: return
		ListViews.pickMap(activity, contact, video.id, null, true)
	}

	fun dismissProgress(dialog: Dialog?) {
		outer.onDialogClosed(dialog)
	}

	fun playItem(item: MessageItem) {
		if (mode != ActionMode.NONE) return
		playingItem = item
		if (item is AbstractItem) historyPlayer.load(item, true)
		updatePlaybackBar()
	}

	fun onPlayClick() {
		when {
			historyPlayer.isPlaying -> historyPlayer.pause()
			historyPlayer.isPaused -> historyPlayer.resume()
			else -> playingItem?.let { playItem(it) }
		}
		updatePlaybackBar()
	}

	fun playPrevious() {
		val current = playingItem ?: return
		val items = adapter()?.getItems() ?: return
		var previous: MessageItem? = null
		for (row in items) {
			val message = (row as? HistoryMessageItem)?.message as? AbstractItem ?: continue
			if (message === current) break
			previous = message
		}
		playItem(previous ?: return)
	}

	fun reloadPending() {
		reloadPending = false
		onRefreshEvent(RefreshReason.HISTORY_CHANGED)
	}

	fun cycleSpeed() {
		val values = HistoryPlayer.PlaybackSpeed.values()
		speed = values[(speed.ordinal + 1) % values.size]
		historyPlayer.setSpeed(speed)
		updatePlaybackBar()
	}

	fun refreshPlayback() = updatePlaybackBar()

	private fun updatePlaybackBar() {
		if (released) return
		val bar = seekBar
		val shown = playing || historyPlayer.hasItem()
		slidingLayout?.visibility = if (shown || mode != ActionMode.NONE) View.VISIBLE else View.GONE
		if (bar != null && !trackingTouch && !isScrubbing) {
			val length = historyPlayer.length
			bar.progress = if (length > 0) ((historyPlayer.playPosition.toLong() * 1000) / length).toInt() else 0
		}
		adapter()?.notifyDataSetChanged()
	}

	fun toggleEmojiPopup() {
		emojiPopup?.toggle()
	}

	fun onEmojiDismissed() {
		textingEditText?.requestFocus()
	}

	fun updateComposerHeight() {
		composerContainer?.requestLayout()
	}

	fun focusPending(keyboardVisible: Boolean) {
		if (keyboardVisible) listView?.post(ScrollToBottomRunnable(this))
		else if (reloadPending) reloadPending()
	}

	fun createGestureDetector(position: Int): GestureDetector = GestureDetector(activity, ListLongPressListener(position, this))

	fun clearPendingScrub() {
		seekBar?.removeCallbacks(pendingRunnable)
	}

	fun resetScrubState() {
		trackingTouch = false
		isScrubbing = false
	}

	fun createSpan(target: HistoryDetailsViewModel.SettingsTarget?): Clickify.Span.OnSpanClickHandler? =
		if (target == null) null else SpanClickListener(target, this)

	fun release() {
		released = true
		historyPlayer.reset()
		emojiPopup?.dismiss()
		settingsListener = null
		listView = null
	}

	override fun onUserClicked(contact: ContactModel?, username: String) {
		MainActivity.openProfile(activity, username, 0)
	}

	override fun canReply(item: MessageItem): Boolean = !history.isReadOnly && client.isSignedIn

	override fun canDelete(item: MessageItem): Boolean = !history.historyState.disabledFlag.value

	override fun onContactClicked(username: String, channel: String) {
		MainActivity.openProfile(activity, username, 0)
	}

	override fun bindSeekBar(seekBar: SeekBar, textView: TextView) {
		seekBar.setOnSeekBarChangeListener(PlaybackSeekBarListener(this))
	}

	override fun onRefresh() = onRefreshEvent(RefreshReason.HISTORY_CHANGED)

	override fun onLinkClicked(type: HistoryButtonType?, url: String?) {
		if (url != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
	}

	override fun onDismiss() {
		topLoader.pending = true
	}

	/** A selectable row was bound again as the list moved: the kept scroll position follows it. */
	override fun onItemRecreated() {
		index = listView?.firstVisiblePosition ?: -1
	}

	companion object {
		const val PAGE_SIZE = 50

		@JvmStatic fun getPendingRunnable(o: DetailsHistoryController): Runnable = o.pendingRunnable
		@JvmStatic fun getUpdateRunnable(o: DetailsHistoryController): Runnable = o.updateRunnable
		@JvmStatic fun setPlayingAndUpdate(o: DetailsHistoryController, value: Boolean) {
			o.playing = value
		}
		@JvmStatic fun getPlaybackTimeView(o: DetailsHistoryController): TextView? = o.playbackTimeView
		@JvmStatic fun getMode(o: DetailsHistoryController): ActionMode = o.mode
		@JvmStatic fun getActionMode(o: DetailsHistoryController): ActionMode = o.mode
		@JvmStatic fun listView(o: DetailsHistoryController): ListViewEx? = o.listView
		@JvmStatic fun isPlaybackActive(o: DetailsHistoryController): Boolean = o.trackingTouch || o.isScrubbing
		@JvmStatic fun getHistoryPlayer(o: DetailsHistoryController): HistoryPlayer? = o.historyPlayer
		@JvmStatic fun getActionPlayer(o: DetailsHistoryController): HistoryPlayer? = if (o.mode == ActionMode.NONE) null else o.historyPlayer
		@JvmStatic fun updateScrollPosition(o: DetailsHistoryController) {
			o.index = o.listView?.firstVisiblePosition ?: -1
		}
		@JvmStatic fun setTrackingTouch(o: DetailsHistoryController, value: Boolean) {
			o.trackingTouch = value
		}
		@JvmStatic fun setTextingActive(o: DetailsHistoryController, position: Int, view: View) {
			val message = o.messageAt(position) ?: return
			if (o.mode == ActionMode.NONE) {
				o.playItem(message)
				return
			}
			val id = message.id ?: return
			if (!o.selected.remove(id)) o.selected.add(id)
			view.isSelected = o.selected.contains(id)
			(o.itemAt(position) as? HistoryMessageItem)?.setChecked(view.isSelected, view)
		}
		@JvmStatic fun setHistoryListener(o: DetailsHistoryController, listener: RunOnUiCallback?) {
			o.settingsListener = listener
			o.onRefreshEvent(RefreshReason.SETTINGS_CHANGED)
		}
		@JvmStatic fun refreshPlayback(o: DetailsHistoryController) = o.updatePlaybackBar()
		@JvmStatic fun playItem(o: DetailsHistoryController, item: AbstractItem?) {
			o.playingItem = item
		}
		@JvmStatic fun pendingReload(o: DetailsHistoryController) {
			o.reloadPending = true
		}
		@JvmStatic fun onItemLongPress(o: DetailsHistoryController, position: Int) {
			val message = o.messageAt(position) ?: return
			MessageMenuHelper(ArrayList(), o, message, emptyList(), AppGlobals.getNetworkFactory())
				.showMenu(o.activity, null, R.layout.menu_check)
		}
		@JvmStatic fun onEmojiDismissed(o: DetailsHistoryController) = o.onEmojiDismissed()
		@JvmStatic fun notifyHistoryChanged(o: DetailsHistoryController) {
			o.listView?.post(o.updateRunnable)
		}
		@JvmStatic fun isScrolling(o: DetailsHistoryController): Boolean = o.scrolling
		@JvmStatic fun isReleased(o: DetailsHistoryController): Boolean = o.released
		@JvmStatic fun isPlaybackBarShown(o: DetailsHistoryController): Boolean = o.slidingLayout?.visibility == View.VISIBLE
		@JvmStatic fun inputFocused(o: DetailsHistoryController): Boolean = o.textingEditText?.hasFocus() == true
		@JvmStatic fun hideEmptyLayout(o: DetailsHistoryController) {
			o.emptyLayout?.visibility = View.GONE
			o.listView?.visibility = View.VISIBLE
		}
		@JvmStatic fun getSendButton(o: DetailsHistoryController): View? = o.sendButton
	}
}
