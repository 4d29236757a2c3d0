package com.zenvovo.imda.sdk.utils;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

/**
 * Class for handling AIDL communication
 */
public class AidlSafeRoutine
{
  /**
   * IMDA SDK Routine that returns some value
   *
   * @param <R> Type of value returning
   */
  public interface IAidlNonNullRoutine<R>
  {
    /**
     * Implementation of custom action on MDA SDK side
     *
     * @return Object of R type
     * @throws RemoteException Undefined exception in case of remote exception
     */
    R run() throws RemoteException;
  }

  /**
   * IMDA SDK Routine that can return null object
   *
   * @param <R> Type of value returning
   */
  public interface IAidlNullableRoutine<R>
  {
    /**
     * Implementation of custom action on MDA SDK side
     *
     * @return Object of R type
     * @throws RemoteException          Undefined exception in case of remote exception
     * @throws MdaSdkInternalException  Undefined exception in case of internal errors
     */
    R run() throws RemoteException, MdaSdkInternalException;
  }

  /**
   * IMDA SDK Routine that doesn't return anything
   */
  public interface IAidlVoidRoutine
  {
    /**
     * Implementation of custom action on MDA SDK side
     *
     * @throws RemoteException Undefined exception in case of remote exception
     */
    void run() throws RemoteException;
  }

  /**
   * Interface for any void action
   */
  public interface IMdaSdkRoutine
  {
    /**
     * Implementation for any action
     */
    void run();
  }

  /**
   * Safely runs IMDA SDK Routine that can return null object
   *
   * @param routine IMDA SDK Routine that can return null object
   * @param <R> Type of value returning
   * @return R value or null
   */
  public static <R> R run(final IAidlNullableRoutine<R> routine)
  {
    // Only the listed exception types are swallowed; any other runtime exception or Error still
    // reaches the caller.
    try
    {
      return routine.run();
    }
    catch(SecurityException |
        BadParcelableException |
        IllegalArgumentException |
        NullPointerException |
        IllegalStateException |
        NetworkOnMainThreadException |
        UnsupportedOperationException |
        RemoteException |
        MdaSdkInternalException e)
    {
      // A failure is logged and reported as null, the same as a routine that returns null, so
      // callers cannot tell the two apart.
      MdaSdkLogger.x(e);
    }

    return null;
  }

  /**
   * Safely runs IMDA SDK Routine that doesn't return any values
   *
   * @param routine IMDA SDK Routine that doesn't return any values
   */
  public static void run(final IAidlVoidRoutine routine)
  {
    try
    {
      routine.run();
    }
    catch(SecurityException |
        BadParcelableException |
        IllegalArgumentException |
        NullPointerException |
        IllegalStateException |
        NetworkOnMainThreadException |
        UnsupportedOperationException |
        RemoteException e)
    {
      MdaSdkLogger.x(e);
    }
  }

  /**
   * Safely runs IMDA SDK Routine that doesn't return any values with fallback implementation
   *
   * @param routine IMDA SDK Routine that doesn't return any values
   * @param fallbackRoutine IMDA SDK Routine implementation for fallback action in case of failure
   */
  public static void run(final IAidlVoidRoutine routine, final IMdaSdkRoutine fallbackRoutine)
  {
    try
    {
      routine.run();
    }
    catch(SecurityException |
        BadParcelableException |
        IllegalArgumentException |
        NullPointerException |
        IllegalStateException |
        NetworkOnMainThreadException |
        UnsupportedOperationException |
        RemoteException e)
    {
      // A null fallback is allowed here. The fallback runs before logging, and the exception is
      // not rethrown.
      if(fallbackRoutine != null)
        fallbackRoutine.run();

      MdaSdkLogger.x(e);
    }
  }

  /**
   * Safely runs IMDA SDK Routine that returns any value with fallback implementation
   *
   * @param routine IMDA SDK Routine that returns value
   * @param fallbackRoutine IMDA SDK Routine implementation for fallback action in case of failure
   * @param <R> Type of value returning
   * @return R value
   * @throws MdaSdkException Exception thrown in case of failure on MDA SDK side
   */
  public static <R> R run(final IAidlNonNullRoutine<R> routine, final IMdaSdkRoutine fallbackRoutine) throws MdaSdkException
  {
    // fallbackRoutine must be non-null, because it is called unguarded on both the null-result
    // path and the failure path.
    try
    {
      final R result = routine.run();

      if(result != null)
        return result;

      // A null result is not treated as an error: the fallback runs and null is returned without
      // throwing.
      fallbackRoutine.run();

      return null;
    }
    catch(SecurityException |
        BadParcelableException |
        IllegalArgumentException |
        NullPointerException |
        IllegalStateException |
        NetworkOnMainThreadException |
        UnsupportedOperationException |
        RemoteException e)
    {
      MdaSdkLogger.x(e);
      fallbackRoutine.run();

      // Unlike the other overloads, a failure here reaches the caller, wrapped in MdaSdkException
      // after logging and the fallback.
      throw new MdaSdkException(e);
    }
  }

  /**
   * Safely runs IMDA SDK Routine that returns any value
   *
   * @param routine IMDA SDK Routine that returns value
   * @param fallbackValue Fallback value if action fails
   * @param <R> Type of value returning
   * @return R value
   */
  public static <R> R run(final IAidlNonNullRoutine<R> routine, final R fallbackValue)
  {
    try
    {
      final R result = routine.run();

      // A null result is replaced by fallbackValue, just as a caught failure is at the end.
      return result != null ? result : fallbackValue;
    }
    catch(SecurityException |
        BadParcelableException |
        IllegalArgumentException |
        NullPointerException |
        IllegalStateException |
        NetworkOnMainThreadException |
        UnsupportedOperationException |
        RemoteException e)
    {
      MdaSdkLogger.x(e);
    }

    return fallbackValue;
  }

  /**
   * Static helpers only; instances are never created.
   */
  private AidlSafeRoutine()
  {
  }
}
