// Stand-in for the Twitter SDK's com.twitter.sdk.android.tweetui.TimelineResult: one page of a
// timeline, newest first.
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {

    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
