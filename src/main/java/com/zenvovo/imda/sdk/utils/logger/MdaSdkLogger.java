package com.zenvovo.imda.sdk.utils.logger;

import java.security.InvalidParameterException;

/**
 * Logger for IMDA SDK messages and exceptions.
 */
public final class MdaSdkLogger
{

  private MdaSdkLogger()
  {
    sLogger = new ErrorLocalMdaSdkLogger();
  }

  public static void setCustomLogger(IMdaSdkLogger logger)
  {
    // Rejecting null keeps sLogger non-null, which every static logging method relies on.
    if(logger == null)
      throw new InvalidParameterException("Null parameter: logger");

    sLogger = logger;
  }

  /**
   * Sets log level for built-in logger.
   * This method mustn't be called if custom logger is set.
   *
   * @param logLevel
   *          Log level.
   */
  public static void setLogLevel(final LogLevel logLevel)
  {
    if(logLevel == null)
      throw new InvalidParameterException("Null parameter: logLevel");

    // This replaces whatever logger is current, including one set through setCustomLogger.
    switch(logLevel)
    {
      case empty:
        sLogger = new EmptyMdaSdkLogger();
        break;
      case errorLocal:
        sLogger = new ErrorLocalMdaSdkLogger();
        break;
      case error:
        sLogger = new ErrorMdaSdkLogger();
        break;
      case full:
        sLogger = new FullMdaSdkLogger();
        break;
      case fullLocal:
        sLogger = new FullLocalMdaSdkLogger();
        break;
      // Any level not listed above gets the error logger, which also forwards to the service.
      default:
        sLogger = new ErrorMdaSdkLogger();
        break;
    }
  }

  /**
   * Logs informative string.
   *
   * @param info String to log.
   */
  public static void i(String info)
  {
    // Logging must never break the caller: any Exception from the logger is dropped, though Errors
    // still propagate.
    try
    {
      sLogger.i(info);
    }
    catch (Exception exception)
    {
      //ignore exception
    }
  }

  /**
   * Logs error string.
   *
   * @param error String to log.
   */
  public static void e(String error)
  {
    try
    {
      sLogger.e(error);
    }
    catch (Exception exception)
    {
      //ignore exception
    }
  }

  /**
   * Logs warning string.
   *
   * @param warning String to log.
   */
  public static void w(String warning)
  {
    try
    {
      sLogger.w(warning);
    }
    catch (Exception exception)
    {
      //ignore exception
    }
  }

  /**
   * Logs exception.
   *
   * @param exception Exception to log.
   */
  public static void x(Throwable exception)
  {
    try
    {
      // The exception's own message becomes the prefix, and the built-in loggers concatenate a
      // null message as the text null. A null exception throws here and is swallowed.
      sLogger.x(exception.getMessage(), exception);
    }
    catch (Exception exce)
    {
      //ignore exception
    }
  }

  /**
   * Logs exception with prefix string.
   *
   * @param prefix String to print before exception message.
   * @param exception Exception object to log.
   */
  public static void x(String prefix, Throwable exception)
  {
    try
    {
      sLogger.x(prefix, exception);
    }
    catch (Exception exce)
    {
      //ignore exception
    }
  }

  /**
   * This is the default until a setter is called: errors and warnings go to logcat only and
   * nothing is sent to the service.
   */
  private static IMdaSdkLogger sLogger = new ErrorLocalMdaSdkLogger();
}
