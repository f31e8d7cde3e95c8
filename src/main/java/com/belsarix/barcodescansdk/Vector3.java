package com.belsarix.barcodescansdk;

/**
 * Three-component float vector.
 */
class Vector3
{
    protected float posX = 0f;
    protected float posY = 0f;
    protected float posZ = 0f;

    /**
     * Copies all three components. other must not be null.
     */
    protected void copyFrom(Vector3 other)
    {
        posX = other.posX;
        posY = other.posY;
        posZ = other.posZ;
    }
}
