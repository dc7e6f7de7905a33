package com.cynonex.common.EvException;

import java.util.Vector;

/**
 * One configured exception: the names of the handlers that run for it and whether the caller
 * is to throw it on. An unknown exception (a new item) runs no named handler and is thrown on.
 */
public class ExceptionItem {

    public Vector<String> mHandlersName = new Vector<String>();

    public boolean mbThrowException = true;

    public ExceptionItem() {
    }
}
