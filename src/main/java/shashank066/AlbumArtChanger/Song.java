/*
 * Holds a song's title, artist, album and file path in final fields, so a Song never changes after
 * it is built; the path names the audio file that jobs read and rewrite.
 */
package shashank066.AlbumArtChanger;

public class Song
{
  private final String title;
  private final String artist;
  private final String album;
  private final String path;

  public Song(String title, String artist, String album, String path)
  {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.path = path;
  }

  public String getTitle()
  {
    return title;
  }

  public String getArtist()
  {
    return artist;
  }

  public String getAlbum()
  {
    return album;
  }

  public String getPath()
  {
    return path;
  }
}
