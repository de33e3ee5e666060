/*
 * Writes the chosen image into a song's tag. It downloads the image to a temporary file for
 * ArtworkFactory to read, replaces the tag's artwork and commits the audio file.
 */
package shashank066.AlbumArtChanger;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads the chosen art and embeds it in the song's file, in place of any art it had.
 */
public class ArtworkUpdateJob extends Job
{
  private final Song song;
  /**
   * Used only in the failure log, to tell songs apart.
   */
  private final int index;
  private final String artPath;

  public ArtworkUpdateJob(Song song, int index, String artPath)
  {
    super(new Params(1));
    this.song = song;
    this.index = index;
    this.artPath = artPath;
  }

  @Override
  public void onAdded()
  {
  }

  @Override
  public void onRun()
  {
    // Stays null until the temp file exists, so finally deletes only a file that was created.
    File art = null;
    try {
      art = File.createTempFile("art", null);
      try (FileOutputStream out = new FileOutputStream(art)) {
        out.write(ForegroundArtJob.download(artPath));
      }
      AudioFile audio = AudioFileIO.read(new File(song.getPath()));
      Tag tag = audio.getTagOrCreateAndSetDefault();
      // Clearing the earlier pictures means the new one replaces them instead of being added
      // beside them.
      tag.deleteArtworkField();
      tag.setField(ArtworkFactory.createArtworkFromFile(art));
      audio.commit();
    } catch (Exception e) {
      // Errors end here and are only logged; the job does not retry.
      ErrorLogger.log(e, "Art update failed for song " + index + ": " + song.getPath());
    } finally {
      if (art != null) {
        art.delete();
      }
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
