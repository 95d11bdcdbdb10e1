/*
 * Holds one data-binding field identifier, _all, set to zero.
 */
package com.misalia.y2mate;

public class BR {
    public static final int _all = 0;
}
