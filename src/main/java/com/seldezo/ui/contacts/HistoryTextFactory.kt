/*
 * Turns a history message into display text plus at most one action button, for list rows and for
 * notifications. formatWith trims the text, finds link ranges and picks one of three results. An
 * incoming news bot message whose single link ends it gets a learn-more button. An incoming
 * message ending in a known-domain app/aso link gets a sign-in button. Anything else becomes
 * clickified text that keeps its ranges. Both public entry points share formatWith and differ only
 * in the callback that shapes its seven values into their result.
 */
package com.seldezo.ui.contacts

import android.net.Uri
import app.roster.NewsBotContact
import app.uri.ContactUri
import app.uri.UriParser
import app.text2.Strings
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.core.signin.SignInRole
import com.seldezo.core.signin.SignInSource
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.ServerConfig
import com.seldezo.ui.Clickify

/**
 * Formats history messages depending on their type. Some messages are displayed with an optional
 * action button (sign in, learn more).
 */
class HistoryTextFactory {

	companion object {

		private fun <ResultType> formatWith(contactName: String?, outgoing: Boolean,
										   text: String?, online: Boolean, texts: Strings,
										   callback: (CharSequence?, List<ContactUri>?, String?,
												   Boolean, HistoryButtonType?, String?, Strings) -> ResultType): ResultType {

			// Null text is treated as empty, and every offset below indexes into the trimmed
			// string.
			val trimmed = (text ?: "").trim()
			val ranges = UriParser.parse(trimmed, 7)
			// A button needs a contact name and at least one link. Without them the text keeps all
			// its links clickable.
			if (contactName != null && ranges != null && ranges.isNotEmpty()) {
				var last = ranges[ranges.size - 1]
				// A button is made only when the last link runs to the end of the text. A word
				// after the link keeps plain linked text.
				if (last.getMinor() >= trimmed.length) {
					val lastUrl = trimmed.substring(last.getMajor(), last.getMinor())
					// Outgoing messages never get a button. The learn-more case also needs the
					// news bot sender and exactly one link.
					if (!outgoing && contactName == NewsBotContact.name
							&& ranges.size == 1) {

						// Single link -> "Learn more" button.
						val displayMessage: String = trimmed.substring(0, last.getMajor())
						return callback(ImageUtils.emptyToNull(displayMessage.trim()), null,
								texts.getString("history_button_learn_more"), true,
								EmptyContactItem, lastUrl, texts)
					} else if (!outgoing) {
						// Only a known-domain "app/aso/..." link gets a button.
						var isSignInLink = false
						// Any parse failure is swallowed and leaves isSignInLink false. A path
						// such as /app/aso/x qualifies, but /app/aso alone has only two segments
						// and does not.
						if (ServerConfig.isKnownDomain(lastUrl)) {
							try {
								val uri = Uri.parse(lastUrl)
								val path = uri.pathSegments
								if (path.size >= 3 && path[0] == "app" &&
										path[1] == "aso") {

									isSignInLink = true
								}
							} catch (e: Throwable) {}
						}
						// The link is cut from the shown text, so a message holding only the link
						// yields null text. The button is enabled only when online is true. A link
						// that does not qualify falls through to linked text.
						if (isSignInLink) {
							// Last link -> "Sign In" button.
							val displayMessage: String = trimmed.substring(0, last.getMajor())
							return callback(ImageUtils.emptyToNull(displayMessage.trim()), null,
									texts.getString("history_button_sign_in"), online,
									AnalyticsButtonType(SignInContext(SignInMethod.LINK,
									SignInSource.TRANSFORMERS, SignInRole.TEAM)),
									lastUrl, texts)
						}
					}
				}
			}

			// No button -> text with clickable links.
			return callback(ImageUtils.emptyToNull(Clickify.clickifyRanges(trimmed, ranges)),
					ranges, null, false, null, null, texts)
		}

		@JvmStatic
		fun createTextInfo(contactName: String?, outgoing: Boolean, text: String?, online: Boolean,
						texts: Strings): HistoryListItemTextInfo {

			// Copies the callback values into the data class, ignoring the strings argument.
			return formatWith(contactName, outgoing, text, online, texts) { sequence, uriList,
					buttonText, buttonEnabled, buttonType, buttonUrl, _ ->

				HistoryListItemTextInfo(
						text = sequence,
						links = uriList,
						buttonText = buttonText,
						buttonEnabled = buttonEnabled,
						buttonType = buttonType,
						buttonUrl = buttonUrl)
			}
		}

		/** Returns simplified plain text to use in notification */
		@JvmStatic
		fun createNotificationText(contactName: String?, outgoing: Boolean, text: String?,
								   strings: Strings): String {

			// Passes online as true. When both text and a button exist, the mock template's %text%
			// and %name% are replaced case-sensitively.
			return formatWith(contactName, outgoing, text, true, strings) { sequence, _, buttonText,
					_, _, _, innerTexts ->

				if (sequence != null && buttonText != null) {
					// Format as mock.
					return@formatWith (innerTexts.getString("history_message_with_button_mock") ?: "")
							.replace("%text%", sequence.toString(), false)
							.replace("%name%", buttonText, false)
				} else {
					// With no button, or a button without text, the result is the plain text, or
					// an empty string when there is none.
					return@formatWith (sequence ?: "").toString()
				}
			}
		}
	}
}
