/*
 * Holds the current sign-in scope string for the whole process; null means no scope.
 */
package com.seldezo.ui.addons.transform

internal object ScopeHolder {
   private var currentScope: String? = null

   public fun getCurrentScope(): String? {
      return currentScope
   }

   public fun setCurrentScope(scope: String?) {
      currentScope = scope
   }
}
