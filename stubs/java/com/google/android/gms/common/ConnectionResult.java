// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
// handed to GoogleApiClient.OnConnectionFailedListener. The stand-in client always connects, so
// this only carries an error code.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
