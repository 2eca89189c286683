/*
 * Derives a display name for a Parse user, either the signed-in one or the "user" pointer on a
 * Parse object, and reports whether anyone is signed in. getCurrentUserName passes getCurrentUser
 * straight to getUserNameFromUser, which dereferences it, so callers should check isLoggedIn
 * first.
 */
package ws.dordalix.adrian.portlandbus.utils;

import com.parse.ParseObject;
import com.parse.ParseUser;

import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class UserUtils {

    private static final Logger LOG = Logger.forTag("UserUtils");

    public static String getCurrentUserName() {
        return getUserNameFromUser(ParseUser.getCurrentUser());
    }

    public static String getUserName(ParseObject parseObject) {
        String userNameFromUser;
        ParseUser user = parseObject.getParseUser("user");
        // A missing user pointer is logged with the object id and shown as "unknown" instead of
        // failing.
        if (user == null) {
            LOG.e("Error getting user from an object. It was null for object with id %s",
                    parseObject.getObjectId());
            userNameFromUser = "unknown";
        } else {
            userNameFromUser = getUserNameFromUser(user);
        }
        return userNameFromUser;
    }

    /**
     * A username over 8 characters with no space is swapped for the "name" field: "johnsmith123"
     * falls back, while "Ann Lee" is kept. When both are empty the result is "", never null.
     */
    private static String getUserNameFromUser(ParseUser user) {
        String userName = user.getUsername();
        // a user name without spaces and longer than 8 characters is replaced with the "name" field
        if (Strings.isNullOrEmpty(userName) || userName.indexOf(" ") == -1 && userName.length() > 8) {
            userName = user.getString("name");
        }
        if (Strings.isNullOrEmpty(userName)) {
            userName = "";
        }
        return userName;
    }

    public static boolean isLoggedIn() {
        return ParseUser.getCurrentUser() != null;
    }
}
