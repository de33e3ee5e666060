package shashank066.AlbumArtChanger;

import java.util.Locale;

public class SearchQueryBuilder
{
  // joins the known parts: null, empty and "<unknown>" are left out
  public static String buildQuery(String artist, String album)
  {
    StringBuilder query = new StringBuilder();
    for (String part : new String[]{artist, album}) {
      // "<unknown>" is matched in any case. With every part missing, the result is an empty
      // string.
      if (part != null && !part.trim().isEmpty() && !part.equalsIgnoreCase("<unknown>")) {
        query.append(query.length() > 0 ? " " : "").append(part.trim());
      }
    }
    return query.toString();
  }

  // lower case, bracketed parts such as "(Deluxe Edition)" dropped, punctuation to spaces
  public static String normalize(String query)
  {
    // " Alpha  Band's: First Light (Deluxe) [2010 Remaster]" becomes "alpha band s first light".
    return query.toLowerCase(Locale.US).replaceAll("[(\\[{][^)\\]}]*[)\\]}]", " ")
                .replaceAll("\\p{Punct}", " ").replaceAll("\\s+", " ").trim();
  }
}
