/*
 * One art source's answer, its raw text, or null when that search failed.
 */
package shashank066.AlbumArtChanger;

public class SearchResultEvent
{
  private final String result;

  public SearchResultEvent(String result)
  {
    this.result = result;
  }

  public String getResult()
  {
    return result;
  }
}
