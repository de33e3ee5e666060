package shashank066.AlbumArtChanger;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus, shared by the services, the jobs and App.
 */
public class BackgroundJobManager extends EventBus
{
  /**
   * One bus for the whole process: posts and registrations must all go through it.
   */
  private static final BackgroundJobManager instance = new BackgroundJobManager();

  public static BackgroundJobManager getInstance()
  {
    return instance;
  }
}
