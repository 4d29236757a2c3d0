/*
 * Runs one login attempt against a single server as a background task, reporting through holders
 * it shares with sibling tasks. A throttled task first waits briefly while unthrottled ones are
 * pending. The task then optionally fetches the server key, connects, exchanges the login request
 * and classifies the JSON reply. The first accepted reply claims handler and keeps its transport
 * open; server errors go to failureHandler, and connection or parse failures go to callback.
 * Whatever happens, the finally block decrements the shared counters under their locks, so a
 * waiter can tell when every attempt is done.
 */
package com.seldezo.client.core;

import com.seldezo.client.accounts.BaseAccount;
import app.expiry.Transport;
import app.transport.api.Authenticator;
import app.device.BackgroundTask;
import app.device.Gate;
import app.device.TriggerQueue;
import app.session.AtomicHolder;
import app.session.BooleanHolder;
import app.session.Counter;
import com.seldezo.client.core.login.LoginInitResult;
import com.seldezo.client.core.login.ServerCandidate;
import com.seldezo.client.core.packet.AccountException;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.NetworkMonitor;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends BackgroundTask
{
	final LoginServerConnector owner;
	/**
	 * Throttled tasks wait on unthrottled ones; only unthrottled tasks count pending down.
	 */
	final boolean throttle;
	final TriggerQueue cancelToken;
	final Gate throttler;
	final Counter pending;
	final ServerAddress server;
	final boolean useKey;
	final AccountInfo config;
	final AtomicHolder callback;
	final BaseAccount statusLog;
	final boolean secure;
	final String host;
	final String version;
	final boolean compress;
	final boolean flagS;
	final boolean flagT;
	/**
	 * When set, an "invalid username" reply is retried once on a fresh connection using
	 * altUserName and altPassword.
	 */
	final boolean retryOnInvalid;
	final String altUserName;
	final String altPassword;
	final ServerCandidate listener;
	/**
	 * handler receives a LoginInitResult that holds a live transport, failureHandler an error
	 * result without one, and callback an exception; each is written through setIfAbsent.
	 */
	final AtomicHolder handler;
	final Gate lock;
	final List users;
	final AtomicHolder failureHandler;
	final Counter attemptCounter;

	LoginTask(LoginServerConnector owner, String tag, boolean throttle, TriggerQueue cancelToken, Gate throttler, Counter pending, ServerAddress server, boolean useKey, AccountInfo config, AtomicHolder callback, BaseAccount statusLog, 
		boolean secure, String host, String version, boolean compress, boolean flagS, boolean flagT, boolean retryOnInvalid, String altUserName, String altPassword,
		ServerCandidate listener, AtomicHolder handler, Gate lock, List users, AtomicHolder failureHandler, Counter attemptCounter)
	{
		super(tag);
		
		this.owner = owner;
		this.throttle = throttle;
		this.cancelToken = cancelToken;
		this.throttler = throttler;
		this.pending = pending;
		this.server = server;
		this.useKey = useKey;
		this.config = config;
		this.callback = callback;
		this.statusLog = statusLog;
		this.secure = secure;
		this.host = host;
		this.version = version;
		this.compress = compress;
		this.flagS = flagS;
		this.flagT = flagT;
		this.retryOnInvalid = retryOnInvalid;
		this.altUserName = altUserName;
		this.altPassword = altPassword;
		this.listener = listener;
		this.handler = handler;
		this.lock = lock;
		this.users = users;
		this.failureHandler = failureHandler;
		this.attemptCounter = attemptCounter;
	}

	@Override
	protected void doWork()
	{
		try
		{
			// Wait while other login attempts are still pending
			if (this.throttle && !cancelToken.isTriggered())
			{
				synchronized (throttler)
				{
					// The wait happens at most once, for 500 units of Gate.await, and only while
					// attempts are pending and the gate is unsignaled. The check runs under
					// throttler's monitor, which is the same monitor the finally block holds while
					// decrementing.
					if ((pending.getValue() > 0) && (!throttler.isSignaled()))
					{
						AppGlobals.getCoreSettings().logInfo("Throttling login server " + this.server);
						throttler.await(500);
					}
				}
			}

			if (!cancelToken.isTriggered())
			{
				// Request the server key if necessary
				Authenticator key = null;
				boolean gotKey = true;
				if (this.useKey)
				{
					key = LoginServerConnector.fetchKey(owner, config, server, cancelToken);
					if (key == null)
					{
						// The status passed is 0 when NetworkMonitor reports a connection and 17
						// otherwise; no connection is attempted without the key.
						callback.setIfAbsent(new AccountException(NetworkMonitor.getInstance().isConnected() ? 0 : 17, null, "can't get server public key", statusLog));
						gotKey = false;
					}
				}

				// Try to login
				if (gotKey)
				{
					Transport transport = null;
					// The ServerAddress built later reads this holder rather than secure, so it
					// reflects whatever connect left in it.
					BooleanHolder tlsEnabled = new BooleanHolder(this.secure);
					LogKt.logVerbose("Connecting to login server " + this.server);
					try
					{
						transport = LoginServerConnector.connect(this.server, this.cancelToken, tlsEnabled, owner.tlsFallback, host);
						if (!this.cancelToken.isTriggered())
						{
							String error = null;
							JSONObject json = null;
							if (transport != null)
							{
								String response = LoginServerConnector.exchange(transport, null, null, this.version, this.compress, this.useKey, this.flagS,
									key, this.flagT, null, this.cancelToken);
								json = new JSONObject(response);
								error = json.optString("error", "");
								// If the reconnect yields no transport, error and json keep the
								// first reply's values, and the task then reports "can't connect".
								if ((this.retryOnInvalid) && (!this.cancelToken.isTriggered()) && (error.equalsIgnoreCase("invalid username")))
								{
									// Retry with the alternative credentials over a new connection
									transport.close();
									if (!this.cancelToken.isTriggered())
									{
										LogKt.logVerbose("Connecting to an outdated login server " + this.server);
										transport = LoginServerConnector.connect(this.server, this.cancelToken, tlsEnabled, owner.tlsFallback, host);
										if ((!this.cancelToken.isTriggered()) && (transport != null))
										{
											LogKt.logVerbose("Connected to outdated login server " + this.server);
											response = LoginServerConnector.exchange(transport, this.altUserName, this.altPassword, this.version, this.compress, this.useKey, this.flagS,
													key, this.flagT, null, this.cancelToken);
											json = new JSONObject(response);
											error = json.optString("error", "");
										}
									}
								}
								else
								{
									LogKt.logVerbose("Connected to login server " + this.server);
								}
							}

							if (!this.cancelToken.isTriggered())
							{
								if (transport != null)
								{
									// An empty error or one of these ten named errors is offered
									// to handler together with its transport; any other error
									// reaches only failureHandler.
									if ((error.length() == 0) || (error.equals("invalid username")) || (error.equals("invalid password")) || (error.equals("banned")) || (error.equals("brute force"))
										|| (error.equals("update")) || (error.equals("busy")) || (error.equals("license error")) || (error.equals("expired"))
										|| (error.equals("wrong network")) || (error.equals("suspended")))
									{
										LoginInitResult c = new LoginInitResult(json, transport, new ServerAddress(this.server, tlsEnabled.isEnabled(), host),
											this.listener.getBackup());
										// Only the task whose result handler accepts wakes every
										// candidate and nulls transport under lock. That way the
										// finally block leaves the connection open inside the
										// result; every other task's transport is closed there.
										if (this.handler.setIfAbsent(c))
										{
											synchronized (lock)
											{
												for (ServerCandidate candidate : (List<ServerCandidate>) users)
												{
													candidate.getState().trigger();
												}
												transport = null;
											}
										}
									}

									// A listed error such as "busy" therefore reaches both handler
									// and failureHandler.
									if (error.length() > 0)
									{
										LogKt.logWarning("Login server " + this.server + " returned ar error: " + error);
										LoginInitResult c = new LoginInitResult(json, null, new ServerAddress(this.server, tlsEnabled.isEnabled(), host),
											this.listener.getBackup());
										this.failureHandler.setIfAbsent(c);
									}
								}
								else
								{
									LogKt.logWarning("Login server " + this.server + " refused to connect: socket is null");
									this.callback.setIfAbsent(new AccountException(NetworkMonitor.getInstance().isConnected() ? 0 : 17,
										null, "can't connect", statusLog));
								}
							}
						}
					}
					catch (IOException e)
					{
						LogKt.logError("Failed to connect to login server " + this.server, e);
						// Exceptions that arrive after cancellation are only logged, not stored in
						// callback.
						if (!this.cancelToken.isTriggered())
							this.callback.setIfAbsent(e);
					}
					catch (JSONException e)
					{
						LogKt.logError("Failed to connect to login server " + this.server, e);
						if (!this.cancelToken.isTriggered())
							this.callback.setIfAbsent(e);
					}
					finally
					{
						if (transport != null)
							transport.close();
					}
				}
			}
		}
		catch (Throwable ex)
		{
			if (!this.cancelToken.isTriggered())
				this.callback.setIfAbsent(ex);
			AppGlobals.getCoreSettings().logError("An unexpected exception occurred in the login sequence " + this.server, ex);
		}
		finally
		{
			// Notify the caller the task is complete
			if (!this.throttle)
			{
				// When pending drops below 1, throttler is signaled, so throttled tasks that check
				// it afterwards skip their wait.
				synchronized (this.throttler)
				{
					pending.decrement();
					if (pending.getValue() < 1)
						this.throttler.markSignaled();
				}
			}
			// For every outcome attemptCounter drops and lock is signaled while lock is held, so a
			// caller waiting on lock can count finished attempts.
			synchronized (this.lock)
			{
				this.attemptCounter.decrement();
				this.lock.signal();
			}
		}
	}

}
