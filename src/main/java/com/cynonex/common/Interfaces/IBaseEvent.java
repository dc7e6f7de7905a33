package com.cynonex.common.Interfaces;

/**
 * A plain two-argument event callback (network type changes, address changes).
 */
public interface IBaseEvent {

    void onEvent(Object arg1, Object arg2);
}
