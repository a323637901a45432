/*
 * Declares an empty final class with no members or behaviour.
 */
package com.seldezo.ui;

public final class Placeholder {}
