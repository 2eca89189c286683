// Stand-in for Crashlytics' com.crashlytics.android.answers.ContentViewEvent: an analytics event
// for a screen shown (name and id), written to the log by the Answers stand-in.
package com.crashlytics.android.answers;

public class ContentViewEvent {

    private String contentName;
    private String contentId;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public String toString() {
        return "contentName=" + contentName + ", contentId=" + contentId;
    }
}
