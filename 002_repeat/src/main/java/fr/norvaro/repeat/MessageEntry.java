/*
 * Holds one rotating message with its interval, delivery mode, world filter and boss-bar settings,
 * and converts it to and from the map stored in the config list. Both constructors and every
 * setter normalize their input. The message is trimmed and never null, the interval is at least 1
 * second, a null mode becomes CHAT, and world names are trimmed with blanks dropped. Boss-bar
 * settings that are passed in are stored as their copy(), but getBossBarSettings returns the
 * stored object itself.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageEntry {
    private String message;
    private long intervalSeconds;
    private DeliveryMode deliveryMode;
    /**
     * An empty list means the entry applies in every world.
     */
    private List<String> worlds;
    private BossBarSettings bossBarSettings;

    public MessageEntry(String message, long intervalSeconds) {
        this(message, intervalSeconds, DeliveryMode.CHAT, Collections.emptyList(), new BossBarSettings());
    }

    public MessageEntry(String message, long intervalSeconds, DeliveryMode deliveryMode, List<String> worlds, BossBarSettings bossBarSettings) {
        this.message = message == null ? "" : message.trim();
        this.intervalSeconds = Math.max(1L, intervalSeconds);
        this.deliveryMode = deliveryMode == null ? DeliveryMode.CHAT : deliveryMode;
        this.worlds = normalizeWorlds(worlds);
        this.bossBarSettings = bossBarSettings == null ? new BossBarSettings() : bossBarSettings.copy();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message.trim();
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(long intervalSeconds) {
        this.intervalSeconds = Math.max(1L, intervalSeconds);
    }

    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(DeliveryMode deliveryMode) {
        this.deliveryMode = deliveryMode == null ? DeliveryMode.CHAT : deliveryMode;
    }

    /**
     * Read-only view over the entry's own list.
     */
    public List<String> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public void setWorlds(List<String> worlds) {
        this.worlds = normalizeWorlds(worlds);
    }

    /**
     * Returns the live object, unlike the constructor and the setter, which store copies;
     * Main.updateBossBarAt relies on changing it in place.
     */
    public BossBarSettings getBossBarSettings() {
        return bossBarSettings;
    }

    public void setBossBarSettings(BossBarSettings bossBarSettings) {
        this.bossBarSettings = bossBarSettings == null ? new BossBarSettings() : bossBarSettings.copy();
    }

    /**
     * Matching ignores case. Example: a filter of ["World_Nether"] accepts "world_nether", and an
     * empty filter accepts any world.
     */
    public boolean appliesToWorld(String worldName) {
        if (worlds.isEmpty()) {
            return true;
        }
        for (String world : worlds) {
            if (world.equalsIgnoreCase(worldName)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Object> toConfigMap() {
        // A LinkedHashMap keeps the keys in this order when written out. worlds is omitted when
        // empty, and fromConfigMap reads its absence back as an empty filter.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message", message);
        data.put("intervalSeconds", intervalSeconds);
        data.put("delivery", deliveryMode.configValue());
        if (!worlds.isEmpty()) {
            data.put("worlds", new ArrayList<>(worlds));
        }
        data.put("bossbar", bossBarSettings.toConfigMap());
        return data;
    }

    /**
     * Returns null for a missing, non-string or blank message so that the loader skips the item.
     * Example intervals: 90 or "90" give 90, "0" gives 1, and "abc" or a missing value gives
     * defaultIntervalSeconds.
     */
    public static MessageEntry fromConfigMap(Map<?, ?> data, long defaultIntervalSeconds) {
        Object rawMessage = data.get("message");
        if (!(rawMessage instanceof String message) || message.trim().isEmpty()) {
            return null;
        }

        long interval = defaultIntervalSeconds;
        Object rawInterval = data.get("intervalSeconds");
        if (rawInterval instanceof Number number) {
            interval = Math.max(1L, number.longValue());
        } else if (rawInterval instanceof String text) {
            try {
                interval = Math.max(1L, Long.parseLong(text.trim()));
            } catch (NumberFormatException ignored) {
                // Keep default interval.
            }
        }

        DeliveryMode deliveryMode = DeliveryMode.CHAT;
        if (data.get("delivery") instanceof String delivery) {
            deliveryMode = DeliveryMode.fromString(delivery);
        }

        List<String> worlds = Collections.emptyList();
        if (data.get("worlds") instanceof List<?> rawWorlds) {
            worlds = new ArrayList<>();
            for (Object rawWorld : rawWorlds) {
                // Non-string and blank world items are dropped.
                if (rawWorld instanceof String world && !world.isBlank()) {
                    worlds.add(world.trim());
                }
            }
        }

        BossBarSettings bossBarSettings = BossBarSettings.fromConfig(data.get("bossbar"));
        return new MessageEntry(message, interval, deliveryMode, worlds, bossBarSettings);
    }

    /**
     * Goes through the full constructor, so the world list is rebuilt and the boss-bar settings
     * are copied.
     */
    public MessageEntry copy() {
        return new MessageEntry(message, intervalSeconds, deliveryMode, worlds, bossBarSettings);
    }

    /**
     * Always returns a new mutable list, even for null input.
     */
    private static List<String> normalizeWorlds(List<String> worlds) {
        if (worlds == null || worlds.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> normalized = new ArrayList<>();
        for (String world : worlds) {
            if (world == null || world.isBlank()) {
                continue;
            }
            normalized.add(world.trim());
        }
        return normalized;
    }

    /**
     * "all" matches appliesToWorld, which treats an empty list as every world.
     */
    public static String formatWorlds(List<String> worlds) {
        if (worlds == null || worlds.isEmpty()) {
            return "all";
        }
        return String.join(", ", worlds);
    }

    public static String formatDelivery(DeliveryMode deliveryMode) {
        return deliveryMode == null ? DeliveryMode.CHAT.displayName() : deliveryMode.displayName();
    }
}
