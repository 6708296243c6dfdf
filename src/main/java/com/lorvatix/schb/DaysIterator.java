/*
 * Walks the set bits of an int bit mask from lowest to highest and turns each bit index into a Day
 * through Day.valueOf.
 */
package com.lorvatix.schb;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for each Day set to 1 in this Day set.
 */
public class DaysIterator implements Iterator<Day>{

    private int unseen;
    private int lastReturned = 0;

    public DaysIterator(int unseen) {
        this.unseen = unseen;
    }

    public boolean hasNext() {
        return unseen != 0;
    }

    public Day next() {
        if (unseen == 0)
            throw new NoSuchElementException();
        // x & -x isolates the lowest set bit: for unseen 10 (binary 1010) it yields 2, unseen
        // becomes 8, and index 1 is returned.
        lastReturned = unseen & -unseen;
        unseen -= lastReturned;
        return Day.valueOf(Integer.numberOfTrailingZeros(lastReturned));
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }
}
