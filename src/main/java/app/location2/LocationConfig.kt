/*
 * Configuration for LocationProvider.start carrying only a high-accuracy flag.
 */
package app.location2

class LocationConfig(val highAccuracy: Boolean)
