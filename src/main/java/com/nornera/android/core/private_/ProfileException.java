/*
 * Checked exception with a message and cause, declared by the profile JSON conversions.
 */
package com.nornera.android.core.private_;

public class ProfileException extends Exception
{
  public ProfileException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
