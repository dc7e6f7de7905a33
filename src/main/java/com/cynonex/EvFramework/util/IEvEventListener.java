/*
 * Callback contract taking an event id and argument array, returning a boolean.
 */
package com.cynonex.EvFramework.util;

import java.util.EventListener;

public interface IEvEventListener extends EventListener
{
	public boolean onEvent(int iEventId, Object[] args);
}
