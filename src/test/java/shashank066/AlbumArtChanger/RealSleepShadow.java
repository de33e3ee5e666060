package shashank066.AlbumArtChanger;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves its own clock; the services' wait loops need real
 * time to pass, as on a device.
 */
@Implements(SystemClock.class)
public class RealSleepShadow extends ShadowPausedSystemClock
{
  /**
   * Only sleep is replaced; the other clock methods stay Robolectric's.
   */
  @Implementation
  protected static void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again, so the caller can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
