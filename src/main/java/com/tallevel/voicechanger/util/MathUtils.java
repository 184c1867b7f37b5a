/*
 * Single float helper for straight-line interpolation between two points.
 */
package com.tallevel.voicechanger.util;

public class MathUtils {
    public static float interpolate(
            float targetX,
            float leftValueX,
            float rightValueX,
            float leftValueY,
            float rightValueY)
    {
        float computedValueY = 0;

        // Linear interpolation between (leftValueX, leftValueY) and (rightValueX, rightValueY)
        float delta = (targetX - leftValueX) / (rightValueX - leftValueX);
        // E.g. target 5 between (0, 10) and (10, 20) gives delta 0.5 and a result of 15; targets
        // outside the range extrapolate.
        computedValueY =  leftValueY + (delta * (rightValueY - leftValueY));

        return computedValueY;
    }
}
