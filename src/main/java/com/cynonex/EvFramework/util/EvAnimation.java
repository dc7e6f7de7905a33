/*
 * Abstract Animation base that adds nothing; its two constructors pass straight to Animation's
 * plain and XML-attribute constructors.
 */
package com.cynonex.EvFramework.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

/**
 * Base of the framework's animations (EvBasicAnimation).
 */
public abstract class EvAnimation extends Animation
{
    public EvAnimation()
    {
        super();
    }

    public EvAnimation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
