package com.seldezo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.DeclineContactTask;
import com.seldezo.client.core.PendingItemQueue;
import com.seldezo.client.core.UpdateProfileRequest;
import com.seldezo.client.core.analytics.PhotoSource;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.addons.AddOn;
import com.seldezo.ui.addons.AddOnType;
import com.seldezo.ui.pickers.CategoryAdapter;
import com.seldezo.ui.pickers.CategoryFormatter;
import com.seldezo.ui.pickers.ChannelImagesChoices;
import com.seldezo.ui.pickers.ChannelTextsChoices;
import com.seldezo.ui.pickers.ChoiceList;
import com.seldezo.ui.pickers.LanguageFormatter;
import com.seldezo.ui.pickers.ProfileSaverHolder;
import com.seldezo.ui.pickers.TimeoutChoices;

import java.util.ArrayList;
import java.util.List;

import app.cache.CategoryLoader;
import app.cache.ChannelInfo;
import app.cache.ContactLanguageCache;
import app.cache.ContactBase;
import app.cache.ImageListener;
import app.cache.RefCountedHandle;
import app.contacts.avatar.ContactRecord;
import app.cache.UserInfo;
import app.roster.Contact;
import app.text2.Strings;

/**
 * Profile screen of the own account, a contact, a user or channel to add, a pending invitation, or
 * a channel being created. The "type" extra holds a ProfileType name; contact_name and
 * contact_type (0 user, 1 channel) name the contact.
 */
public class ProfileActivity extends SeldezoActivity implements ProfileImageListener, ImageListener {

	public enum ProfileType {
		ACCOUNT,
		CONTACT,
		ADD,
		CREATE_CHANNEL,
		INVITE
	}

	static final int DEFAULT_SPINNER_INDEX = 0;
	static final Object textPermissions = new ChannelTextsChoices();
	static final Object timeoutChoices = new TimeoutChoices();
	static final Object imageChoices = new ChannelImagesChoices();
	static Object categoryAdapter;

	ProfileType type = ProfileType.CONTACT;
	String contactName;
	int contactType;
	ContactBase profile;
	ContactBase profileData;
	Contact contact;
	final ContactHolder contactHolder = new ContactHolder();
	boolean updating;
	boolean pictureLocked;
	byte[] pendingPicture;
	byte[] pendingThumb;
	PhotoSource pictureSource;
	ProfileSearchHelper searchHelper;
	final MutableLiveData<String[]> valuesLiveData = new MutableLiveData<>();
	ValuePicker categoryPicker;
	View categoryView;
	View clearButton;
	EditText nameEdit;
	EditText descriptionEdit;
	EditText channelPasswordEdit;
	TextView volumeText;
	TextView headerText;
	TextView statusText;
	ProfileImageView pictureView;
	LinearLayout addOnsView;
	private LinearLayout content;
	private String notificationId;
	private final List<AddOn> addOns = new ArrayList<>();
	private ProfileCallback addOnListener;

	/**
	 * Holds the profile whose picture the picker may delete.
	 */
	final class ContactHolder {
		ContactBase getContact() {
			return profile;
		}
	}

	/**
	 * Shows a list of values through a formatter, or the formatter's not-set text.
	 */
	static final class ValuePicker {
		final TextView view;
		final com.seldezo.ui.pickers.ProfileValueFormatter formatter;

		ValuePicker(TextView view, com.seldezo.ui.pickers.ProfileValueFormatter formatter) {
			this.view = view;
			this.formatter = formatter;
		}

		void setValue(String[] values) {
			view.setText(ProfileSearchHelper.format(values, formatter));
		}
	}

	/**
	 * Hears the result of saving the profile: success finishes the screen with result 22, failure
	 * refreshes it and shows an error.
	 */
	final class ProfileListener implements UpdateProfileRequest.ProfileListener {
		final ProfileActivity activity = ProfileActivity.this;

		@Override
		public void onProfileUpdated(ContactRecord record) {
			runOnUiThread(new ProfileFinishTask(this));
		}

		@Override
		public void onUpdateFailed() {
			runOnUiThread(new ProfileRefreshTask(this));
			runOnUiThread(new ProfileErrorToast(activity, AppGlobals.getNetworkFactory()));
		}
	}

	static void onAddOnsChanged(ProfileActivity activity) {
		activity.updateAddOns();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			type = ProfileType.valueOf(intent.getStringExtra("type"));
		} catch (Throwable ignored) {
			type = ProfileType.CONTACT;
		}
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			finish();
			return;
		}
		contactName = intent.getStringExtra("contact_name");
		contactType = intent.getIntExtra("contact_type", type == ProfileType.CREATE_CHANNEL ? 1 : 0);
		notificationId = intent.getStringExtra("notification_id");
		if (type == ProfileType.ACCOUNT) {
			contactName = client.getOwnUsername();
			contactType = 0;
		}
		if (type != ProfileType.CREATE_CHANNEL && ImageUtils.isEmpty(contactName)) {
			finish();
			return;
		}
		if (type == ProfileType.ACCOUNT) {
			contact = client.getSelfProfile();
		} else if (!ImageUtils.isEmpty(contactName)) {
			contact = client.getContacts().findByName(contactName, contactType);
		}
		refreshData();
		if (contactType == 1 && intent.getBooleanExtra("channel_info", false)) {
			((ChannelInfo) profile).setDescription(intent.getStringExtra("channel_about"));
		}
		buildViews(client);
		updateHeader();
		ProfileImageCache.addListener(this);
	}

	@Override
	protected void onDestroy() {
		ProfileImageCache.removeListener(this);
		for (AddOn addOn : addOns) {
			addOn.removeListener(addOnListener);
		}
		addOns.clear();
		super.onDestroy();
	}

	/**
	 * Reloads the profile from the contact (the own one from the account's, which the server's profile answers fill),
	 * or starts an empty one named after the extras.
	 */
	void refreshData() {
		ContactBase source = type == ProfileType.ACCOUNT ? (ContactBase) AppGlobals.getClient().getAccount().getCurrentChannel()
				: contact != null ? contact.getProfile() : null;
		ContactBase result = contactType == 1 ? new ChannelInfo() : new UserInfo();
		if (source != null) {
			// copyTo copies the source's fields into its argument.
			source.copyTo(result);
		}
		if (contactName != null) {
			result.setName(contactName);
		}
		profile = result;
		profileData = result;
		pictureLocked = type != ProfileType.ACCOUNT && type != ProfileType.CREATE_CHANNEL;
	}

	void refreshProfile() {
		refreshData();
		updateHeader();
	}

	private boolean isEditable() {
		return type == ProfileType.ACCOUNT || type == ProfileType.CREATE_CHANNEL;
	}

	private void buildViews(ClientCore client) {
		Strings strings = AppGlobals.getNetworkFactory();
		ScrollView scroll = new ScrollView(this);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(scroll);
		updating = true;
		headerText = addText("");
		headerText.setTextSize(20);
		statusText = addText("");
		if (type == ProfileType.ACCOUNT) {
			// The own picture: the saved one, then the one picked (setImage).
			pictureView = new ProfileImageView(this);
			content.addView(pictureView, new LinearLayout.LayoutParams(getProfilePictureSize(), getProfilePictureSize()));
			ContactViewBinder.bindProfileImage(contact, pictureView, isLightTheme(), this);
		}
		if (type == ProfileType.CREATE_CHANNEL) {
			nameEdit = addEdit(strings.getString("channel_def_name"), InputType.TYPE_CLASS_TEXT);
		}
		if (isEditable()) {
			descriptionEdit = addEdit(strings.getString(profile instanceof ChannelInfo ? "details_profile" : "profile_user_name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			descriptionEdit.setText(profileDescription());
			ProfileTextWatcher watcher = new ProfileTextWatcher(this);
			descriptionEdit.addTextChangedListener(watcher);
			if (profile instanceof ChannelInfo) {
				channelPasswordEdit = addEdit(strings.getString("password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				channelPasswordEdit.setTag(new boolean[] {false, false});
				channelPasswordEdit.addTextChangedListener(watcher);
				addChannelSpinners(strings);
			} else {
				TextView languages = addText("");
				searchHelper = new ProfileSearchHelper(languages, new LanguageFormatter());
				languages.setOnClickListener(v -> pickValues(LanguageFormatter.sortLanguages(languageCodes()), searchHelper.getValues(), new ProfileSearchCallback(this)));
			}
			addButton(strings.getString("menu_change_picture"), v -> ListViews.pickImage(this, new ProfilePictureCallback(this), null, true));
			addButton(strings.getString("menu_save"), v -> save());
		} else {
			TextView about = addText(profileDescription());
			about.setVisibility(ImageUtils.isEmpty(about.getText()) ? View.GONE : View.VISIBLE);
			if (contact != null && type == ProfileType.CONTACT) {
				volumeText = addText("");
				SeekBar volume = new SeekBar(this);
				volume.setMax(80);
				volume.setOnSeekBarChangeListener(new ProfileVolumeListener(this, strings, client));
				content.addView(volume);
				volume.setProgress(40);
			}
			if (type == ProfileType.INVITE) {
				addButton(strings.getString("accept"), v -> addContact(client));
				addButton(strings.getString("decline"), v -> declineInvite(client));
			} else if (contact == null || type == ProfileType.ADD) {
				addButton(strings.getString("menu_add_to_contacts"), v -> addContact(client));
			}
			Intent qr = new Intent(this, QRCodeDisplayActivity.class);
			qr.putExtra("contact_name", contactName);
			qr.putExtra("contact_type", contactType);
			addButton(strings.getString("menu_share"), new StartActivityOnClick(this, qr));
			if (contactType == 1) {
				Intent top = new Intent(this, TopUsersActivity.class);
				top.putExtra("contact_name", contactName);
				addButton(strings.getString("top_users_global"), new StartActivityOnClick(this, top));
			}
		}
		if (type == ProfileType.ACCOUNT) {
			addButton(strings.getString("private_info_title"), new StartActivityOnClick(this, new Intent(this, PrivateInfoActivity.class))).setId(R.id.profile_account_private_info);
			addButton(strings.getString("blocked_contacts"), new StartActivityOnClick(this, new Intent(this, UserBlockedUsersActivity.class)));
			addOnsView = new LinearLayout(this);
			addOnsView.setOrientation(LinearLayout.VERTICAL);
			content.addView(addOnsView);
			addOnListener = new ProfileCallback(this);
			for (AddOn addOn : AppGlobals.getAddOnRegistry().getAddOnsOfType(AddOnType.ProfileButton)) {
				addOns.add(addOn);
				addOn.addListener(addOnListener);
			}
			updateAddOns();
		}
		updating = false;
	}

	private void addChannelSpinners(Strings strings) {
		ChannelInfo channel = (ChannelInfo) profile;
		addSpinner((ChoiceList) textPermissions, channel.getTextPermission(), new ProfileSpinnerListener(this));
		addSpinner((ChoiceList) imageChoices, channel.getImageMode(), new ProfileSelectionListener(this));
		addSpinner((ChoiceList) timeoutChoices, channel.getAdminInterruptTime(), new InterruptTimeSpinnerListener(this));
		String[] names = new String[] {
				strings.getString("profile_category_news"), strings.getString("profile_category_local"),
				strings.getString("profile_category_technology"), strings.getString("profile_property_not_set")};
		CategoryAdapter adapter = new CategoryAdapter(this, android.R.layout.simple_spinner_item, names, new int[] {0, 1, 2, 3});
		categoryAdapter = adapter;
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new CategorySpinnerListener(this));
		content.addView(spinner);
		TextView categories = addText(strings.getString("profile_category_loading"));
		categoryView = categories;
		categoryPicker = new ValuePicker(categories, new CategoryFormatter());
		categoryPicker.setValue(channel.getCategories());
		categories.setOnClickListener(v -> pickValues(categoryCodes(), channel.getCategories(), new ProfileCallbacks(this)));
		spinner.setSelection(channel.getType() == 3 ? 3 : DEFAULT_SPINNER_INDEX);
	}

	private void addSpinner(ChoiceList choices, int value, android.widget.AdapterView.OnItemSelectedListener listener) {
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < choices.getCount(); ++i) {
			titles.add(choices.getTitle(choices.valueAt(i)));
		}
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles));
		spinner.setSelection(Math.max(DEFAULT_SPINNER_INDEX, choices.positionForValue(value)));
		spinner.setOnItemSelectedListener(listener);
		content.addView(spinner);
	}

	private String[] languageCodes() {
		List<String> codes = new ArrayList<>();
		for (ContactLanguageCache.Language language : LanguageFormatter.getLanguages()) {
			codes.add(language.getCode());
		}
		return codes.toArray(new String[0]);
	}

	private String[] categoryCodes() {
		app.session.ObjectArrayList list = CategoryFormatter.getCategories();
		if (list == null) {
			CategoryFormatter.refresh(new ProfileLoadingRunnable(this), () -> {
				if (profile instanceof ChannelInfo) {
					categoryPicker.setValue(((ChannelInfo) profile).getCategories());
				}
			});
			return new String[0];
		}
		String[] codes;
		synchronized (list) {
			codes = new String[list.size()];
			for (int i = 0; i < codes.length; ++i) {
				codes[i] = ((CategoryLoader.ChannelCategory) list.get(i)).getCode();
			}
		}
		return codes;
	}

	/**
	 * Offers the items in a multiple choice dialog, the current values checked; the chosen ones
	 * go to the callback.
	 */
	private void pickValues(String[] items, String[] current, com.seldezo.ui.pickers.ProfileListFormatter callback) {
		if (items.length == 0) {
			return;
		}
		boolean[] checked = new boolean[items.length];
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; ++i) {
			labels[i] = callback.formatValue(items[i]);
			if (current != null) {
				for (String value : current) {
					checked[i] |= items[i].equals(value);
				}
			}
		}
		MultiChoiceDialog dialog = new MultiChoiceDialog(labels, checked);
		dialog.create(this, null);
		dialog.setPositiveButton(AppGlobals.getNetworkFactory().getString("menu_save"), new MultiChoiceClickListener(dialog, checked, items, callback));
		dialog.showDialog();
	}

	private String profileDescription() {
		if (profile instanceof ChannelInfo) {
			return ((ChannelInfo) profile).getDescription();
		}
		return profile instanceof UserInfo ? ((UserInfo) profile).getDescription() : null;
	}

	private TextView addText(CharSequence text) {
		TextView view = new TextView(this);
		view.setText(text);
		content.addView(view);
		return view;
	}

	private EditText addEdit(CharSequence hint, int inputType) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setInputType(inputType);
		content.addView(edit);
		return edit;
	}

	private Button addButton(CharSequence text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		content.addView(button);
		return button;
	}

	void updateHeader() {
		if (headerText == null) {
			return;
		}
		Strings strings = AppGlobals.getNetworkFactory();
		String title = type == ProfileType.CREATE_CHANNEL ? strings.getString("create_channel_title")
				: type == ProfileType.INVITE && contactType == 1 ? strings.getString("channel_invites_title")
				: contactName;
		setTitle(title);
		headerText.setText(contactName != null ? contactName : "");
	}

	void setRefreshing(boolean refreshing) {
		if (statusText != null) {
			statusText.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		}
	}

	void showCategoryLoading(String text) {
		if (categoryView instanceof TextView) {
			((TextView) categoryView).setText(text);
		}
	}

	boolean isValidQuery(String query) {
		return !ImageUtils.isEmpty(query) && query.trim().length() == query.length();
	}

	/**
	 * Lists a button for each available profile add-on.
	 */
	void updateAddOns() {
		if (addOnsView == null) {
			return;
		}
		addOnsView.removeAllViews();
		for (AddOn addOn : addOns) {
			if (!addOn.isAvailable()) {
				continue;
			}
			Intent intent = addOn.createIntent();
			Button button = new Button(this);
			button.setText(addOn.getButtonText());
			button.setEnabled(intent != null);
			if (intent != null) {
				button.setOnClickListener(new StartActivityOnClick(this, intent));
			}
			addOnsView.addView(button);
		}
	}

	/**
	 * A user is added here and the screen closes with result 12; a channel is handed back to the
	 * caller, which connects it, with result 14 and the channel's name and source.
	 */
	private void addContact(ClientCore client) {
		removeInvite(client);
		if (contactType == 1) {
			Intent data = new Intent();
			data.putExtra("com.seldezo.name", contactName);
			data.putExtra("context", getIntent().getSerializableExtra("context"));
			setResult(14, data);
		} else {
			// The user joins the roster at once, and the server is asked to add it (with the invitation's code).
			client.createContact(contactName, false, notificationId, true, false, null);
			setResult(12);
		}
		finish();
	}

	private void declineInvite(ClientCore client) {
		removeInvite(client);
		if (contactType == 0 && !ImageUtils.isEmpty(contactName)) {
			new DeclineContactTask(client, contactName).execute(null, null);
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void removeInvite(ClientCore client) {
		if (ImageUtils.isEmpty(notificationId)) {
			return;
		}
		PendingItemQueue queue = client.getPendingItems();
		QueuedPacket item = queue.findItemById(notificationId);
		if (item != null) {
			queue.removeItem(item);
		}
	}

	/**
	 * Saves the own profile through the profile saver, or a channel's off the main thread.
	 */
	private void save() {
		if (descriptionEdit != null) {
			String description = descriptionEdit.getText().toString();
			if (profile instanceof ChannelInfo) {
				((ChannelInfo) profile).setDescription(description);
			} else if (profile instanceof UserInfo) {
				((UserInfo) profile).setDescription(description);
			}
		}
		if (nameEdit != null) {
			String name = nameEdit.getText().toString().trim();
			if (name.isEmpty()) {
				showToast(AppGlobals.getNetworkFactory().getString("error_invalid_channel_name_or_description_character"));
				return;
			}
			contactName = name;
			profile.setName(name);
		}
		if (channelPasswordEdit != null && channelPasswordEdit.length() > 0 && profile instanceof ChannelInfo) {
			((ChannelInfo) profile).setHasPassword(true);
		}
		setRefreshing(true);
		final byte[] large = pendingPicture;
		final byte[] thumb = pendingThumb;
		final ContactBase saved = profile;
		if (type == ProfileType.ACCOUNT) {
			ProfileSaverHolder.INSTANCE.saveProfile(saved, large, thumb, false, new ProfileListener());
			return;
		}
		ProfileListener listener = new ProfileListener();
		new Thread(() -> {
			ProfileSaverHolder.INSTANCE.saveContactProfile(saved, large, thumb, false);
			listener.onProfileUpdated(saved);
		}).start();
	}

	@Override
	public void clear() {
		pendingPicture = null;
		pendingThumb = null;
	}

	@Override
	public void setImage(byte[] data, byte[] mask) {
		pendingPicture = data;
		pendingThumb = mask;
		if (pictureView != null) {
			pictureView.setOnlyTileIcon(new RefCountedHandle(new BitmapHolder(data), "picked", 1), null);
		}
	}

	@Override
	public void onImage(Object data, int contactType, String name, RefCountedHandle image) {
		image.retain();
		runOnUiThread(() -> {
			pictureView.setOnlyTileIcon(image, null);
			image.release();
		});
	}

	@Override
	public void onNoImage(Object data, int contactType, String name) {
	}
}
