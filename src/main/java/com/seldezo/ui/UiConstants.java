/*
 * An empty final class with no members.
 */
package com.seldezo.ui;

public final class UiConstants
{
}
