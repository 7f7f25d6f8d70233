// Stand-in for a Minecraft server (none can be had here): a plugin's config.yml, kept as YAML
// through snakeyaml, with the jar's config.yml as defaults.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.FileConfigurationOptions;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keys are top-level names. As on a real server, a getter given its own default does not look at
 * the jar's defaults; getList and getStringList do.
 */
final class YamlConfig extends FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;
    private final Options options = new Options();

    YamlConfig(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    static Map<String, Object> read(InputStream in) throws IOException {
        try (in) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<>() : map;
        }
    }

    void save(Path file) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>(values);
        if (options.copyDefaults) {
            defaults.forEach(data::putIfAbsent);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml(dumper).dump(data), StandardCharsets.UTF_8);
    }

    @Override
    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public String getString(String path, String def) {
        Object value = values.get(path);
        // A list or map value gives def in this stub, where Bukkit returns the value's toString().
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public long getLong(String path, long def) {
        return values.get(path) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return values.get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
        return value instanceof List<?> list ? list : null;
    }

    private static final class Options extends FileConfigurationOptions {
        private boolean copyDefaults;

        @Override
        public FileConfigurationOptions copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
