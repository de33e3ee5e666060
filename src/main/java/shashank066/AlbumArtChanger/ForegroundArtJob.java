/*
 * Runs one art search on the job queue. It reads the source's base URL from the default
 * preferences, appends the encoded query, downloads the answer and posts it as a
 * SearchResultEvent. BackgroundArtJob reuses this class with its own setting, default and
 * priority; ArtworkUpdateJob reuses download.
 */
package shashank066.AlbumArtChanger;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Searches the first art source, whose URL is a setting, and posts its answer; null on failure.
 */
public class ForegroundArtJob extends Job
{
  static final String SETTING = "foreground_search_url";

  // set by App's job injector
  transient Context context;
  private final String query;
  private final String setting;
  private final String defaultUrl;

  public ForegroundArtJob(String query)
  {
    // Priority 2 is above BackgroundArtJob's 1, so when both are waiting the queue runs this
    // source first.
    this(query, 2, SETTING, "https://itunes.apple.com/search?entity=album&term=");
  }

  ForegroundArtJob(String query, int priority, String setting, String defaultUrl)
  {
    super(new Params(priority));
    this.query = query;
    this.setting = setting;
    this.defaultUrl = defaultUrl;
  }

  @Override
  public void onAdded()
  {
  }

  @Override
  public void onRun()
  {
    String result = null;
    try {
      // The stored setting replaces the default base URL, and the encoded query is appended
      // directly, so the base must end where the query belongs.
      String url = PreferenceManager.getDefaultSharedPreferences(context).getString(setting, defaultUrl);
      // The body is decoded as UTF-8 whatever charset the server declares.
      result = new String(download(url + Uri.encode(query)), "UTF-8");
    } catch (Exception e) {
      ErrorLogger.log(e, "Art search failed for " + query);
    }
    // the service waits for an answer from every source, a failure included
    BackgroundJobManager.getInstance().post(new SearchResultEvent(result));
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

  static byte[] download(String url) throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = new URL(url).openStream()) {
      byte[] buffer = new byte[8192];
      // read returns -1 at end of stream, which ends the loop; chunks of up to 8 KB are appended
      // in order.
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
    }
    return body.toByteArray();
  }
}
