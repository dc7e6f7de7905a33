/*
 * Stand-in of the Renren Connect SDK's authorization dialog: the user grants at once, and the
 * listener gets a new access token of the stand-in service (see Renren).
 */
package com.renren.api.connect.android;

import android.app.Activity;
import android.os.Bundle;

import com.renren.api.connect.android.view.RenrenAuthListener;

import java.util.concurrent.atomic.AtomicLong;

public class AuthorizationHelper
{
    private static final AtomicLong NEXT_UID = new AtomicLong(200000);

    public static void check(Renren renren, Activity activity, String[] permissions, RenrenAuthListener listener)
    {
        long uid = NEXT_UID.incrementAndGet();
        String token = "rr-" + renren.apiKey + "-" + uid;
        Renren.TOKENS.put(token, uid);
        renren.authorized(token);
        Bundle values = new Bundle();
        values.putString("access_token", token);
        listener.onComplete(values);
    }
}
