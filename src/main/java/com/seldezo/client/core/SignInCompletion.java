package com.seldezo.client.core;

import com.seldezo.client.accounts.BaseAccount;
import app.device.TaskExecutor;
import app.text.TextBuilders;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.SignInListener;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;

/**
 * Finishes sign-in once the config has been fetched. It clears the fetching flag, refreshes the
 * login state, attaches the servers, notifies the connect callback, and then completes sign-in.
 */
public final class SignInCompletion implements Runnable {
    public SignInCompletion(ClientCore.OperationContext operationContext, BaseAccount account, String servers, AccountInfo accountInfo, ConnectCallback connectCallback, TaskExecutor taskExecutor, SignInListener signInListener, SignInContext signInContext) {
        this.operation = operationContext;
        this.account = account;
        this.servers = servers;
        this.accountInfo = accountInfo;
        this.callback = connectCallback;
        this.executor = taskExecutor;
        this.listener = signInListener;
        this.signInContext = signInContext;
    }

    @Override
    public final void run() {
        ClientCore.OperationContext operation = this.operation;
        BaseAccount account = this.account;
        String servers = this.servers;
        AccountInfo accountInfo = this.accountInfo;
        ConnectCallback callback = this.callback;
        TaskExecutor executor = this.executor;
        SignInListener listener = this.listener;
        SignInContext signInContext = this.signInContext;
        operation.core.setFetchingConfig(false);
        TextBuilders.postIntMessage(72, operation.core);
        // Only a pending or retrying login is refreshed with the current username and token. Any
        // other state is left as is.
        if (operation.core.loginState.isPending() || operation.core.loginState.isRetrying()) {
            ClientCore core = operation.core;
            core.updateLoginState(true, core.getOwnUsername(), core.getAuthToken(), true, null, null);
        }
        operation.core.onConfigFetched();
        // Embedded builds apply the servers to the core directly. Otherwise they travel inside the
        // account wrapper that is passed to completeSignIn.
        if (AppInfo.isSingleNetworkApp()) {
            ClientCore.applyServers(operation.core, servers);
        } else {
            // Attach the fetched configuration to the account
            BaseAccount configured = new BaseAccount(account);
            configured.setServers(accountInfo, servers);
            configured.setNetworkUrl(operation.core.networkSettings.getCurrent());
            account = configured;
        }
        // The error is cleared before the second event is posted, so listeners see the updated
        // state.
        operation.core.loginState.setError(null);
        TextBuilders.postIntMessage(72, operation.core);
        // Without an explicit executor, the connect callback runs on the UI executor.
        if (executor == null) {
            executor = AppGlobals.getUiExecutor();
        }
        if (callback != null) {
            executor.submit(new ConnectCallbackRunnable(callback));
        }
        AppGlobals.getLogger().logInfo("Successfully fetched config, completing sign in now");
        operation.core.completeSignIn(account, null, listener, false, signInContext, null);
        // The login state is marked complete only after completeSignIn returns.
        operation.core.loginState.complete();
    }

    public final ClientCore.OperationContext operation;
    public final BaseAccount account;
    public final String servers;
    public final AccountInfo accountInfo;
    public final ConnectCallback callback;
    public final TaskExecutor executor;
    public final SignInListener listener;
    public final SignInContext signInContext;
}
