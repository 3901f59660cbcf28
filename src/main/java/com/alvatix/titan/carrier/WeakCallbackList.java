/*
 * Keeps listeners through weak references, so registering does not keep them alive, and walks them
 * with a cursor that skips and removes entries already collected. The list has no locking of its
 * own; LicenseManager synchronizes around add and iteration.
 */
package com.alvatix.titan.carrier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakCallbackList<T> {
    private final ArrayList<WeakReference<T>> items = new ArrayList<>();

    public void add(T item) {
        items.add(new WeakReference<>(item));
    }

    public Cursor<T> iterator() {
        return new WeakIterator();
    }

    public interface Cursor<T> {
        T next();
    }

    private class WeakIterator implements Cursor<T> {
        private Iterator<WeakReference<T>> iterator = items.iterator();

        public T next() {
            while (iterator.hasNext()) {
                WeakReference<T> reference = iterator.next();
                T next = reference.get();
                // Pruning cleared entries here makes the list shrink as listeners are collected.
                if (next == null) {
                    iterator.remove();
                } else {
                    return next;
                }
            }
            return null;
        }
    }
}
