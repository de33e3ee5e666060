/*
 * Runs MissingArtUpdateService end to end under Robolectric against two local ArtSearchServer
 * instances. One server is set as both the foreground and the background source, and the other as
 * the web source. Four songs go in. The test then checks the final notification's text and that
 * the first two song files embed the exact image bytes from each server's folder.
 */
package shashank066.AlbumArtChanger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import artsearch.ArtSearchServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static shashank066.service.DeSplitServiceTest.song;

@RunWith(RobolectricTestRunner.class)
public class MissingArtUpdateServiceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void findsArtThroughEachStage() throws Exception
  {
    File firstArt = image(folder.newFolder("first"), "alpha_band-first_light-600x600.png");
    File webArt = image(folder.newFolder("web"), "gamma-second_wind.png");
    // url() builds each source's base URL from the port the server reports.
    HttpServer first = ArtSearchServer.start(firstArt.getParentFile(), 0);
    HttpServer web = ArtSearchServer.start(webArt.getParentFile(), 0);
    Context app = RuntimeEnvironment.getApplication();
    // Both job sources point at the first server, so webArt can only be reached through the web
    // stage.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
                     .putString(ForegroundArtJob.SETTING, url(first)).putString(BackgroundArtJob.SETTING, url(first))
                     .putString(WebArtScraper.SETTING, url(web)).commit();
    File songs = folder.newFolder("songs");
    App.songs = new ArrayList<>();
    App.songs.add(song(songs, "Morning", "Alpha Band", "First Light"));
    App.songs.add(song(songs, "Noon", "Gamma", "Second Wind (Deluxe)"));
    // The title starts with aud-, which ArtExclusions.isExcluded rejects.
    App.songs.add(song(songs, "AUD-20170101-WA0001", "Alpha Band", "First Light"));
    App.songs.add(song(songs, "Lost", "Nobody", "Nowhere"));
    try {
      // Start.run returns only after the service stops itself and the job queue is empty; finally
      // stops both servers even if it throws.
      Start.run(MissingArtUpdateService.class);
    } finally {
      first.stop(0);
      web.stop(0);
    }

    Notification last = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(8600);
    assertEquals("Found art for 2 out of 3 missing artworks.",
                 last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertArrayEquals(Files.readAllBytes(firstArt.toPath()), art(0));
    assertArrayEquals(Files.readAllBytes(webArt.toPath()), art(1));
  }

  private static String url(HttpServer server)
  {
    return "http://localhost:" + server.getAddress().getPort() + "/search?q=";
  }

  private static File image(File dir, String name) throws Exception
  {
    File image = new File(dir, name);
    // A PNG signature followed by the name: ISO-8859-1 maps each char to one byte, and the name
    // makes each file's bytes unique.
    Files.write(image.toPath(), ("\u0089PNG\r\n\u001a\n" + name).getBytes("ISO-8859-1"));
    return image;
  }

  private static byte[] art(int song) throws Exception
  {
    // Reads back the art now embedded in the song's file.
    return AudioFileIO.read(new File(App.songs.get(song).getPath())).getTag().getFirstArtwork().getBinaryData();
  }
}
