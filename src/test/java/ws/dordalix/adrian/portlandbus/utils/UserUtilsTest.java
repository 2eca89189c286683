package ws.dordalix.adrian.portlandbus.utils;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

  /** A user name with a space or of at most 8 characters is shown; a longer one gives way to "name". */
  @Test public void longUserNamesWithoutSpacesGiveWayToTheName() {
    assertEquals("ann lee", nameOf("ann lee", "Ann"));
    assertEquals("abcdefgh", nameOf("abcdefgh", "Ann"));
    assertEquals("Ann", nameOf("abcdefghi", "Ann"));
    assertEquals("a long user name", nameOf("a long user name", "Ann"));
    assertEquals("Ann", nameOf("", "Ann"));
  }

  /** With neither a usable user name nor a "name" the name is empty; with no user it is "unknown". */
  @Test public void missingNamesAndUsersFallBack() {
    assertEquals("", nameOf("abcdefghi", null));
    assertEquals("unknown", UserUtils.getUserName(new ParseObject("CCMessage")));
  }

  private static String nameOf(String userName, String name) {
    ParseUser user = new ParseUser();
    user.setUsername(userName);
    if (name != null) {
      user.put("name", name);
    }
    ParseObject message = new ParseObject("CCMessage");
    message.put("user", user);
    return UserUtils.getUserName(message);
  }
}
