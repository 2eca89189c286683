// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.models.Tweet: one tweet of a list
// timeline, as read from the stand-in server.
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;

    public final String text;

    /** When the tweet was posted, in epoch milliseconds (the stand-in server's created_at). */
    public final long createdAt;

    /** The author. */
    public final User user;

    public Tweet(long id, String text, long createdAt, User user) {
        this.id = id;
        this.text = text;
        this.createdAt = createdAt;
        this.user = user;
    }
}
