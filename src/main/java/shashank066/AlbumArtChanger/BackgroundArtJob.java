package shashank066.AlbumArtChanger;

/**
 * Searches the second art source, at a lower priority than the first.
 */
public class BackgroundArtJob extends ForegroundArtJob
{
  static final String SETTING = "background_search_url";

  public BackgroundArtJob(String query)
  {
    // Priority 1 is below ForegroundArtJob's 2. It has its own setting key and default URL.
    super(query, 1, SETTING, "https://api.deezer.com/search/album?q=");
  }
}
