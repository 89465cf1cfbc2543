/*
 * Sends Velocity's internal log messages to Android's Log under the tag "Velocity", mapping each
 * Velocity level to the matching Android priority.
 */
package com.jalrivia.android.parceltracker;

import android.util.Log;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class VelocityLogger implements LogChute
{
  @Override
  public void init( RuntimeServices runtimeServices )
      throws Exception
  {
    // IGNORED;
  }

  /**
   * Velocity's level ids rise from trace through debug and info to warn and error, so this admits
   * only warnings and errors.
   */
  @Override
  public boolean isLevelEnabled( int i )
  {
    // enable only warning, errors
    return i > LogChute.INFO_ID;
  }

  /**
   * Trace and debug both go to Log.d, and an unknown level is dropped. The method does not consult
   * isLevelEnabled, so it writes whatever level it is given.
   */
  @Override
  public void log( int level, String message )
  {
    switch ( level )
    {
      case DEBUG_ID:
        Log.d( "Velocity", message );
        break;
      case INFO_ID:
        Log.i( "Velocity", message );
        break;
      case TRACE_ID:
        Log.d( "Velocity", message );
        break;
      case WARN_ID:
        Log.w( "Velocity", message );
        break;
      case ERROR_ID:
        Log.e( "Velocity", message );
        break;
      default:
        break;
    }
  }

  /**
   * Uses the same mapping as the two-argument log and attaches the exception's stack trace.
   */
  @Override
  public void log( int level, String message, Throwable exception )
  {
    switch ( level )
    {
      case DEBUG_ID:
        Log.d( "Velocity", message, exception );
        break;
      case INFO_ID:
        Log.i( "Velocity", message, exception );
        break;
      case TRACE_ID:
        Log.d( "Velocity", message, exception );
        break;
      case WARN_ID:
        Log.w( "Velocity", message, exception );
        break;
      case ERROR_ID:
        Log.e( "Velocity", message, exception );
        break;
      default:
        break;
    }
  }
}
