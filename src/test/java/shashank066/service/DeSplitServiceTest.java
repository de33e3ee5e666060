/*
 * Tests DeSplitService, which unifies the album artist across songs that share an album title.
 * Each test starts with four mp3 files in a temporary folder, placed in the static App.songs list.
 * Three of the files share an album title but have different artists, and one file has its own
 * album. The first test runs the service to the end and checks the tags it writes, the media scans
 * and the final notification. The second test uses a SongDoneEvent subscriber to press Stop
 * part-way through, checks that the later songs are left unchanged, and then checks that a second
 * run finishes the merge.
 */
package shashank066.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import shashank066.AlbumArtChanger.App;
import shashank066.AlbumArtChanger.BackgroundJobManager;
import shashank066.AlbumArtChanger.Song;
import shashank066.AlbumArtChanger.SongDoneEvent;
import shashank066.AlbumArtChanger.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeSplitServiceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void splitAlbum() throws Exception
  {
    // App.songs is static, so each test needs a new list to keep songs from an earlier test out of
    // it.
    App.songs = new ArrayList<>();
    App.songs.add(song(folder.getRoot(), "One", "Alpha", "First Light"));
    // This album name differs only in case, and the test still expects it to be merged with the
    // other two.
    App.songs.add(song(folder.getRoot(), "Two", "Alpha feat. Beta", "first light"));
    App.songs.add(song(folder.getRoot(), "Three", "Beta", "First Light"));
    App.songs.add(song(folder.getRoot(), "Four", "Gamma", "Second Wind"));
  }

  @Test
  public void mergesSplitAlbum() throws Exception
  {
    Start.run(DeSplitService.class);

    for (int i = 0; i < 3; i++) {
      assertEquals("Alpha", albumArtist(i));
    }
    assertEquals("Gamma", albumArtist(3));
    // The count is one saved path per song, and it includes Gamma's song even though its album
    // artist does not change.
    assertEquals(4, ShadowMediaScannerConnection.getSavedPaths().size());
    Notification last = notifications().getNotification(9800);
    assertEquals("Merge finished", last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The finished notification has no actions, unlike the running one whose first action
    // StopAfterFirstSong presses as Stop.
    assertNull(last.actions);
  }

  @Test
  public void stopActionEndsMergeBeforeNextSong() throws Exception
  {
    BackgroundJobManager.getInstance().register(new StopAfterFirstSong(), 1);
    Start.run(DeSplitService.class);

    assertFalse(DeSplitService.isRunning());
    // Songs 1 and 2 keep their own artists, which shows the stop took effect before either song
    // was written.
    assertEquals("Alpha feat. Beta", albumArtist(1));
    assertEquals("Beta", albumArtist(2));

    // The subscriber removed itself after its first event, so this run is not interrupted.
    Start.run(DeSplitService.class);
    assertEquals("Alpha", albumArtist(1));
    assertEquals("Alpha", albumArtist(2));
  }

  /**
   * Presses the notification's Stop while the first song is under way: before the service hears
   * the song is done.
   */
  public static class StopAfterFirstSong
  {
    public void onEvent(SongDoneEvent event) throws Exception
    {
      // The handler unregisters first, so it fires only once.
      BackgroundJobManager.getInstance().unregister(this);
      notifications().getNotification(9800).actions[0].actionIntent.send();
      // The loop polls at most 500 times, 10 ms apart, so the handler returns once stopRequested
      // is set or after about 5 seconds.
      for (int wait = 0; wait < 500 && !DeSplitService.stopRequested; wait++) {
        Thread.sleep(10);
      }
    }
  }

  private static org.robolectric.shadows.ShadowNotificationManager notifications()
  {
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                                                            .getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private String albumArtist(int index) throws Exception
  {
    // The tag is read back from disk, so the assertion checks what was actually written to the
    // file.
    return AudioFileIO.read(new File(App.songs.get(index).getPath())).getTag().getFirst(FieldKey.ALBUM_ARTIST);
  }

  /**
   * A tagged mp3 of a few silent MPEG-1 Layer III frames, its album artist its own artist.
   */
  public static Song song(File dir, String title, String artist, String album) throws Exception
  {
    // The file is named after the title, so titles must be distinct within one folder.
    File file = new File(dir, title + ".mp3");
    // Only the first four bytes of each frame are set and the rest stay zero; 20 frames of 417
    // bytes make 8340 bytes.
    byte[] frame = new byte[417];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) 0xFB;
    frame[2] = (byte) 0x90;
    frame[3] = (byte) 0x64;
    try (FileOutputStream out = new FileOutputStream(file)) {
      for (int i = 0; i < 20; i++) {
        out.write(frame);
      }
    }
    AudioFile audio = AudioFileIO.read(file);
    Tag tag = audio.getTagOrCreateAndSetDefault();
    tag.setField(FieldKey.TITLE, title);
    tag.setField(FieldKey.ARTIST, artist);
    tag.setField(FieldKey.ALBUM, album);
    // Album artist starts equal to artist, which gives the test a split album to merge.
    tag.setField(FieldKey.ALBUM_ARTIST, artist);
    audio.commit();
    return new Song(title, artist, album, file.getPath());
  }
}
