/*
 * Extends Vector with index-based rearranging for menus and sort loops, plus public selection and
 * scroll fields. Callers read and write those fields directly; the list's own methods never change
 * them.
 */
package com.app.gfx;

import java.util.Vector;

/**
 * The game's list: a Vector with the selection of a menu drawn from it (index), its scroll
 * window (top, bottom, pageSize) and the few moves the menus and sort loops make.
 */
public class ObjectList extends Vector
{
    public int index;
    public int top;
    public int bottom;
    public int pageSize;

    public void insert(final int at, final Object o) {
        insertElementAt(o, at);
    }

    public void swap(final int i, final int j) {
        final Object o = elementAt(i);
        setElementAt(elementAt(j), i);
        setElementAt(o, j);
    }

    /**
     * Takes the element at from out and puts it back at to, e.g. move(0, size() - 1) sends the
     * head to the tail.
     */
    public void move(final int from, final int to) {
        // to is an index in the list after the element has been removed.
        final Object o = elementAt(from);
        removeElementAt(from);
        insertElementAt(o, to);
    }
}
