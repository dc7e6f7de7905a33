/* Stand-in of the Renren Connect SDK's user query. */
package com.renren.api.connect.android.users;

public class UsersGetInfoRequestParam
{
    private final String[] uids;

    public UsersGetInfoRequestParam(String[] uids)
    {
        this.uids = uids;
    }

    public String[] getUids()
    {
        return uids;
    }
}
