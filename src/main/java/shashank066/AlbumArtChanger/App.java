package shashank066.AlbumArtChanger;

import android.app.Application;
import android.media.MediaScannerConnection;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

import java.util.ArrayList;

public class App extends Application
{
  /**
   * The songs the services work on; whoever starts a service fills it.
   */
  public static ArrayList<Song> songs = new ArrayList<>();
  /**
   * Null until onCreate runs.
   */
  public static JobManager jobs;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // the art jobs read their source's setting through this context
    jobs = new JobManager(this, new Configuration.Builder(this).injector(job -> {
      if (job instanceof ForegroundArtJob) {
        ((ForegroundArtJob) job).context = this;
      }
    }).build());
    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                                       .imageDownloader(new ArtworkLoader.Downloader(this)).build());
    // Registering puts onEvent on the shared bus, so MergeRequestEvent reaches it.
    BackgroundJobManager.getInstance().register(this);
  }

  // Rescans the merged songs, so the system's library groups them under their album artist.
  public void onEvent(MergeRequestEvent event)
  {
    // Takes the paths from App.songs as they are when the event arrives. Null MIME types and a
    // null callback leave the type to the scanner and wait for nothing.
    String[] paths = new String[songs.size()];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = songs.get(i).getPath();
    }
    MediaScannerConnection.scanFile(this, paths, null, null);
  }
}
