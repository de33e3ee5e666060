/*
 * Pulls .jpg, .jpeg and .png URLs out of raw response text and picks the one that names the
 * largest pixel size.
 */
package shashank066.AlbumArtChanger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the image URLs in a source's answer, JSON or HTML alike.
 */
public class ArtUrlResolver
{
  /**
   * A match stops before whitespace, quotes, angle brackets and parentheses; the lookahead rejects
   * an extension followed by a word character or a dot, so "?w=1" is left off.
   */
  private static final Pattern IMAGE_URL = Pattern.compile(
      "https?://[^\\s\"'<>()]+?\\.(?:jpe?g|png)(?![\\w.])", Pattern.CASE_INSENSITIVE);
  private static final Pattern PIXEL_SIZE = Pattern.compile("(\\d{1,5})x(\\d{1,5})");

  public static List<String> resolve(String result)
  {
    List<String> urls = new ArrayList<>();
    if (result != null) {
      // JSON escapes slashes as \/, so these are undone first.
      Matcher matcher = IMAGE_URL.matcher(result.replace("\\/", "/"));
      while (matcher.find()) {
        urls.add(matcher.group());
      }
    }
    return urls;
  }

  // the URL naming the largest pixel size, else the first
  public static String pickBest(List<String> urls)
  {
    String best = null;
    long bestSize = -1;
    for (String url : urls) {
      Matcher size = PIXEL_SIZE.matcher(url);
      // A URL with no NxM scores 0; 600x600 scores 360000 and beats 100x100 at 10000. Ties keep
      // the earlier URL, and an empty list returns null.
      long pixels = size.find() ? Long.parseLong(size.group(1)) * Long.parseLong(size.group(2)) : 0;
      if (pixels > bestSize) {
        best = url;
        bestSize = pixels;
      }
    }
    return best;
  }
}
