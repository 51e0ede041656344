/*
 * Turns a failed request into an exception carrying a status code and a localized, user-facing
 * message. createFromVolleyError reads the HTTP status from the error's network response when
 * there is one and picks the message string by the error's type.
 */
package com.brineto.gossip.exception;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brineto.gossip.R;
import com.brineto.gossip.utils.ResUtil;

/**
 * An error whose message can be shown to the user as it is.
 */
public class DescribableException extends Exception {

    /** HTTP status or server code; 0 when there is none. */
    public final int code;

    public DescribableException(int code, String message) {
        super(message);
        this.code = code;
    }

    public static DescribableException createFromVolleyError(VolleyError error) {
        // A null error, or one without a response, gives code 0; a null error also falls through
        // to the unknow_error message.
        int code = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        int res;
        // Order matters: in Volley NoConnectionError is a subclass of NetworkError, so it must be
        // tested first to get its own message.
        if (error instanceof TimeoutError) {
            res = R.string.timeout;
        } else if (error instanceof NoConnectionError) {
            res = R.string.connection_error;
        } else if (error instanceof NetworkError) {
            res = R.string.network_error;
        } else if (error instanceof ServerError || error instanceof AuthFailureError || error instanceof ParseError) {
            res = R.string.server_error;
        } else {
            res = R.string.unknow_error;
        }
        return new DescribableException(code, ResUtil.getString(res));
    }
}
