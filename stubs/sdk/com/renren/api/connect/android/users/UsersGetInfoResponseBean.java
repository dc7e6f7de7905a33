/* Stand-in of the Renren Connect SDK's user query reply. */
package com.renren.api.connect.android.users;

import java.util.List;

public class UsersGetInfoResponseBean
{
    private final List<UserInfo> users;

    public UsersGetInfoResponseBean(List<UserInfo> users)
    {
        this.users = users;
    }

    public List<UserInfo> getUsersInfo()
    {
        return users;
    }
}
