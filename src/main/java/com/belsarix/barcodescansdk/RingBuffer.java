/*
 * Fixed ring of five reusable frames shared by a producer and a consumer. The producer takes the
 * slot at writeIndex when it is not filled and publishes it; the consumer takes the slot at
 * readIndex when it is filled and releases it. Each frame's filled flag, not the indices, tells a
 * full ring from an empty one. initSlots must run before any peek, because reset leaves every slot
 * null.
 */
package com.belsarix.barcodescansdk;

class RingBuffer {

	// FILLED/EMPTY AUTO RING-BUFFER
	//----------------------------------------------------------------------

	protected int capacity = 5;
	protected int writeIndex = 0;
	protected int readIndex = 0;
	protected Frame[] slots = new Frame[capacity];

	protected Object lock = new Object(); // for synchronized
	protected void pause() {
		synchronized (lock) {
			try {
				// Nothing in this class notifies the lock, so this acts as a pause of up to 3 ms.
				lock.wait(3);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Slots are allocated once here and reused afterwards.
	 */
	protected void initSlots(int frameSize) {
		reset();
		int i = 0;
		while (i<capacity) {
			slots[i] = new Frame(frameSize);
			i++;
		}
	}

	protected void reset() {
		readIndex = 0;
		writeIndex = 0;
		int i = 0;
		while (i<capacity) {
			slots[i] = null;
			i++;
		}
	}

	/**
	 * Null means the reader has caught up with the writer, because the next slot is not filled
	 * yet.
	 */
	protected Frame peekFilled() {
		Frame frame = slots[readIndex];
		return (!frame.filled) ? null : frame;
	}

	/**
	 * Null means the writer has caught up with the reader, because the next slot is still filled.
	 */
	protected Frame peekEmpty() {
		Frame frame = slots[writeIndex];
		return (frame.filled) ? null : frame;
	}

	protected void releaseSlot() {
		Frame frame = slots[readIndex];
		frame.filled = false;
		readIndex++;
		if (readIndex >= capacity)
			readIndex = 0;
	}

	protected void publishSlot() {
		Frame frame = slots[writeIndex];
		frame.filled = true;
		writeIndex++;
		if (writeIndex >= capacity)
			writeIndex = 0;
	}

}
