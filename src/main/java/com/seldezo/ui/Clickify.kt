/*
 * Binds data into inflated menu-item and borderless-button layouts, turns text into clickable
 * spans, and builds share, SMS and e-mail invitation intents, plus a map-marker bitmap for a
 * contact. Menu binding always ends in updateMenuVisibility, which decides from the text gravity,
 * the icon drawable and the reserve-space flag whether the icon and check columns are shown,
 * hidden with their space kept, or removed. Every clickable piece of text is wrapped in a Span,
 * which looks up its handler only at click time, from a strong or weak reference. The setters then
 * pass the TextView through applyLinkStyle so that the spans respond to touch. The intent builders
 * share createShareIntent and createSmsIntent, and failures to start an activity are caught and
 * dropped.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import com.lanrinex.pocid.R
import com.seldezo.client.core.Analytics as AnalyticsHolder
import com.seldezo.client.core.Logger
import com.seldezo.client.core.ClientCore as SeldezoClientCore
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.core.cache.IconHelper.IconRequest
import com.seldezo.core.cache.IconHelper.IconTheme
import com.seldezo.platform.App
import com.seldezo.platform.ImageUtils
import com.seldezo.client.core.analytics.Analytics
import app.device.Clock
import app.text2.Strings as Localizer
import app.cache.RefCountedHandle
import app.chat.item.ChatItem
import app.roster.Contact
import app.history.VideoMessage
import app.uri.ContactUri
import app.session.ObjectArrayList
import app.session.StringUtils
import app.text.TextBuilders
import java.lang.ref.WeakReference

object Clickify {
   @JvmStatic
   fun setMenuText(container: View?, text: CharSequence?) {
      if (container != null) {
         val menuText: TextView = container.findViewById<View>(R.id.menu_text) as TextView;
         menuText.setText(if (text != null) text else "");
      }
   }

   /**
    * Each view lookup is optional, so layouts that lack an icon, check or text still bind. The
    * icon is chosen by name first, then by resource id, and is cleared when neither is given. Only
    * the left and right text padding are replaced.
    */
   private fun bindMenuItem(
      container: View?,
      iconResource: Int,
      iconName: String?,
      iconStyle: IconStyle?,
      reserveSpace: Boolean,
      isChecked: Boolean,
      text: CharSequence?,
      click: View.OnClickListener?,
      leftPadding: Int,
      rightPadding: Int
   ) {
      if (container != null) {
         container.setVisibility(0);
         val icon: ImageView? = container.findViewById<View>(R.id.menu_image) as ImageView?;
         val checkParent: View? = container.findViewById(R.id.menu_check_parent);
         val check: CheckBox?;
         if (checkParent != null) {
            check = checkParent.findViewById<View>(R.id.menu_check) as CheckBox?;
         } else {
            check = null;
         }

         val menuText: TextView? = container.findViewById<View>(R.id.menu_text) as TextView?;
         if (icon != null) {
            // A resource id of 0 is treated as no icon. The drawable is cleared rather than left
            // over from an earlier bind, so updateMenuVisibility sees no icon.
            if (iconResource == 0 && iconName == null) {
               icon.setImageDrawable(null);
            } else if (iconName != null) {
               IconHelper.setIcon(icon, iconName, iconStyle);
            } else {
               icon.setImageResource(iconResource);
            }
         }

         if (check != null) {
            check.setChecked(isChecked);
         }

         if (menuText != null) {
            menuText.setText(if (text != null) text else "");
            menuText.setPadding(leftPadding, menuText.getPaddingTop(), rightPadding, menuText.getPaddingBottom());
         }

         // Focus and click state follow the listener. Passing null makes the row inert to both
         // touch and key navigation.
         container.setOnClickListener(click);
         container.setFocusable(click != null);
         container.setClickable(click != null);
         // This must run after the icon is set, because the visibility decision reads the drawable
         // that was just assigned.
         updateMenuVisibility(icon, checkParent, menuText, reserveSpace);
      }
   }

   @JvmStatic
   fun bindDefaultMenuItem(
      container: View?,
      iconName: String?,
      reserveSpace: Boolean,
      isChecked: Boolean,
      text: CharSequence?,
      click: View.OnClickListener?
   ) {
      // Uses the default icon style with no resource fallback and zero horizontal text padding.
      bindMenuItem(container, 0, iconName, IconStyle.DEFAULT, reserveSpace, isChecked, text, click, 0, 0);
   }

   /**
    * Visibility codes are View.VISIBLE (0), INVISIBLE (4) and GONE (8). For left-aligned text, the
    * icon shows only when it has a drawable, and the check panel shows only when showGap is set.
    * Otherwise, a missing icon stays INVISIBLE when showGap is set and a hidden panel stays
    * INVISIBLE when an icon exists, so centred or right-aligned rows keep both columns the same
    * width. With no icon and no gap, both are GONE.
    */
   private fun updateMenuVisibility(icon: ImageView?, panel: View?, menu: TextView?, showGap: Boolean) {
      val hasIcon: Boolean = icon != null && icon.getDrawable() != null;
      // Horizontal gravity equal to Gravity.LEFT
      val leftAligned: Boolean = menu != null && (menu.getGravity() and 7) == 3;
      if (leftAligned) {
         if (icon != null) {
            icon.setVisibility(if (hasIcon) 0 else 8);
         }

         if (panel != null) {
            panel.setVisibility(if (showGap) 0 else 8);
         }
      } else {
         if (icon != null) {
            icon.setVisibility(if (hasIcon) 0 else if (showGap) 4 else 8);
         }

         if (panel != null) {
            panel.setVisibility(if (showGap) 0 else if (hasIcon) 4 else 8);
         }
      }
   }

   /**
    * Returns 2 when no launch intent exists for that package, 1 when starting the chooser throws,
    * and 0 once it has started. The result arrives under request code 44.
    */
   @JvmStatic
   fun shareViaGoogleDocs(activity: Activity, link: String?, channel: String?): Int {
      if (activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs") == null) {
         return 2;
      }
      val intent: Intent = createShareIntent(link, channel);
      try {
         activity.startActivityForResult(Intent.createChooser(intent, App.getLocalizer().getString("menu_share")), 44);
         return 0;
      } catch (e: Throwable) {
         return 1;
      }
   }

   @JvmStatic
   fun canShareText(address: String?, body: String?): Boolean {
      // 65536: PackageManager.MATCH_DEFAULT_ONLY
      return SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(createSmsIntent(address, body), 65536).size > 0;
   }

   @JvmStatic
   fun setClickifiedText(view: TextView?, text: CharSequence?, tag: String?, handler: Span.OnSpanClickHandler?) {
      if (view != null) {
         // The span here holds its handler weakly, so it can be collected while the text is still
         // shown, and clicks then do nothing.
         view.setText(spanText(text, tag, handler, true));
         applyLinkStyle(view);
      }
   }

   @JvmStatic
   fun setWeakClickifiedText(view: TextView?, text: CharSequence?, tag: String?, handler: Span.OnSpanClickHandler?, weak: Boolean) {
      if (view != null) {
         view.setText(spanText(text, tag, handler, weak));
         applyLinkStyle(view);
      }
   }

   @JvmStatic
   fun setClickifiedTextWithUrl(view: TextView?, text: CharSequence?, substring: String?, replacement: String?, url: String?) {
      if (view != null && url != null) {
         // A null url leaves the view untouched. The substring keeps the strong-handler variant,
         // since a UrlClickHandler has no other owner.
         view.setText(clickifySubstring(text, substring, replacement, UrlClickHandler(url), false));
         applyLinkStyle(view);
      }
   }

   @JvmStatic
   fun setClickifiedUrlText(view: TextView, text: CharSequence?, url: String?) {
      if (url != null) {
         // With a null url the text is not set at all, but the view still loses focusability
         // below.
         view.setText(spanText(text, null, UrlClickHandler(url), false));
         applyLinkStyle(view);
      }

      view.setFocusable(false);
   }

   /**
    * Joins the non-empty String items with semicolons and skips items of any other type. For
    * example, ["a", "", 5, "b"] gives "a;b". Returns null when the list is null, empty, or yields
    * nothing.
    */
   private fun joinAddresses(list: ObjectArrayList?): String? {
      if (list != null && !list.empty()) {
         val builder: StringBuilder = StringBuilder();
         for (i in 0 until list.size) {
            val item: Any? = list.get(i);
            if (item is String) {
               if (item.length > 0) {
                  if (builder.length > 0) {
                     builder.append(";");
                  }

                  builder.append(item);
               }
            }
         }

         if (builder.length > 0) {
            return builder.toString();
         }
      }

      return null;
   }

   @JvmStatic
   fun createMenuItem(
      context: Context,
      id: Int,
      iconName: String?,
      iconStyle: IconStyle?,
      reserveSpace: Boolean,
      isChecked: Boolean,
      text: CharSequence?,
      click: View.OnClickListener?
   ): ViewGroup {
      val inflater: LayoutInflater = context.getSystemService("layout_inflater") as LayoutInflater;
      // Inflated with no parent, so the root layout parameters from the XML only take effect once
      // the caller adds the group to a container.
      val group: ViewGroup = inflater.inflate(R.layout.menu_item, null) as ViewGroup;
      group.setId(id);
      group.setVisibility(0);
      bindMenuItem(group, 0, iconName, iconStyle, reserveSpace, isChecked, text, click, 0, 0);
      return group;
   }

   /**
    * Returns null when inflation fails or any of the five expected views is missing. Otherwise it
    * fills the views, lays them out off-screen and draws them into a new ARGB bitmap.
    */
   @JvmStatic
   fun createContactMapMarker(
      context: Context,
      showContactStatus: Boolean,
      contact: Contact,
      chatItem: ChatItem?,
      message: VideoMessage?,
      tileIcon: RefCountedHandle?
   ): Bitmap? {
      // The layout is inflated through a White theme wrapper so that the marker has the same
      // appearance whatever the caller's theme is.
      val inflater: LayoutInflater? = LayoutInflater.from(ContextThemeWrapper(context, R.style.White));
      if (inflater == null) {
         return null;
      }
      val view: View;
      val nameText: TextView?;
      val infoText: TextView?;
      val moreText: TextView?;
      val dataText: TextView?;
      val thumbnail: ProfileImageView?;
      try {
         view = inflater.inflate(R.layout.contact_map, null);
         nameText = view.findViewById<View>(R.id.name_text) as TextView?;
         infoText = view.findViewById<View>(R.id.info_text) as TextView?;
         moreText = view.findViewById<View>(R.id.more) as TextView?;
         dataText = view.findViewById<View>(R.id.data) as TextView?;
         thumbnail = view.findViewById<View>(R.id.thumbnail) as ProfileImageView?;
      } catch (e: Throwable) {
         Logger.logError("Can't inflate a map marker", e);
         return null;
      }

      if (thumbnail != null && nameText != null && infoText != null && moreText != null && dataText != null) {
         nameText.setText(ContactNames.getContactDisplayName(contact));
         // A chat item decides through hasEmergencyId, and a message decides through hasName when
         // no chat item is given. A true result puts the location text in the data field;
         // otherwise it goes in the more field.
         if (if (chatItem != null) chatItem.hasEmergencyId() else if (message != null) message.hasName() else false) {
            dataText.setVisibility(0);
            dataText.setText(getLocationText(chatItem, message));
         } else {
            moreText.setVisibility(0);
            moreText.setText(getLocationText(chatItem, message));
         }

         // The chat item's time takes precedence over the message creation time. With neither, 0
         // is formatted against the clock's base time.
         val time: Long = if (chatItem != null) chatItem.getTime() else if (message != null) message.getCreationTime() else 0L;
         infoText.setText(ListViews.formatTimeSpan(time, Clock.getBaseTime()));
         thumbnail.setCircular(SeldezoClientHelper.getClient().isAutoLogin());
         // A supplied tile icon replaces the status icon entirely.
         if (tileIcon != null) {
            thumbnail.setOnlyTileIcon(tileIcon, null);
         } else {
            val theme: IconTheme = IconTheme.LIGHT;
            val request: IconRequest;
            if (showContactStatus) {
               request = ContactNames.getStatusIcon(contact, contact.status, theme);
            } else {
               val client: SeldezoClientCore = SeldezoClientHelper.getClient();
               val state: Int;
               // A client that is not signed in is treated as state 0, which falls through to the
               // grey offline icon.
               if (client.isSignedIn()) {
                  state = client.getConnectionState();
               } else {
                  state = 0;
               }

               if (state == 3) {
                  request = IconRequest.create("ic_status_user_busy", IconTheme.combine(IconStyle.ORANGE, theme));
               } else if (state == 2 || state == 4 || state == 5) {
                  val style: IconStyle?;
                  val name: String;
                  if (client.isSolo()) {
                     style = IconTheme.combine(IconStyle.TEAL, theme);
                     name = "ic_status_user_solo";
                  } else {
                     style = IconTheme.combine(IconStyle.GREEN, theme);
                     name = "ic_status_user_online";
                  }

                  request = IconRequest.create(name, style);
               } else {
                  request = IconRequest.create("ic_status_user_offline", IconTheme.combine(IconStyle.GREY, theme));
               }
            }

            IconHelper.applyIcon(thumbnail, request.name, request.style, ContactNames.getStatusIconSize(false));
         }

         val metrics: DisplayMetrics = SeldezoBaseApplication.getInstance().getDisplayMetrics();
         val width: Double = metrics.widthPixels.toDouble();
         val height: Double = metrics.heightPixels.toDouble();
         // MIN_VALUE is the AT_MOST measure mode, so the marker may shrink to its content but is
         // capped at three quarters of the screen. On a 1080×1920 display, for example, the cap is
         // 810×1440.
         view.measure(
            View.MeasureSpec.makeMeasureSpec((width * 0.75).toInt(), Int.MIN_VALUE),
            View.MeasureSpec.makeMeasureSpec((height * 0.75).toInt(), Int.MIN_VALUE)
         );
         // A detached view must be measured and laid out by hand before draw produces anything.
         // The bitmap takes the measured size.
         view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
         view.buildDrawingCache();
         val bitmap: Bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
         val canvas: Canvas = Canvas(bitmap);
         view.draw(canvas);
         // Detaches the bitmap from the canvas before it is returned.
         canvas.setBitmap(null);
         return bitmap;
      }
      Logger.logWarning("Can't inflate a map marker (the layout is corrupted)");
      return null;
   }

   /**
    * The span covers the whole sequence and holds the handler strongly. A null sequence gives an
    * empty string.
    */
   @JvmStatic
   fun clickify(sequence: CharSequence?, handler: Span.OnSpanClickHandler?): CharSequence {
      if (sequence == null) {
         return "";
      }
      val builder: SpannableStringBuilder = SpannableStringBuilder(sequence);
      builder.setSpan(Span(handler, null, false), 0, sequence.length, 33);
      return builder.subSequence(0, builder.length);
   }

   /**
    * The sequence must be non-null, because its length is read with a non-null assertion after
    * appending. The span starts at 0 and covers the whole text.
    */
   private fun spanText(sequence: CharSequence?, tag: String?, handler: Span.OnSpanClickHandler?, weak: Boolean): CharSequence {
      val builder: SpannableStringBuilder = SpannableStringBuilder();
      builder.append(sequence);
      builder.setSpan(Span(handler, tag, weak), 0, sequence!!.length, 17);
      return builder.subSequence(0, builder.length);
   }

   @JvmStatic
   fun clickifyText(sequence: CharSequence?, substring: String?, replacement: String?, handler: Span.OnSpanClickHandler?): CharSequence? {
      // Unlike clickifyUrl, this variant holds the handler weakly.
      return clickifySubstring(sequence, substring, replacement, handler, true);
   }

   // Replaces the first occurrence of substring with replacement (or keeps it) and makes it clickable;
   // without a substring the whole text becomes clickable.
   private fun clickifySubstring(
      sequence: CharSequence?,
      substring: String?,
      replacement: String?,
      handler: Span.OnSpanClickHandler?,
      weak: Boolean
   ): CharSequence? {
      var result: CharSequence? = sequence;
      if (sequence != null && sequence.length != 0) {
         // An empty or null replacement falls back to the matched substring itself, so the visible
         // text is unchanged.
         var shown: String? = replacement;
         if (shown == null || shown.length == 0) {
            shown = substring;
         }
         val text: String = sequence.toString();
         val builder: SpannableStringBuilder = SpannableStringBuilder();
         if (substring != null && substring.length != 0) {
            // Only the first occurrence is used. If the substring is absent, the original sequence
            // is returned without any span.
            val start: Int = text.indexOf(substring);
            if (start == -1) {
               return sequence;
            }
            // end is measured in the original text, while the span end is measured in the rebuilt
            // text. For "Tap here now" with substring "here" and replacement "this link", start is
            // 4 and end is 8, the result is "Tap this link now", and the span runs from 4 to 13.
            val end: Int = substring.length + start;
            if (start > 0) {
               builder.append(sequence.subSequence(0, start));
            }
            builder.append(shown);
            // The span tag is the original substring even when a replacement is displayed, so
            // handlers receive what was searched for.
            builder.setSpan(Span(handler, substring, weak), start, shown!!.length + start, 33);
            if (end < sequence.length) {
               builder.append(sequence.subSequence(end, sequence.length));
            }
            return builder.subSequence(0, builder.length);
         }
         // With no substring, the whole text becomes clickable and the tag is null.
         builder.append(sequence);
         builder.setSpan(Span(handler, null, weak), 0, sequence.length, 33);
         result = builder.subSequence(0, builder.length);
      }
      return result;
   }

   @JvmStatic
   fun clickifyUrl(sequence: CharSequence?, substring: String?, replacement: String?, url: String?): CharSequence? {
      // A null url returns the sequence unchanged. Otherwise the substring becomes a strong link
      // that opens the url.
      return if (url == null) sequence else clickifySubstring(sequence, substring, replacement, UrlClickHandler(url), false);
   }

   @JvmStatic
   fun clickifyRanges(sequence: CharSequence?, list: List<ContactUri>?): CharSequence {
      if (sequence == null) {
         return "";
      } else if (list != null && !list.isEmpty()) {
         val builder: SpannableStringBuilder = SpannableStringBuilder();
         builder.append(sequence);
         for (i in 0 until list.size) {
            val range: ContactUri = list.get(i);
            // Each ContactUri gives the span range as major to minor, and its value serves as both
            // the url and the tag. Ranges must lie within the text, or setSpan throws.
            builder.setSpan(Span(UrlClickHandler(range.getValue()), range.getValue(), false), range.getMajor(), range.getMinor(), 33);
         }

         return builder.subSequence(0, builder.length);
      } else {
         return sequence;
      }
   }

   private fun getLocationText(chatItem: ChatItem?, message: VideoMessage?): String? {
      val text: String?;
      if (chatItem != null) {
         text = chatItem.getText();
      } else if (message != null) {
         text = message.getSummary();
      } else {
         text = "";
      }

      // Empty chat or message text is replaced by the localized default location string.
      return if (ImageUtils.isEmpty(text)) App.getLocalizer().getString("send_location_default") else text;
   }

   /**
    * Returns one explicit copy of the share intent per resolving activity, so the caller can
    * present its own picker and launch a chosen app directly. Results without activityInfo are
    * skipped.
    */
   @JvmStatic
   fun queryShareTargets(context: Context, link: String?, channel: String?): MutableList<Pair<ActivityInfo, Intent>> {
      val intent: Intent = createShareIntent(link, channel);
      val list: List<ResolveInfo> = context.getPackageManager().queryIntentActivities(intent, 0);
      val targets: MutableList<Pair<ActivityInfo, Intent>> = ArrayList();
      for (info in list) {
         val activityInfo: ActivityInfo? = info.activityInfo;
         if (activityInfo == null) {
            continue;
         }
         // The intent is copied before its component is set, so the template stays implicit for
         // the next iteration.
         val target: Intent = Intent(intent);
         target.setClassName(activityInfo.packageName, activityInfo.name);
         targets.add(Pair.create(activityInfo, target));
      }

      return targets;
   }

   private fun createShareIntent(link: String?, channel: String?): Intent {
      val text: String = getShareText(link, channel);
      val intent: Intent = Intent();
      intent.setAction("android.intent.action.SEND");
      intent.putExtra("android.intent.extra.TEXT", text);
      intent.setType("text/plain");
      return intent;
   }

   @JvmStatic
   fun getShareText(link: String?, channel: String?): String {
      val localizer: Localizer = App.getLocalizer();
      return TextBuilders.appendTwoStrings(
         StringBuilder().append(localizer.getString("share_channel_body")!!.replace("%channel%", channel!!)),
         "\n",
         link!!
      );
   }

   /**
    * Before API 23 the address goes in an extra with the SMS/MMS directory MIME type. From 23 on,
    * it becomes part of an sms: URI after spaces are replaced, so "555 123" gives "sms:555123". A
    * null address gives a bare "sms:".
    */
   private fun createSmsIntent(address: String?, body: String?): Intent {
      val intent: Intent;
      if (Build.VERSION.SDK_INT < 23) {
         intent = Intent("android.intent.action.VIEW");
         if (address != null) {
            intent.putExtra("address", address);
         }

         intent.putExtra("sms_body", body);
         intent.setType("vnd.android-dir/mms-sms");
      } else {
         val number: String? = StringUtils.replaceAll(address, " ", "");
         intent = Intent("android.intent.action.VIEW", Uri.parse(TextBuilders.newBuilderWith("sms:").append(number ?: "").toString()));
         intent.putExtra("sms_body", body);
      }

      return intent;
   }

   @JvmStatic
   fun applyLinkStyle(view: TextView) {
      // The current default colour is read first and then set back as a single colour, so the link
      // styling does not bring in a different text colour.
      val color: Int = view.getTextColors().getDefaultColor();
      view.setLinksClickable(true);
      view.setTextColor(color);
      view.setLongClickable(false);
      view.setFocusableInTouchMode(false);
      // The press highlight depends on the light-theme config value, which is cast directly to
      // Boolean.
      view.setHighlightColor(
         view.getResources()
            .getColor(
               if (App.config.getLightTheme().value as Boolean)
                  R.color.selector_background_focused_light
               else
                  R.color.selector_background_focused_dark
            )
      );
      view.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.transparent, null));

      try {
         // Failure to install the movement method is ignored, and the text then stays
         // non-clickable.
         view.setMovementMethod(object : LinkMovementMethod() {
            override fun handleMovementKey(widget: TextView, spannable: Spannable, keyCode: Int, metaState: Int, event: KeyEvent): Boolean {
               return super.handleMovementKey(widget, spannable, keyCode, metaState, event);
            }

            override fun onTouchEvent(widget: TextView?, spannable: Spannable?, event: MotionEvent): Boolean {
               if (widget == null) {
                  return false;
               }
               // Swallow the initial touch when the view can't take focus in touch mode
               if (!widget.isFocusableInTouchMode() && event.getAction() == 0) {
                  return true;
               }
               return super.onTouchEvent(widget, spannable, event);
            }
         });
      } catch (e: Throwable) {
      }
   }

   /**
    * SMS is handled before e-mail, and both can run in one call. Each non-empty list logs an
    * invitation_sent event before any address check, so the event is recorded even when nothing is
    * launched.
    */
   @JvmStatic
   fun sendInvitations(activity: Activity, downloadLink: String?, emails: ObjectArrayList?, phones: ObjectArrayList?, source: ChannelSource) {
      val localizer: Localizer = App.getLocalizer();
      val username = SeldezoClientHelper.getClient().getOwnUsername();
      val subject = localizer.getString("email_invite_subject");
      val invite = localizer.getString("email_invite");
      val caption = localizer.getString("email_invite_choose_caption");
      // The own username fills %username%, and the download link fills %download% further down.
      val inviteWithName = invite!!.replace("%username%", username);
      var link: String? = downloadLink;
      // An empty download link falls back to the current roster URL, which is then asserted
      // non-null.
      if (ImageUtils.isEmpty(link)) {
         link = SeldezoClientHelper.getClient().getCurrentRoster().getUrl();
      }

      val body: String = inviteWithName.replace("%download%", link!!);
      if (phones != null && !phones.empty()) {
         val analytics: Analytics = AnalyticsHolder.getAnalytics();
         val event: InternalEvent = InternalEvent("invitation_sent");
         event.putProperty2("source", source.label);
         event.putProperty2("method", "text");
         event.setCategory(16);
         analytics.logEvent(AppEvent(event));
         // The SMS intent is only started when both the body and the joined numbers are non-empty.
         // A failure to launch is silently dropped.
         if (!ImageUtils.isEmpty(body)) {
            val numbers: String? = joinAddresses(phones);
            if (!ImageUtils.isEmpty(numbers)) {
               val intent: Intent = createSmsIntent(numbers, body);

               try {
                  activity.startActivity(intent);
               } catch (e: Throwable) {
               }
            }
         }
      }

      if (emails != null && !emails.empty()) {
         val analytics: Analytics = AnalyticsHolder.getAnalytics();
         val event: InternalEvent = InternalEvent("invitation_sent");
         event.putProperty2("source", source.label);
         event.putProperty2("method", "email");
         event.setCategory(16);
         analytics.logEvent(AppEvent(event));
         val addresses: String? = joinAddresses(emails);
         // When no usable address remains, the method returns. Nothing follows the e-mail block,
         // so this return skips nothing else.
         if (addresses == null) {
            return;
         }
         val intent: Intent = ShareCompat.IntentBuilder.from(activity).setType("message/rfc822").addEmailTo(addresses!!).setSubject(subject).setText(body).getIntent();

         try {
            // A localized chooser caption wraps the intent in a chooser; without a caption, the
            // intent is started directly.
            if (!ImageUtils.isEmpty(caption)) {
               activity.startActivity(Intent.createChooser(intent, caption));
            } else {
               activity.startActivity(intent);
            }
         } catch (e: Throwable) {
         }
      }
   }

   /**
    * Refreshes only the check state and column visibility, leaving the icon, text and listener as
    * bound earlier.
    */
   @JvmStatic
   fun updateMenuCheck(view: View?, reserveSpace: Boolean, isChecked: Boolean) {
      if (view != null) {
         val icon: ImageView? = view.findViewById<View>(R.id.menu_image) as ImageView?;
         val checkParent: View? = view.findViewById(R.id.menu_check_parent);
         val check: CheckBox?;
         if (checkParent != null) {
            check = checkParent.findViewById<View>(R.id.menu_check) as CheckBox?;
         } else {
            check = null;
         }

         val menuText: TextView? = view.findViewById<View>(R.id.menu_text) as TextView?;
         if (check != null) {
            check.setChecked(isChecked);
         }

         updateMenuVisibility(icon, checkParent, menuText, reserveSpace);
      }
   }

   @JvmStatic
   fun setBorderlessButtonIcon(view: View?, iconName: String?) {
      val style: IconStyle = IconStyle.DEFAULT;
      if (view != null) {
         val icon: ImageView? = view.findViewById<View>(R.id.borderless_button_icon) as ImageView?;
         if (icon != null) {
            IconHelper.setIcon(icon, iconName, style);
            icon.setVisibility(0);
         }
      }
   }

   @JvmStatic
   fun setMenuIcon(view: View, iconName: String?) {
      val style: IconStyle = IconStyle.DEFAULT;
      val icon: ImageView? = view.findViewById<View>(R.id.menu_image) as ImageView?;
      val checkParent: View? = view.findViewById(R.id.menu_check_parent);
      val menuText: TextView? = view.findViewById<View>(R.id.menu_text) as TextView?;
      // The icon lookup is optional, and a null view is passed through to IconHelper.setIcon.
      IconHelper.setIcon(icon, iconName, style);
      // The reserve-space flag is inferred from whether the check panel is currently visible, so
      // the earlier gap decision is kept.
      updateMenuVisibility(icon, checkParent, menuText, checkParent != null && checkParent.getVisibility() == 0);
   }

   @JvmStatic
   fun setMenuInfo(view: View, text: CharSequence?) {
      val info: TextView = view.findViewById<View>(R.id.menu_info) as TextView;
      info.setText(if (text != null) text else "");
      // Empty or null text hides the info line entirely rather than leaving a blank row.
      info.setVisibility(if (ImageUtils.isEmpty(text)) 8 else 0);
   }

   @JvmStatic
   fun setBorderlessButtonText(view: View?, text: CharSequence?) {
      if (view == null) {
         return;
      }
      val buttonText: TextView? = view.findViewById<View>(R.id.borderless_button_text) as TextView?;
      if (buttonText == null) {
         return;
      }
      buttonText.setText(text);
      // Unlike setMenuInfo, a null text is passed to setText unchanged. The button text is hidden
      // when the text is empty.
      buttonText.setVisibility(if (!ImageUtils.isEmpty(text)) 0 else 8);
   }

   /**
    * Opens the stored url with a VIEW intent. The new-task flag allows launching from a
    * non-activity context, and any failure, such as no handler for the url, is swallowed. The span
    * tag is ignored.
    */
   class UrlClickHandler(private val url: String?) : Span.OnSpanClickHandler {
      override fun onSpanClick(tag: String?, view: View) {
         try {
            val intent: Intent = Intent("android.intent.action.VIEW", Uri.parse(this.url));
            // 268435456: Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(268435456);
            view.getContext().startActivity(intent);
         } catch (e: Throwable) {
         }
      }
   }

   @SuppressLint("ParcelCreator")
   class Span internal constructor(handler: OnSpanClickHandler?, private val tag: String?, weak: Boolean) : URLSpan("") {
      private var weakHandler: WeakReference<OnSpanClickHandler>? = null
      private var handler: OnSpanClickHandler? = null

      init {
         // A weak span does not keep its handler alive
         if (handler != null) {
            // Exactly one of the two fields is set when a handler is given. With a null handler,
            // both stay null and clicks only redraw the view.
            if (weak) {
               this.weakHandler = WeakReference(handler);
            } else {
               this.handler = handler;
            }
         }
      }

      override fun onClick(view: View) {
         // The strong handler takes precedence. A cleared weak reference yields null, and the
         // click is then ignored.
         var clickHandler: OnSpanClickHandler? = this.handler;
         if (clickHandler == null) {
            val reference: WeakReference<OnSpanClickHandler>? = this.weakHandler;
            if (reference != null) {
               clickHandler = reference.get();
            }
         }

         if (clickHandler != null) {
            clickHandler.onSpanClick(this.tag, view);
         }

         // Redraws the widget after every click, including clicks where no handler ran.
         view.invalidate();
      }

      /**
       * Receives the span tag, which is the matched substring, the range value or null, along with
       * the clicked view.
       */
      interface OnSpanClickHandler {
         fun onSpanClick(tag: String?, view: View)
      }
   }
}
