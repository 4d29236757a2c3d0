package app.callback

import f.i.account.Account2
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import com.seldezo.core.AccountService
import g.a.a.b.y
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/*
on every completed sign-in the flag is set when the current account differs from the one present at construction,
and cleared otherwise. a starting sign-out sets the flag.
 */

class AccountSwitchLimiter(signInCompletions: y<*>, signOutStarts: y<*>, accounts: AccountService, enabled: Boolean) : ValueStateSource(BitFlagModifier(1L, !enabled)) {
	override fun getReportAspect(): HealthAspect {
		return stateAspect
	}
	override fun stop() {
		super.stop()
		subscriptions.dispose()
	}

	/**
	 * The account captured here is the one present at construction. Every later sign-in is
	 * compared with it, not with the previous sign-in.
	 */
	private val subscriptions: Disposable = CompositeDisposable(
		signInCompletions.H(AccountChangeListener(accounts, accounts.currentAccount, this), g.a.a.e.b.a.d, g.a.a.e.b.a.b),
		signOutStarts.H({
			// A sign-out sets the flag unconditionally; only a sign-in back to the original
			// account clears it again.
			sendBlocked(this)
		}, g.a.a.e.b.a.d, g.a.a.e.b.a.b)
	)

	private class AccountChangeListener(private val accounts : AccountService, private val account : Account2, private val owner : AccountSwitchLimiter) : g.a.a.d.g_2<Any> {
		override fun accept(value: Any?) {
			if(accounts.currentAccount != account) sendBlocked(owner)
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
