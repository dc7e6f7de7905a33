package com.cynonex.common.EvException;

/**
 * An exception report handed to ExceptionManager; mExceptionName selects its configured item.
 */
public abstract class EvExceptionAbstract {

    public String mExceptionName;
}
