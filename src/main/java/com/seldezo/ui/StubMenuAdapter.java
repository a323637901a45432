/*
 * Declares an empty package-private subclass of ActivityComponent that adds no behavior of its
 * own.
 */
package com.seldezo.ui;

final class StubMenuAdapter extends ActivityComponent {
}
