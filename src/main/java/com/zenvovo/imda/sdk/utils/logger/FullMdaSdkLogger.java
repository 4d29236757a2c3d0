/*
 * Logger used for the full level: each message kind, info included, is written to the Android log
 * under the "IMDA SDK" tag and then passed to the MdaSdkCore singleton with the matching
 * MdaLogSeverity.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

/**
 * Implementation of {@link IMdaSdkLogger} which logs all messages locally and to MDA service.
 */
class FullMdaSdkLogger extends BaseMdaSdkLogger
{
  /**
   * Constructor.
   */
  public FullMdaSdkLogger()
  {
  }

  // IMdaSdkLogger

  @Override
  public void i(final String info)
  {
    Log.i("IMDA SDK", info);
    // This runs on every info call, so each info message costs one call into MdaSdkCore on top of
    // the local write.
    MdaSdkCore.getInstance().log(MdaLogSeverity.info, info);
  }

  @Override
  public void e(final String error)
  {
    Log.e("IMDA SDK", error);
    MdaSdkCore.getInstance().log(MdaLogSeverity.error, error);
  }

  @Override
  public void w(final String warning)
  {
    Log.w("IMDA SDK", warning);
    MdaSdkCore.getInstance().log(MdaLogSeverity.warning, warning);
  }

  @Override
  public void x(String prefix, Throwable exception)
  {
    final String message = prefix + "\n" + getStackTraceAsString(exception);

    Log.e("IMDA SDK", message);
    MdaSdkCore.getInstance().log(MdaLogSeverity.exception, message);
  }

  @Override
  public void x(Throwable exception)
  {
    // Without a prefix, the stack trace alone is the message sent to both sinks.
    final String stackTrace = getStackTraceAsString(exception);

    Log.e("IMDA SDK", stackTrace);
    MdaSdkCore.getInstance().log(MdaLogSeverity.exception, stackTrace);
  }

  @Override
  public LogLevel getLogLevel()
  {
    return LogLevel.full;
  }

}
