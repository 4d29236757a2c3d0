/*
 * No-op callback, used as the prompt's cancel action.
 */
package com.seldezo.pluginaccessibility

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
