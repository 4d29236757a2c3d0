/*
 * Result of formatting a history message: display text, link ranges and an optional action button.
 */
package com.seldezo.ui.contacts

import app.uri.ContactUri

data class HistoryListItemTextInfo(val text: CharSequence?, val links: List<ContactUri>?,
    val buttonText: String?, val buttonEnabled: Boolean,
    val buttonType: HistoryButtonType?, val buttonUrl: String?)
