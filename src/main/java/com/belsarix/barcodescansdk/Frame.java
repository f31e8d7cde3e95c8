package com.belsarix.barcodescansdk;

/**
 * One reusable slot of a frame ring buffer: a copy of a camera frame's luma bytes and the scan
 * settings that came with it. filled is set by the writer and cleared by the reader.
 */
class Frame
{
    protected byte[] data;
    protected int length = 0;
    protected volatile boolean filled = false;
    protected float focus = 0f;
    protected boolean skipFirstPass = false;
    protected int altHorizontalPhase = 0;
    protected int horizontalPhase = 0;
    protected int altVerticalPhase = 0;
    protected int verticalPhase = 0;
    protected boolean highContrast = false;

    protected Frame(int capacity)
    {
        data = new byte[capacity];
    }
}
