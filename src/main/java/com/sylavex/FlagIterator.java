/*
 * Walks the flags that are set in a FlagSet, in the order listSetFlags returns them. The list is
 * taken once at construction, so later changes to the set do not show, and remove is refused.
 */
package com.sylavex;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class FlagIterator<T> implements Iterator<T> {
	private FlagSet owner;
	private int index;
	private List<Flag> items;

	FlagIterator(FlagSet owner) {
		this.owner = owner;

		this.index = 0;

		this.items = owner.listSetFlags();
	}

	@Override
	public final boolean hasNext() {
		return this.index < items.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final T next() {
		if (this.index < items.size()) {
			// The unchecked cast is sound only when T is Flag, as in FlagSet.iterator.
			return (T) this.items.get(this.index++);
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
