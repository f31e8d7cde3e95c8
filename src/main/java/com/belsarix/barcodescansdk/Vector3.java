/*
 * Holds three float components; set copies another vector's values into this one.
 */
package com.belsarix.barcodescansdk;

/**
 * Three-component float vector.
 */
class Vector3
{
    protected float x = 0f;
    protected float y = 0f;
    protected float z = 0f;

    protected void set(Vector3 other)
    {
        x = other.x;
        y = other.y;
        z = other.z;
    }
}
