package com.seldezo.core

/**
 * Where a contact was selected from, under the name the contact actions use.
 */
typealias ContactKind = ContentKind
