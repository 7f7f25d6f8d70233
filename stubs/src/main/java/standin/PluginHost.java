// Stand-in for a Minecraft server (none can be had here): what the server holds for one loaded
// plugin, read from its plugin.yml.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public final class PluginHost {
    final String name;
    final String version;
    final String mainClass;
    final URLClassLoader loader;
    final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<PluginCommand, String> usages = new HashMap<>();
    final Map<String, String> permissionDefaults = new HashMap<>();
    private final Path configFile;
    private final Logger logger = Logger.getAnonymousLogger();
    private YamlConfig config;
    boolean enabled;

    @SuppressWarnings("unchecked")
    PluginHost(StandInServer server, Path location) throws IOException {
        loader = new URLClassLoader(new URL[] {location.toUri().toURL()}, PluginHost.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(location + " holds no plugin.yml");
        }
        Map<String, Object> yml = YamlConfig.read(descriptor.openStream());
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.get("version"));
        mainClass = String.valueOf(yml.get("main"));
        // Bukkit puts a plugin's data folder beside its jar; here it is always plugins/<name>
        // under the server folder, wherever the jar is.
        configFile = server.folder.resolve("plugins").resolve(name).resolve("config.yml");

        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((commandName, properties) -> {
            PluginCommand command = new PluginCommand(commandName, null);
            Map<String, Object> props = properties == null ? Map.of() : properties;
            commands.put(commandName.toLowerCase(Locale.ROOT), command);
            // Only aliases and usage are read from a command's entry; its permission and
            // permission-message are ignored.
            Object aliases = props.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
            if (props.get("usage") != null) {
                usages.put(command, String.valueOf(props.get("usage")));
            }
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        // Only each permission's default is kept and children are not read, so, unlike Bukkit,
        // granting a parent permission with perm grants none of its children.
        permissions.forEach((permission, properties) -> permissionDefaults.put(permission,
                String.valueOf(properties == null ? "op" : properties.getOrDefault("default", "op"))));

        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                server.log(record.getLevel(), "[" + name + "] " + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static PluginHost of(Plugin plugin) {
        return ((StandInServer) Bukkit.getServer()).host(plugin);
    }

    public PluginCommand getCommand(String commandName) {
        return commands.get(commandName.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            Map<String, Object> values = Files.exists(configFile) ? YamlConfig.read(Files.newInputStream(configFile)) : new LinkedHashMap<>();
            URL defaults = loader.findResource("config.yml");
            config = new YamlConfig(values, defaults == null ? Map.of() : YamlConfig.read(defaults.openStream()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, e);
            config = new YamlConfig(new LinkedHashMap<>(), Map.of());
        }
    }

    public void saveConfig() {
        try {
            ((YamlConfig) getConfig()).save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (Files.exists(configFile)) {
            return;
        }
        URL resource = loader.findResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
