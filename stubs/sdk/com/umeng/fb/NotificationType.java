/*
 * Stand-in for the Umeng feedback SDK (not served by any registry): the notification kinds the app
 * names.
 */
package com.umeng.fb;

public enum NotificationType
{
    NotificationBar
}
