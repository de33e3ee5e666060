/*
 * Loads a search page in a WebView. Once the page finishes, injected JavaScript passes the page's
 * HTML to onHtml through the interface named ArtPage, and onHtml posts it as a SearchResultEvent.
 * A load error posts null instead. Each scraper answers at most once.
 */
package shashank066.AlbumArtChanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The third art source: a web page, whose HTML the page hands back through a JavaScript interface.
 */
public class WebArtScraper
{
  static final String SETTING = "web_search_url";
  static final String INTERFACE = "ArtPage";

  private final Context context;
  private final String query;
  private boolean answered;

  public WebArtScraper(Context context, String query)
  {
    this.context = context;
    this.query = query;
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  public void scrape(WebView webView)
  {
    webView.getSettings().setJavaScriptEnabled(true);
    // JavaScript must be on, or the javascript: URL run in onPageFinished cannot reach the
    // interface.
    webView.addJavascriptInterface(this, INTERFACE);
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        view.loadUrl("javascript:" + INTERFACE + ".onHtml(document.documentElement.outerHTML);");
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String url)
      {
        onHtml(null);
      }
    });
    // The encoded query is appended to the configured base URL, which falls back to Bing's image
    // search.
    webView.loadUrl(PreferenceManager.getDefaultSharedPreferences(context)
                                     .getString(SETTING, "https://www.bing.com/images/search?q=")
                    + Uri.encode(query));
  }

  // A page may finish after an error too; the service takes one answer a stage.
  @JavascriptInterface
  public void onHtml(String html)
  {
    if (!answered) {
      answered = true;
      BackgroundJobManager.getInstance().post(new SearchResultEvent(html));
    }
  }
}
