// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.TwitterException: why a request
// failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
