/*
 * Matches every exception, whatever handler names its item lists, and only logs the exception's
 * name through EvLog.
 */
package com.cynonex.common.EvException;

import com.cynonex.EvFramework.util.EvLog;

import java.util.Vector;

/**
 * Runs for every exception: logs it.
 */
public class ExceptionDefaultHandler extends ExceptionHandlerAbstract {

    @Override
    public boolean isCurException(Vector<String> handlerNames) {
        return true;
    }

    @Override
    public void onExecute(EvExceptionAbstract exception) {
        EvLog.e("exception: " + exception.mExceptionName);
    }
}
