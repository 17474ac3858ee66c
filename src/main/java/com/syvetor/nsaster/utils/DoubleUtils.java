package com.syvetor.nsaster.utils;

public class DoubleUtils {

    /**
     * Floating-point division; int arguments widen to double.
     */
    public static double div(double v1, double v2) {
        return v1 / v2;
    }
}
