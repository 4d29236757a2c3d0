package com.seldezo.client.core;

import com.seldezo.client.accounts.BaseAccount;
import app.device.TaskExecutor;
import app.text.TextBuilders;
import com.seldezo.core.ErrorHandler;
import com.seldezo.client.core.ResultHandler;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.AppGlobals;

/**
 * Runs when a connect attempt fails. It clears the connection context and reports the failure
 * through the request's callback.
 */
public final class ErrorResultTask implements Runnable {
   public final ConnectCallback request;
   public final TaskExecutor message;
   public final ResultHandler handler;
   public final ClientCore.OperationContext owner;
   public final ErrorHandler.ErrorType errorKind;
   public final BaseAccount callback;
   public final SignInContext listener;

   @Override
   public final void run() {
      ClientCore.OperationContext owner = this.owner;
      ConnectCallback request = this.request;
      BaseAccount callback = this.callback;
      ResultHandler handler = this.handler;
      SignInContext listener = this.listener;
      ErrorHandler.ErrorType errorKind = this.errorKind;
      TaskExecutor message = this.message;
      // The context is cleared first so that listeners notified at the end see the connection
      // without it.
      owner.clientCore.connectionState.setContext(null);
      TextBuilders.postIntMessage(72, owner.clientCore);
      // With no request, the account, handler and sign-in context are handed back to the client
      // core. The error post below still runs either way.
      if (request == null) {
         owner.clientCore.completeSignIn(callback, null, handler, false, listener, null);
      }

      ConnectCallback.ErrorReason reason;
      // Only validation errors map to PARAMETERS. Every other kind, null included, reports
      // NETWORK.
      if (errorKind == ErrorHandler.ErrorType.ERROR_VALIDATION) {
         reason = ConnectCallback.ErrorReason.PARAMETERS;
      } else {
         reason = ConnectCallback.ErrorReason.NETWORK;
      }

      TaskExecutor executor;
      // Falls back to the UI runner when no executor was supplied.
      if (message == null) {
         executor = AppGlobals.getUiRunner();
      } else {
         executor = message;
      }

      ConnectCallback.postError(request, executor, reason);
      owner.clientCore.connectionState.notifyChanged();
   }

   public ErrorResultTask(ClientCore.OperationContext owner, ConnectCallback request, BaseAccount callback, ResultHandler handler, SignInContext listener, ErrorHandler.ErrorType errorKind, TaskExecutor message) {
      this.owner = owner;
      this.request = request;
      this.callback = callback;
      this.handler = handler;
      this.listener = listener;
      this.errorKind = errorKind;
      this.message = message;
   }
}
