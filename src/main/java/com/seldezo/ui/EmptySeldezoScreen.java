/*
 * BaseComponent subclass that adds nothing beyond calling the superclass constructor.
 */
package com.seldezo.ui;

final class EmptySeldezoScreen extends BaseComponent {
    EmptySeldezoScreen() {
        super();
    }
}
