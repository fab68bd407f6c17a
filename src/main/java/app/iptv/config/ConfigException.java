/*
 * Checked IOException subtype that keeps its error key in its own public message field.
 */
package app.iptv.config;

import java.io.IOException;

public class ConfigException extends IOException {

    public String message;

    public ConfigException(String message) {
        this.message = message;
    }
}
