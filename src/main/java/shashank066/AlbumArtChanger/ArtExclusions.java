package shashank066.AlbumArtChanger;

import java.util.Locale;

/**
 * Titles that belong to no song: recordings and voice notes get no album art.
 */
public class ArtExclusions
{
  private static final String[] RECORDING_PREFIXES = {"aud-", "ptt-", "rec_", "recording", "voice "};

  public static boolean isExcluded(String title)
  {
    // A null title throws. Locale.US keeps lowercasing independent of the device language, so
    // "Voice 003" matches "voice ".
    String name = title.trim().toLowerCase(Locale.US);
    if (name.isEmpty() || name.equals("null")) {
      return true;
    }
    for (String prefix : RECORDING_PREFIXES) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
