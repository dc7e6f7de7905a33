/* Stand-in of the Renren Connect SDK's photo upload reply. */
package com.renren.api.connect.android.photos;

public class PhotoUploadResponseBean
{
    private final String src;

    public PhotoUploadResponseBean(String src)
    {
        this.src = src;
    }

    public String getSrc()
    {
        return src;
    }
}
