/*
 * Cycles three preallocated frames between a producer and a consumer. The writer takes nextEmpty,
 * fills it and calls commitWrite. The reader takes nextFilled, uses it and calls releaseRead. Each
 * slot's filled flag carries the handoff, and null from either getter means the ring is full or
 * empty.
 */
package com.belsarix.barcodescansdk;

/**
 * Ring buffer of reusable frames shared between a writer and a reader.
 */
class FrameRingBuffer
{
    protected int size = 3;
    protected int readIndex = 0;
    protected int writeIndex = 0;
    protected Frame[] slots = new Frame[size];
    protected Object lock = new Object();

    protected FrameRingBuffer()
    {
    }

    protected void pause()
    {
        synchronized(lock)
        {
            try
            {
                // Waits up to 7 ms unless notified on lock; an interrupt just ends the wait early.
                lock.wait(7);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    protected void init(int capacity)
    {
        clear();
        // init has to run before nextFilled or nextEmpty, because clear leaves every slot null.
        for (int i = 0; i < size; i++)
            slots[i] = new Frame(capacity);
    }

    protected void clear()
    {
        readIndex = 0;
        writeIndex = 0;
        for (int i = 0; i < size; i++)
            slots[i] = null;
    }

    protected Frame nextFilled()
    {
        Frame frame = slots[readIndex];
        if (!frame.filled)
            return null;
        return frame;
    }

    protected Frame nextEmpty()
    {
        Frame frame = slots[writeIndex];
        if (frame.filled)
            return null;
        return frame;
    }

    protected void releaseRead()
    {
        // Clearing filled hands the slot back to the writer. The index wraps, for example from 2
        // to 0 with size 3.
        slots[readIndex].filled = false;
        readIndex++;
        if (readIndex >= size)
            readIndex = 0;
    }

    protected void commitWrite()
    {
        slots[writeIndex].filled = true;
        writeIndex++;
        if (writeIndex >= size)
            writeIndex = 0;
    }
}
