/* Stand-in of the Renren Connect SDK's status request. */
package com.renren.api.connect.android.status;

public class StatusSetRequestParam
{
    private final String status;

    public StatusSetRequestParam(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}
