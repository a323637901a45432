/*
 * Appends a new Counter built from the given value to the list.
 */
package com.seldezo.ui;

import java.util.ArrayList;

import app.util2.Counter;

public final class MenuBuilder {
    public static void addItem(int value, ArrayList arrayList) {
        arrayList.add(new Counter(value));
    }
}
