// Stand-in for the Twitter SDK's com.twitter.sdk.android.tweetui.TwitterListTimeline: the tweets of
// a Twitter list. Twitter is not reachable: next() asks the stand-in server instead,
//   GET {base}/lists/statuses.json?owner_screen_name=O&slug=S&count=N[&max_id=M]
// where base is the system property "portlandbus.twitter.base" (default
// http://127.0.0.1:1337/twitter); the answer is a JSON array of
// {id, text, created_at (epoch ms), user: {name, screen_name}}.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TwitterListTimeline {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String slug;
    private final String ownerScreenName;
    private final Integer maxItemsPerRequest;

    private TwitterListTimeline(String slug, String ownerScreenName, Integer maxItemsPerRequest) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    /**
     * Fetches the newest tweets of the list (older than maxId when it is not null) and calls
     * callback.success with them, or callback.failure when the request, its status or its JSON
     * fails; either on the main thread.
     */
    public void next(Long maxId, final Callback<TimelineResult<Tweet>> callback) {
        Uri.Builder uri = Uri.parse(System.getProperty("portlandbus.twitter.base",
                "http://127.0.0.1:1337/twitter") + "/lists/statuses.json").buildUpon()
                .appendQueryParameter("owner_screen_name", ownerScreenName)
                .appendQueryParameter("slug", slug);
        if (maxItemsPerRequest != null) {
            uri.appendQueryParameter("count", String.valueOf(maxItemsPerRequest));
        }
        if (maxId != null) {
            uri.appendQueryParameter("max_id", String.valueOf(maxId));
        }
        Request request = new Request.Builder().url(uri.build().toString()).build();
        CLIENT.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                fail(callback, new TwitterException("Request failed: " + request.urlString(), e));
            }

            @Override
            public void onResponse(Response response) {
                final List<Tweet> tweets;
                try {
                    // string() reads the whole body and closes it.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(callback, new TwitterException("HTTP " + response.code() + " for "
                                + response.request().urlString()));
                        return;
                    }
                    tweets = parse(body);
                } catch (IOException | JSONException e) {
                    fail(callback, new TwitterException("Reading the timeline failed", e));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(new Result<>(new TimelineResult<>(tweets)));
                    }
                });
            }
        });
    }

    private static void fail(final Callback<TimelineResult<Tweet>> callback, final TwitterException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(e);
            }
        });
    }

    private static List<Tweet> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<Tweet> tweets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            JSONObject user = json.getJSONObject("user");
            tweets.add(new Tweet(json.getLong("id"), json.getString("text"),
                    json.getLong("created_at"),
                    new User(user.getString("name"), user.getString("screen_name"))));
        }
        return tweets;
    }

    public static class Builder {

        private String slug;
        private String ownerScreenName;
        private Integer maxItemsPerRequest;

        /** The list's slug (its name in URLs) and the screen name of the user who owns it. */
        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName, maxItemsPerRequest);
        }
    }
}
