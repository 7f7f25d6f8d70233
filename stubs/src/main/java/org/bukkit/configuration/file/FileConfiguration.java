// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.configuration.file;

import java.util.List;

/**
 * The stand-in server's YAML configuration implements these.
 */
public abstract class FileConfiguration {
    public abstract FileConfigurationOptions options();

    public abstract void set(String path, Object value);

    public abstract List<String> getStringList(String path);

    public abstract String getString(String path, String def);

    public abstract boolean getBoolean(String path, boolean def);

    public abstract long getLong(String path, long def);

    public abstract int getInt(String path, int def);

    public abstract List<?> getList(String path);
}
