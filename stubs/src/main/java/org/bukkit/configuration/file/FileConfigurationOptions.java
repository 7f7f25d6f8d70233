// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    public FileConfigurationOptions copyDefaults(boolean value) {
        return this;
    }
}
