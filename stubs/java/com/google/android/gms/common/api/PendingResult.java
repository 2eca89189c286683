// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the
// stand-in APIs finish their work at once and hand back the result here; setResultCallback
// delivers it to the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    /** Made by the stand-in APIs with the result they already have. */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
