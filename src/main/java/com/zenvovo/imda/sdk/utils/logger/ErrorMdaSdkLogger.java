/*
 * Logger used for the error level: info messages are dropped, while errors, warnings and
 * exceptions are written to the Android log under the "IMDA SDK" tag and then forwarded with a
 * matching severity to the MdaSdkCore singleton.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

/**
 * Implementation of {@link IMdaSdkLogger} which logs errors and sends it to MDA service.
 */
class ErrorMdaSdkLogger extends BaseMdaSdkLogger
{
  /**
   * Constructor.
   */
  public ErrorMdaSdkLogger()
  {
  }

  // IMdaSdkLogger

  @Override
  public void i(String info)
  {
    // ErrorMdaSdkLogger doesn't log info messages to system log.
  }

  @Override
  public void e(String error)
  {
    // The local write comes first, so the entry survives if forwarding to MdaSdkCore throws; the
    // MdaSdkLogger wrappers swallow that exception.
    Log.e("IMDA SDK", error);
    MdaSdkCore.getInstance().log(MdaLogSeverity.error, error);
  }

  @Override
  public void w(String warning)
  {
    Log.w("IMDA SDK", warning);
    MdaSdkCore.getInstance().log(MdaLogSeverity.warning, warning);
  }

  @Override
  public void x(String prefix, Throwable exception)
  {
    // A newline joins the prefix and stack trace so both sinks get one identical message.
    final String message = prefix + "\n" + getStackTraceAsString(exception);
    Log.e("IMDA SDK", message);
    MdaSdkCore.getInstance().log(MdaLogSeverity.exception, message);
  }

  @Override
  public void x(Throwable exception)
  {
    final String stackTrace = getStackTraceAsString(exception);
    Log.e("IMDA SDK", stackTrace);
    MdaSdkCore.getInstance().log(MdaLogSeverity.exception, stackTrace);
  }

  @Override
  public LogLevel getLogLevel()
  {
    return LogLevel.error;
  }

}
