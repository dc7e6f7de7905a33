/* Stand-in of the Renren Connect SDK's checked exception. */
package com.renren.api.connect.android.exception;

public class RenrenException extends Exception
{
    public RenrenException(String message)
    {
        super(message);
    }
}
