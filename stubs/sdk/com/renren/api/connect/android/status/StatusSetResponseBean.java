/* Stand-in of the Renren Connect SDK's status reply. */
package com.renren.api.connect.android.status;

public class StatusSetResponseBean
{
}
