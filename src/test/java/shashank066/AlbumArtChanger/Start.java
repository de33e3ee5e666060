/*
 * Test-shaped command-line runner. It builds App.songs from the readable audio files in a folder,
 * can point all three art sources at one search URL, runs DeSplitService or
 * MissingArtUpdateService through run, and prints the notifications left behind.
 * MissingArtUpdateServiceTest calls run as well.
 */
package shashank066.AlbumArtChanger;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import shashank066.service.DeSplitService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a service on a folder of songs, with Robolectric as Android:
 * mvn -B test -Dtest=Start -Dservice=art|desplit -Dsongs=DIR [-Dsearch=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    Context app = RuntimeEnvironment.getApplication();
    String search = System.getProperty("search");
    if (search != null) {
      // Sets the foreground, background and web settings together, so every stage queries the same
      // server.
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ForegroundArtJob.SETTING, search)
                       .putString(BackgroundArtJob.SETTING, search).putString(WebArtScraper.SETTING, search).commit();
    }
    App.songs = new ArrayList<>();
    File[] files = new File(System.getProperty("songs")).listFiles();
    // listFiles guarantees no order; sorting makes the order of App.songs repeatable.
    Arrays.sort(files);
    for (File file : files) {
      try {
        // Files that jaudiotagger cannot read throw and are skipped; a readable file without tags
        // gets a default tag, so it is still added.
        Tag tag = AudioFileIO.read(file).getTagOrCreateDefault();
        App.songs.add(new Song(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST),
                               tag.getFirst(FieldKey.ALBUM), file.getPath()));
      } catch (Exception notAudio) {
        // not a song
      }
    }
    // Any service value other than desplit, including none, runs the art service.
    run("desplit".equals(System.getProperty("service")) ? DeSplitService.class : MissingArtUpdateService.class);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Prints the title and text of each notification that is still posted.
    for (Notification last : shadowOf(notifications).getAllNotifications()) {
      System.out.println(last.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                         + last.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  /**
   * Starts the service with an Intent, pumps the main looper until the service has stopped itself,
   * plays the browser for each WebView page it opens, and waits for the job queue.
   */
  public static void run(Class<? extends IntentService> service) throws Exception
  {
    ServiceController<? extends IntentService> controller =
        Robolectric.buildService(service, new Intent(RuntimeEnvironment.getApplication(), service)).create()
                   .startCommand(0, 1);
    WebView browsed = null;
    // Robolectric's main looper runs queued work only when idled, so this loop must keep idling
    // until the service stops itself.
    while (!shadowOf(controller.get()).isStoppedBySelf()) {
      shadowOf(Looper.getMainLooper()).idle();
      browsed = browse(controller.get(), browsed);
      Thread.sleep(20);
    }
    // The do-while waits at least 300 ms even if the queue already looks empty, so jobs added at
    // the service's end are still counted.
    do {
      Thread.sleep(300);
    } while (App.jobs.count() > 0);
    // destroy runs only after the job queue has drained.
    controller.destroy();
  }

  private static WebView browse(IntentService service, WebView browsed) throws Exception
  {
    // Only the art service has a webView field; for any other service, browsed stays null.
    if (!(service instanceof MissingArtUpdateService)) {
      return null;
    }
    // The field is read by reflection on every pass, so a newly assigned view is noticed.
    Field field = MissingArtUpdateService.class.getDeclaredField("webView");
    field.setAccessible(true);
    WebView view = (WebView) field.get(service);
    // A view that was already handled is skipped, so each page is answered once; a null view means
    // no page has opened yet.
    if (view != null && view != browsed) {
      ShadowWebView page = shadowOf(view);
      String url = page.getLastLoadedUrl();
      try {
        // Fetches the URL the page last loaded and hands its HTML to the scraper's registered
        // interface, as the page's JavaScript would after onPageFinished.
        String html = new String(ForegroundArtJob.download(url), "UTF-8");
        ((WebArtScraper) page.getJavascriptInterface(WebArtScraper.INTERFACE)).onHtml(html);
      } catch (IOException e) {
        // A failed fetch goes to the view's client as a load error, which for WebArtScraper's
        // client posts a null result.
        page.getWebViewClient().onReceivedError(view, -2, e.getMessage(), url);
      }
    }
    return view;
  }
}
