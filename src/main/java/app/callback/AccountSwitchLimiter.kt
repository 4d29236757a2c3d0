/*
 * Keeps health flag 1 in step with which account is signed in; the flag starts set only when the
 * limiter is built disabled. Two subscriptions made at construction turn sign-in completions and
 * sign-out starts into BitFlagModifier values, which the companion helpers push onto the inherited
 * subject. stop() ends the parent's work and then disposes both subscriptions together.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import com.seldezo.client.accounts.BaseAccount
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import com.seldezo.core.AccountService
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/*
on every completed sign-in the flag is set when the current account differs from the one present at construction,
and cleared otherwise. a starting sign-out sets the flag.
 */

class AccountSwitchLimiter(signInCompletions: Observable<*>, signOutStarts: Observable<*>, accounts: AccountService, enabled: Boolean) : ValueStateSource(BitFlagModifier(1L, !enabled)) {
	override val reportAspect: HealthAspect get() {
		return stateAspect
	}
	override fun stop() {
		super.stop()
		subscriptions.dispose()
	}

	/**
	 * Both subscriptions are owned by this composite, so disposing it ends both streams at once.
	 * The baseline account is read only once, here, so every later sign-in is compared against the
	 * account present at construction.
	 */
	private val subscriptions: Disposable = CompositeDisposable(
		signInCompletions.subscribe(AccountChangeListener(accounts, accounts.getCurrentAccount(), this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION),
		signOutStarts.subscribe({
			sendBlocked(this)
		}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
	)

	private class AccountChangeListener(private val accounts : AccountService, private val account : BaseAccount?, private val owner : AccountSwitchLimiter) : io.reactivex.rxjava3.functions.Consumer<Any> {
		override fun accept(value: Any) {
			// The comparison uses equals through !=. A sign-in back to the original account clears
			// a flag set by an earlier sign-out; any other account keeps it set.
			if(accounts.getCurrentAccount() != account) sendBlocked(owner)
			else sendAllowed(owner)
		}

	}
	companion object {
		fun sendBlocked(limiter : AccountSwitchLimiter) {
			limiter.subject.onNext(BitFlagModifier(1L, true))
		}
		fun sendAllowed(limiter : AccountSwitchLimiter) {
			limiter.subject.onNext(BitFlagModifier(1L, false))
		}
	}

}
