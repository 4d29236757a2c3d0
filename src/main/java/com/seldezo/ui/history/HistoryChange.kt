package com.seldezo.ui.history

import com.seldezo.ui.DetailsHistoryController

/**
 * The reason a history list is refreshed; stands in the tree as DetailsHistoryController.RefreshReason.
 */
typealias HistoryChange = DetailsHistoryController.RefreshReason
