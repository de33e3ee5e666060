/*
 * Plain JUnit checks of the string rules: building and normalizing queries, extracting and
 * choosing image URLs, and excluding titles.
 */
package shashank066.AlbumArtChanger;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArtRulesTest
{
  @Test
  public void queryJoinsKnownPartsAndNormalizes()
  {
    assertEquals("Alpha Band", SearchQueryBuilder.buildQuery("Alpha Band", "<unknown>"));
    assertEquals("First Light", SearchQueryBuilder.buildQuery(null, " First Light"));
    // The text is lower-cased, "(deluxe)" and "[2010 remaster]" become spaces, the apostrophe and
    // the colon become spaces, and runs of spaces collapse.
    assertEquals("alpha band s first light",
                 SearchQueryBuilder.normalize(" Alpha  Band's: First Light (Deluxe) [2010 Remaster]"));
  }

  @Test
  public void resolvesImageUrlsAndPicksLargest()
  {
    // The escaped slashes are undone, page.html has no image extension, and "?w=1" is left off the
    // JPEG URL.
    List<String> urls = ArtUrlResolver.resolve(
        "{\"a\":\"https:\\/\\/x.org\\/a\\/100x100bb.jpg\",\"p\":\"http://x.org/page.html\","
        + "\"b\":\"<img src='http://x.org/b/600x600bb.JPEG?w=1'>\",\"c\":\"http://x.org/c.png\"}");
    assertEquals(Arrays.asList("https://x.org/a/100x100bb.jpg", "http://x.org/b/600x600bb.JPEG", "http://x.org/c.png"),
                 urls);
    assertEquals("http://x.org/b/600x600bb.JPEG", ArtUrlResolver.pickBest(urls));
    // Neither URL names a size, so both score 0 and the first is kept.
    assertEquals("http://x.org/c.png", ArtUrlResolver.pickBest(Arrays.asList("http://x.org/c.png", "http://x.org/d.png")));
    assertNull(ArtUrlResolver.pickBest(ArtUrlResolver.resolve(null)));
  }

  @Test
  public void excludesTitlesOfNoSong()
  {
    assertTrue(ArtExclusions.isExcluded("null"));
    assertTrue(ArtExclusions.isExcluded(" "));
    // Matches the "voice " prefix after lower-casing.
    assertTrue(ArtExclusions.isExcluded("Voice 003"));
    assertFalse(ArtExclusions.isExcluded("Morning"));
  }
}
