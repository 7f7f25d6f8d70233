// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginHost;

/**
 * Each member hands on to the stand-in server's PluginHost, which holds what the server loaded for
 * this plugin.
 */
public abstract class JavaPlugin implements Plugin {
    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginCommand getCommand(String name) {
        return host().getCommand(name);
    }

    public FileConfiguration getConfig() {
        return host().getConfig();
    }

    public void saveConfig() {
        host().saveConfig();
    }

    public void saveDefaultConfig() {
        host().saveDefaultConfig();
    }

    public void reloadConfig() {
        host().reloadConfig();
    }

    public Logger getLogger() {
        return host().getLogger();
    }

    public final boolean isEnabled() {
        return host().isEnabled();
    }

    private PluginHost host() {
        return PluginHost.of(this);
    }
}
