/*
 * Processes each song in App.songs in order on the IntentService worker thread. For each song it
 * queues a SongMergeJob, then blocks until BackgroundJobManager delivers a SongDoneEvent for that
 * song or 80 seconds pass. Progress appears in a foreground notification with a Stop action, whose
 * broadcast sets the shared stopRequested flag that is checked before each song. After the loop it
 * posts a MergeRequestEvent, releases resources and replaces the progress notification with a
 * finished one. songPending and currentSong are volatile because the event handler and the
 * worker's wait loop share them.
 */
package shashank066.service;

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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import shashank066.AlbumArtChanger.App;
import shashank066.AlbumArtChanger.BackgroundJobManager;
import shashank066.AlbumArtChanger.MergeRequestEvent;
import shashank066.AlbumArtChanger.R;
import shashank066.AlbumArtChanger.SongDoneEvent;
import shashank066.AlbumArtChanger.Song;
import shashank066.AlbumArtChanger.SongMergeJob;

public class DeSplitService extends IntentService
{

  /**
   * Set by DeSplitStopBroadcast but checked only between songs, so a stop waits until the current
   * song finishes or times out; releaseResources resets it.
   */
  public static volatile boolean stopRequested = false;

  private static boolean running = false;

  /**
   * Cleared by onEvent or by the timeout while the worker thread polls it.
   */
  volatile boolean songPending = false;
  volatile Song currentSong;
  /**
   * Milliseconds spent waiting on the current song. It is reset after each song because the
   * timeout check only matches exactly 80000.
   */
  int waitedMillis = 0;

  PowerManager.WakeLock wakeLock;

  public DeSplitService()
  {
    super("DeSplitService");
  }

  public static boolean isRunning()
  {
    return running;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelook");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    running = true;
    wakeLock.acquire();
    BackgroundJobManager.getInstance().register(this);

    ArrayList<Song> songsToMerge = App.songs;
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this);

    showStartNotification(notification);
    startForeground(9800, notification.build());

    // The loop counts from 1 so i can be shown directly as the number processed; it reads song
    // i-1, so with 3 songs the first pass shows "1/3 processed".
    for (int i = 1; i <= songsToMerge.size(); i++) {

      if (stopRequested) {
        releaseResources(true);
        return;
      }

      notification.setContentText(i + "/" + songsToMerge.size() + " processed")
                  .setProgress(songsToMerge.size(), i, false);
      mNotifyManager.notify(9800, notification.build());

      currentSong = songsToMerge.get(i - 1);
      // Set before the job is queued, so a SongDoneEvent that arrives quickly clears it rather
      // than being overwritten afterwards.
      songPending = true;
      App.jobs.addJob(new SongMergeJob(currentSong));
      waitForSongDone();
      waitedMillis = 0;
    }

    // posted once every song has been processed
    BackgroundJobManager.getInstance().post(new MergeRequestEvent());
    // Passing false keeps the foreground notification so showFinishedNotification can update it
    // under the same id.
    releaseResources(false);

    showFinishedNotification(notification, mNotifyManager);
  }

  /**
   * The argument goes to stopForeground, so true, as used on a stop request, removes the progress
   * notification.
   */
  void releaseResources(boolean stopSelf)
  {
    songPending = false;
    BackgroundJobManager.getInstance().unregister(this);
    ImageLoader.getInstance().clearDiskCache();
    ImageLoader.getInstance().clearMemoryCache();
    stopForeground(stopSelf);
    stopRequested = false;
    running = false;
    wakeLock.release();
    stopSelf();
  }

  void showStartNotification(NotificationCompat.Builder notification)
  {
    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.launcher_icon);
    notification.setContentTitle("Merging songs in Album").setContentText("")
                .setSmallIcon(R.drawable.launcher_icon).setLargeIcon(icon);
    notification.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                           PendingIntent.getBroadcast(this, 0,
                                                      new Intent(this, DeSplitStopBroadcast.class),
                                                      PendingIntent.FLAG_CANCEL_CURRENT));
  }

  void showFinishedNotification(NotificationCompat.Builder notification, NotificationManager mNotifyManager)
  {
    notification.setProgress(0, 0, false).setContentTitle("Merge finished").setAutoCancel(true)
                .setContentText("").setContentIntent(
            PendingIntent.getActivity(this, 0, new Intent(),
                                      0)).setStyle(new NotificationCompat.BigTextStyle()
                                                                         .bigText(""));
    // Drops the Stop action so the finished notification shows no button.
    notification.mActions.clear();
    mNotifyManager.notify(9800, notification.build());
  }

  public void onEvent(SongDoneEvent songDoneEvent)
  {
    // A song that timed out may finish later; only the current song's event ends the wait.
    if (songDoneEvent.getSong() == currentSong) {
      songPending = false;
    }
  }

  void waitForSongDone()
  {
    while (songPending) {
      // Equality works because waitedMillis starts at 0 and rises in steps of 50, so 1600 sleeps
      // reach exactly 80000.
      if (waitedMillis == 80000) {
        songPending = false;
        break;
      }
      SystemClock.sleep(50);
      waitedMillis += 50;
    }
  }
}
