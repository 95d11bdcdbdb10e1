/*
 * An empty ViewModel subclass that adds no state or behaviour.
 */
package com.misalia.y2mate;

import androidx.lifecycle.ViewModel;

public class MyViewModel extends ViewModel {
}
