// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.Callback: receives the outcome of a
// timeline request on the main thread.
package com.twitter.sdk.android.core;

public interface Callback<T> {

    void success(Result<T> result);

    void failure(TwitterException exception);
}
