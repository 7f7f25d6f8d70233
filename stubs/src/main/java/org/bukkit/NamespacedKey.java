// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit;

import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final Plugin plugin;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.plugin = plugin;
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && that.plugin == plugin && that.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(plugin), key);
    }
}
