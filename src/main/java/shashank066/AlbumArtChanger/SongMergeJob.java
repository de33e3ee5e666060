/*
 * Sets one song's album-artist tag from the songs in App.songs. It rewrites the file only when the
 * value changes, and it always posts a SongDoneEvent at the end.
 */
package shashank066.AlbumArtChanger;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * Gives the song the album artist of its album's first song, so all of one album group together.
 */
public class SongMergeJob extends Job
{
  private final Song song;

  public SongMergeJob(Song song)
  {
    super(new Params(1));
    this.song = song;
  }

  @Override
  public void onAdded()
  {
  }

  @Override
  public void onRun()
  {
    try {
      String artist = song.getArtist();
      // The first song in list order with the same album, compared case-insensitively, decides;
      // String.valueOf makes null albums match each other as "null". With no match, the song keeps
      // its own artist.
      for (Song other : App.songs) {
        if (String.valueOf(other.getAlbum()).equalsIgnoreCase(String.valueOf(song.getAlbum()))) {
          artist = other.getArtist();
          break;
        }
      }
      AudioFile audio = AudioFileIO.read(new File(song.getPath()));
      Tag tag = audio.getTagOrCreateAndSetDefault();
      // Skipping an equal value avoids rewriting the file, and a null artist leaves the tag
      // untouched.
      if (artist != null && !artist.equals(tag.getFirst(FieldKey.ALBUM_ARTIST))) {
        tag.setField(FieldKey.ALBUM_ARTIST, artist);
        audio.commit();
      }
    } catch (Exception e) {
      ErrorLogger.log(e, "Merge failed for " + song.getPath());
    } finally {
      // DeSplitService waits for this before the next song
      BackgroundJobManager.getInstance().post(new SongDoneEvent(song));
    }
  }

  @Override
  protected void onCancel()
  {
  }

  @Override
  protected boolean shouldReRunOnThrowable(Throwable throwable)
  {
    return false;
  }
}
