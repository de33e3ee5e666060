/*
 * Posted when a merge job has finished with its song, including on failure.
 */
package shashank066.AlbumArtChanger;

public class SongDoneEvent
{
  private final Song song;

  public SongDoneEvent(Song song)
  {
    this.song = song;
  }

  public Song getSong()
  {
    return song;
  }
}
