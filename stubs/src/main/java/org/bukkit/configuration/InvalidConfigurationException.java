// Stand-in for the Paper server API (no registry serves it): configuration on SnakeYAML, only what VGraves calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
