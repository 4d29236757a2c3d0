package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

/**
 * Implementation of {@link IMdaSdkLogger} which logs errors locally.
 */
class ErrorLocalMdaSdkLogger extends BaseMdaSdkLogger
{
  /**
   * Constructor.
   */
  public ErrorLocalMdaSdkLogger()
  {
  }

  // IMdaSdkLogger

  @Override
  public void i(String info)
  {
    // ErrorLocalMdaSdkLogger doesn't log info messages to system log.
  }

  @Override
  public void e(String error)
  {
    // Errors and warnings go only to logcat under tag IMDA SDK; nothing is forwarded to the MDA
    // service.
    Log.e("IMDA SDK", error);
  }

  @Override
  public void w(String warning)
  {
    Log.w("IMDA SDK", warning);
  }

  @Override
  public void x(String prefix, Throwable exception)
  {
    // The stack trace follows the prefix on a new line.
    Log.e("IMDA SDK", prefix + "\n" + getStackTraceAsString(exception));
  }

  @Override
  public LogLevel getLogLevel()
  {
    return LogLevel.errorLocal;
  }

}
