/*
 * Stand-in for the outside particle library's speed-range initializer (obfuscated com.d.a.a.b_2,
 * not served by any registry): each particle gets a speed, in pixels per millisecond, between the
 * two bounds.
 */
package com.d.a.a;

import java.util.Random;

public final class b_2 {
    private final float minSpeed;
    private final float maxSpeed;

    public b_2(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    public float a(Random random) {
        return minSpeed + random.nextFloat() * (maxSpeed - minSpeed);
    }
}
