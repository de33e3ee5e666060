/*
 * Sends a message and its exception's stack trace to logcat as an error.
 */
package shashank066.AlbumArtChanger;

import android.util.Log;

public class ErrorLogger
{
  public static void log(Exception e, String message)
  {
    Log.e("AlbumArtChanger", message, e);
  }
}
