/* Stand-in of the Renren Connect SDK's error for a failed service reply. */
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException
{
    public RenrenError(String message)
    {
        super(message);
    }
}
