/*
 * Stand-in for the Umeng feedback SDK (not served by any registry): no feedback service exists
 * here, so these calls do nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService
{
    public static void enableNewReplyNotification(Context context, NotificationType type)
    {
    }

    public static void openUmengFeedbackSDK(Context context)
    {
    }
}
