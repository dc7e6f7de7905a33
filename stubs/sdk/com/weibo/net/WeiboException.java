/* Stand-in of the Sina Weibo SDK's checked exception. */
package com.weibo.net;

public class WeiboException extends Exception
{
    public WeiboException(String message)
    {
        super(message);
    }
}
