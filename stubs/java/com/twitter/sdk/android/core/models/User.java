// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.models.User: a tweet's author.
package com.twitter.sdk.android.core.models;

public class User {

    /** Display name, e.g. "TriMet". */
    public final String name;

    /** Handle without the "@". */
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
