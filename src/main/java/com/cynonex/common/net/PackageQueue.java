/*
 * A blocking deque typed by E and V that only passes its constructors through to
 * EvLinkedBlockingDeque.
 */
package com.cynonex.common.net;

import com.cynonex.common.utils.EvLinkedBlockingDeque;

import java.util.Collection;

public class PackageQueue<E, V> extends EvLinkedBlockingDeque<E, V> {

	public PackageQueue() {
		super();
	}

	public PackageQueue(Collection<? extends E> c) {
		super(c);
	}

	public PackageQueue(int capacity) {
		super(capacity);
	}

}
