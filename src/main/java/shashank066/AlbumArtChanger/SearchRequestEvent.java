/*
 * Has no fields, so its type alone is what it tells subscribers.
 */
package shashank066.AlbumArtChanger;

public class SearchRequestEvent
{
}
