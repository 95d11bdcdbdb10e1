/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.misalia.y2mate;

public class DataBindingTriggerClass {
}
