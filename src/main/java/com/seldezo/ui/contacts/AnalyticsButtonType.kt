/*
 * History button kind that carries a sign-in context for its action.
 */
package com.seldezo.ui.contacts

import com.seldezo.core.signin.SignInContext

class AnalyticsButtonType(val analyticsContext: SignInContext) : HistoryButtonType()
