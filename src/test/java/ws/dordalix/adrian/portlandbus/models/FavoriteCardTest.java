package ws.dordalix.adrian.portlandbus.models;

import com.tumblr.remember.Remember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Prefs;

import static org.junit.Assert.assertEquals;

/** Which cards of the server's /cards the home screen may show. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteCardTest {

  @Test public void aCardShowsOnlyWithinItsDatesForThisVersionAndUntilDismissed() {
    // A fresh cached answer of /cards, read at once as BaseRequest does within the hour.
    Remember.putString("CardsRequest", card(1, 1, null, null) + card(2, 1, "2999-01-01 00:00", null)
        + card(3, 1, null, "2000-01-01 00:00") + card(4, 3000, null, null) + card(5, 1, null, null)
        // No id, a minVersion that is no number and a title that is a list: only these are lost.
        + "---\nminVersion: \"1\"\n" + "---\nid: \"7\"\nminVersion: \"new\"\n"
        + "---\nid: \"8\"\nminVersion: \"1\"\ntitle:\n  - Card\n"
        + card(6, 2947, "2000-01-01 00:00", "2999-01-01 00:00")
        // A list that is never closed: the reader stops there.
        + "---\nid: \"9\"\nminVersion: \"1\"\ntitle: [Card\n" + card(10, 1, null, null));
    Remember.putLong("CardsRequestTime", System.currentTimeMillis());
    Prefs.setCardRead(5);

    final List<Integer> ids = new ArrayList<>();
    FavoriteCard.get(new Callback<List<FavoriteCard>>() {
      @Override public void onResponse(List<FavoriteCard> cards) {
        for (FavoriteCard card : cards) ids.add(card.getId());
      }

      @Override public void onFailure(Exception e) {
        throw new AssertionError(e);
      }
    });
    assertEquals(List.of(1, 6), ids);
  }

  private static String card(int id, int minVersion, String start, String end) {
    return "---\nid: \"" + id + "\"\nminVersion: \"" + minVersion + "\"\ntitle: \"Card\"\n"
        + (start != null ? "startDate: \"" + start + "\"\n" : "")
        + (end != null ? "expirationDate: \"" + end + "\"\n" : "");
  }
}
