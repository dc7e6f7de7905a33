package com.cynonex.common.EvException;

import java.util.Vector;

/**
 * A handler ExceptionManager loads by its class name in this package; it runs for the
 * exceptions whose items name it.
 */
public abstract class ExceptionHandlerAbstract {

    protected String mHandlerName = null;

    public ExceptionHandlerAbstract() {
    }

    public void setHandlerName(String name) {
        mHandlerName = name;
    }

    public boolean isCurException(Vector<String> handlerNames) {
        return handlerNames != null && mHandlerName != null && handlerNames.contains(mHandlerName);
    }

    public abstract void onExecute(EvExceptionAbstract exception);
}
