/*
 * A shared account built with an empty name, two nulls and DelegatingSettings.
 */
package app.account

import app.util2.DelegatingSettings

object EmptyAccount : Account2("", null, null, DelegatingSettings)
