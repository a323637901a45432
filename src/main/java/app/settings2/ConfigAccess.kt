/*
 * Joins the app settings and the login server addresses into one interface.
 */
package app.settings2

interface ConfigAccess : AppSettings, AddressConfig {

}
