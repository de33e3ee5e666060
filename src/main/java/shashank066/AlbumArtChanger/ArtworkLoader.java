package shashank066.AlbumArtChanger;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.jaudiotagger.audio.AudioFileIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ArtworkLoader
{
  // drops the uri's stale copy from the caches and loads it again
  public static void load(String uri)
  {
    ImageLoader loader = ImageLoader.getInstance();
    // Both caches must drop the entry, or loadImage would serve the stale copy instead of fetching
    // again.
    MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
    DiskCacheUtils.removeFromCache(uri, loader.getDiskCache());
    loader.loadImage(uri, null);
  }

  /**
   * Serves byte://PATH: the art embedded in the audio file at PATH.
   */
  public static class Downloader extends BaseImageDownloader
  {
    public Downloader(Context context)
    {
      super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException
    {
      // Every other scheme goes to the base downloader unchanged.
      if (!uri.startsWith("byte://")) {
        return super.getStreamFromOtherSource(uri, extra);
      }
      try {
        // Any failure, including a file with no tag or no artwork, is rethrown as IOException, the
        // type the loader expects from a failed download.
        File file = new File(uri.substring("byte://".length()));
        return new ByteArrayInputStream(AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData());
      } catch (Exception e) {
        throw new IOException("No art in " + uri, e);
      }
    }
  }
}
