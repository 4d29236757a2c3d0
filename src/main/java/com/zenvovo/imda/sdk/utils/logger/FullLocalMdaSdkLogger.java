/*
 * Logger used for the fullLocal level: every message kind, info included, goes only to the Android
 * log under the "IMDA SDK" tag, and nothing is forwarded to MdaSdkCore.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

/**
 * Implementation of {@link IMdaSdkLogger} which logs all messages locally.
 */
class FullLocalMdaSdkLogger extends BaseMdaSdkLogger
{
  /**
   * Constructor.
   */
  public FullLocalMdaSdkLogger()
  {
  }

  // IMdaSdkLogger

  @Override
  public void i(String info)
  {
    Log.i("IMDA SDK", info);
  }

  @Override
  public void e(String error)
  {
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
    // Exceptions are logged at error priority, with the prefix on the first line and the stack
    // trace below.
    Log.e("IMDA SDK", prefix + "\n" + getStackTraceAsString(exception));
  }

  @Override
  public LogLevel getLogLevel()
  {
    return LogLevel.fullLocal;
  }

}
