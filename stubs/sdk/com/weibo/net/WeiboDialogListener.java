/* Stand-in of the Sina Weibo SDK's authorization listener. */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener
{
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
