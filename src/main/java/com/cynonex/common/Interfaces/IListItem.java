/*
 * A list row's flags: whether it reacts to clicks and whether it shows an arrow.
 */
package com.cynonex.common.Interfaces;

public interface IListItem
{
    boolean isClickable();

    void setClickable(boolean clickable);

    boolean hasArrow();

    void setArrow(boolean arrow);
}
