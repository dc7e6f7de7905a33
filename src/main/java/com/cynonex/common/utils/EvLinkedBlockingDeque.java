/*
 * Only forwards the three LinkedBlockingDeque constructors. A capacity bounds insertions, and
 * without one the bound is Integer.MAX_VALUE.
 */
package com.cynonex.common.utils;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking deque of E; V is unused.
 */
public class EvLinkedBlockingDeque<E, V> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = 1L;

    public EvLinkedBlockingDeque() {
        super();
    }

    public EvLinkedBlockingDeque(Collection<? extends E> c) {
        super(c);
    }

    public EvLinkedBlockingDeque(int capacity) {
        super(capacity);
    }
}
