/*
 * Hands out pooled objects in the order they were added. release appends an object, acquire
 * returns the next one by a cursor, and reset rewinds the cursor so the same objects are handed
 * out again from the first.
 */
package com.lannolor.deathrace;

import unnamed.ObjectVector;

public final class ObjectPool
{
    private final ObjectVector pool;
    private int capacity = 100;
    private int index;

    public ObjectPool(int size)
    {
        this.pool = new ObjectVector(100);
        this.index = -1;
    }

    public final void reset()
    {
        this.index = -1;
    }

    public final int getCapacity()
    {
        return this.capacity;
    }

    public final void release(Object object)
    {
        this.pool.addElement(object);
    }

    public final Object acquire()
    {
        ++this.index;
        // The cursor advances before this check, so after 100 acquires without a reset every
        // further call throws until reset.
        if(this.index >= this.capacity)
        {
            throw new IllegalStateException("Not enough objects in object pool");
        }
        else
        {
            return this.pool.elementAt(this.index);
        }
    }
}
