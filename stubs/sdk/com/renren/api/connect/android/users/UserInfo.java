/* Stand-in of the Renren Connect SDK's user record. */
package com.renren.api.connect.android.users;

public class UserInfo
{
    private final long uid;
    private final String name;

    public UserInfo(long uid, String name)
    {
        this.uid = uid;
        this.name = name;
    }

    public long getUid()
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }
}
