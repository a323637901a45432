/*
 * Exposes a value with its label, description and named attribute lookups.
 */
package app.auth;

public interface ConfigReader {
    String getValue();

    String getLabel();

    String getDescription();

    String get(String attr);
}
