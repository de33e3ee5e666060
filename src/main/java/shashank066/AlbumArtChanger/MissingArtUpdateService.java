package shashank066.AlbumArtChanger;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * MissingArtUpdateService runs the search for album art for every missing album art in user's list
 * of songs.
 * <p>
 * It registers itself with the BackgroundJobManager while running and unregisters once it has
 * finished.
 */
public class MissingArtUpdateService extends IntentService
{
  /**
   * Static, so the flag reflects whether any instance is processing, not just this one.
   */
  private static boolean running;

  private static final int STAGE_FOREGROUND_JOB = 0;
  private static final int STAGE_BACKGROUND_JOB = 1;
  private static final int STAGE_WEB_SCRAPE = 2;

  private WebView webView;

  // the attemptCount records the attempt count for searching images

  // It starts with a job added to the job queue,
  // then it adds a job in the background,
  // then it looks into the web
  volatile int attemptCount = STAGE_FOREGROUND_JOB;
  volatile boolean waitingForResult = false;
  volatile boolean artFound = false;

  // search query, also used by the WebView based search
  String currentQuery;

  int currentIndex;
  Song currentSong;

  PowerManager.WakeLock wakeLock;

  public MissingArtUpdateService()
  {
    super("MissingArtUpdateService");
  }

  public static boolean isRunning()
  {
    return running;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {

    running = true;

    // Registration must come before the first SearchRequestEvent is posted, or onEventMainThread
    // and onEventAsync would never be called for it.
    BackgroundJobManager.getInstance().register(this);
    this.wakeLock.acquire();
    ArrayList<Song> songsToProcess = App.songs;
    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.launcher_icon);
    int totalMissingArt = 0, artDownloaded = 0;
    for (int i = 0; i < songsToProcess.size(); i++) {
      Song song = songsToProcess.get(i);
      mBuilder.setContentTitle("Updating Album Art")
              .setContentText(i + "/" + songsToProcess.size() + " processed")
              .setProgress(songsToProcess.size(), i, false).setOngoing(false)
              .setSmallIcon(R.drawable.launcher_icon).setLargeIcon(icon);
      mNotifyManager.notify(8600, mBuilder.build());

      try {

        // Excluded titles are skipped before counting, so totalMissingArt counts only songs
        // actually searched.
        if (ArtExclusions.isExcluded("" + song.getTitle())) {
          continue;
        }
        totalMissingArt++;

        // index is used by ArtworkUpdateJob.
        // query is used here and in WebView based query.
        currentQuery = SearchQueryBuilder.normalize(SearchQueryBuilder.buildQuery(song.getArtist(),
                                                                                  song.getAlbum()));
        currentSong = song;
        currentIndex = i;
        artFound = false;

        // Set before posting so the wait loop cannot see a stale false and return before the
        // search has started.
        waitingForResult = true;
        BackgroundJobManager.getInstance().post(new SearchRequestEvent());

        // Blocks this worker thread until onEventAsync clears waitingForResult; if no result event
        // ever arrives for a stage, this loop never ends.
        waitForResult();

        // the onEvent calls the tryNextSource method which tries for 0, 1 and 2 internally
        // it finishes at 2, if none of the service returns a result.

        if (artFound) {
          ArtworkLoader.load("byte://" + song.getPath());
          artDownloaded++;
        }
      } catch (Exception e) {
        ErrorLogger
                .log(e, "Exception suppressed using try/catch in missing art update service");
      }

    }
    String resultString =
            "Found art for " + artDownloaded + " out of " + totalMissingArt + " missing artworks.";

    mBuilder.setProgress(0, 0, false).setContentTitle("Album art update finished").setOngoing(false)
            .setAutoCancel(true).setContentText(resultString)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
            .setSmallIcon(R.drawable.launcher_icon)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(resultString)).setLargeIcon(icon);
    // Removes the progress bar
    mNotifyManager.notify(8600, mBuilder.build());

    // Unregistering, clearing the flag and releasing the wake lock run only after the loop; an
    // exception outside the per-song try would skip them.
    BackgroundJobManager.getInstance().unregister(this);
    running = false;
    this.wakeLock.release();
  }

  // event for sending search request to the current source.
  public void onEventMainThread(SearchRequestEvent event)
  {
    tryNextSource();
  }

  // event for receiving the search result for an individual job
  // this is on background thread, so no problem on CPU intensive tasks.
  public void onEventAsync(SearchResultEvent event)
  {
    String artPath = ArtUrlResolver.pickBest(ArtUrlResolver.resolve(event.getResult()));

    // A null best path moves to the next stage: 0 foreground job, 1 background job, 2 web scrape.
    // After stage 2 fails, the song ends without art and the stage resets to 0.
    if (artPath == null) {
      // if currentQuery based search fails, this block is executed.
      if (attemptCount == STAGE_WEB_SCRAPE) {
        // terminate, the next song starts again with the first source
        attemptCount = STAGE_FOREGROUND_JOB;
        waitingForResult = false;
        return;
      } else {
        // try next source

        attemptCount++;
        // Posting a new request rather than calling tryNextSource directly sends the next attempt
        // through the main-thread handler, where the WebView must be created.
        BackgroundJobManager.getInstance().post(new SearchRequestEvent());
        return;
      }
    }

    // The index and song are read from fields set by onHandleIntent, so they are valid only while
    // that song is still being waited on.
    App.jobs.addJobInBackground(new ArtworkUpdateJob(currentSong, currentIndex, artPath));
    artFound = true;
    attemptCount = STAGE_FOREGROUND_JOB;
    waitingForResult = false;
  }

  // starts the search on the source selected by attemptCount.
  void tryNextSource()
  {
    switch (attemptCount) {
      case STAGE_FOREGROUND_JOB:
        App.jobs.addJob(new ForegroundArtJob(currentQuery));
        break;
      case STAGE_BACKGROUND_JOB:
        App.jobs.addJobInBackground(new BackgroundArtJob(currentQuery));
        break;
      case STAGE_WEB_SCRAPE:
        // A new WebView is created for each scrape on the main thread, because WebView requires a
        // thread with a Looper; the previous one is destroyed.
        if (webView != null) {
          webView.destroy();
        }
        webView = new WebView(this);
        new WebArtScraper(this, currentQuery).scrape(webView);
        break;
    }
  }

  void waitForResult()
  {
    while (waitingForResult) {
      SystemClock.sleep(100);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
    this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelook");
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (webView != null) {
      webView.destroy();
    }
  }

}
