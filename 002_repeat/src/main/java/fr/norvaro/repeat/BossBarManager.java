/*
 * Rotates a list of boss-bar message entries, showing the current entry to every online player
 * allowed to receive it, with the bar draining from full to empty over that entry's duration.
 * start() schedules tick() on a repeating timer; each tick keeps or advances the entry, computes
 * progress and calls syncAll, which shows, updates or hides one bar per player. Per-player bars
 * live in activeBars keyed by UUID. Each bar is built through the Adventure API by reflection when
 * that API is present and works, and otherwise as a Bukkit keyed boss bar. Removals go through
 * clear, which hideAll, hide and the quit handler all use.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class BossBarManager implements Listener {

    /**
     * tick() runs every 2 server ticks and adds the same 2 to elapsedTicks, so all timing is
     * counted in server ticks (20 per second).
     */
    private static final long TICK_PERIOD = 2L;
    /**
     * Resolved once when the class loads; if any Adventure class or method is missing, it reports
     * unavailable and every bar falls back to Bukkit.
     */
    private static final AdventureBossBars ADVENTURE = AdventureBossBars.detect();

    private final Main plugin;
    /**
     * Holds one entry per player currently shown a bar; clear removes from it, which is why
     * hideAll iterates over a copy of the keys.
     */
    private final Map<UUID, ActiveBar> activeBars = new ConcurrentHashMap<>();

    private BukkitTask ticker;
    /**
     * Index into plugin.getBossBarEntries(); elapsedTicks is the time spent on that entry and is
     * reset whenever the entry changes.
     */
    private int currentIndex;
    private long elapsedTicks;

    public BossBarManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels any running timer first so a second start() never leaves two timers ticking; the
     * first tick fires after one period.
     */
    public void start() {
        stopTicker();
        currentIndex = 0;
        elapsedTicks = 0L;
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, TICK_PERIOD, TICK_PERIOD);
    }

    public void stop() {
        stopTicker();
        hideAll();
        currentIndex = 0;
        elapsedTicks = 0L;
    }

    /**
     * Matches by identity or by equal message text, taking the first match, then shows it at once
     * at full progress instead of waiting for the next tick. A null target, an empty list or no
     * match leaves the rotation unchanged.
     */
    public void jumpTo(MessageEntry target) {
        List<MessageEntry> entries = plugin.getBossBarEntries();
        if (entries.isEmpty() || target == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            MessageEntry entry = entries.get(i);
            if (entry == target || entry.getMessage().equals(target.getMessage())) {
                currentIndex = i;
                elapsedTicks = 0L;
                syncAll(entries.get(currentIndex), 1.0D);
                return;
            }
        }
    }

    private void tick() {
        // Plugin off or messages disabled: bars are hidden but the position is kept, so rotation
        // resumes where it stopped.
        if (!plugin.isEnabled() || !plugin.isMessageEnabled()) {
            hideAll();
            return;
        }

        List<MessageEntry> entries = plugin.getBossBarEntries();
        // No entries or too few players: bars are hidden and rotation restarts from the first
        // entry.
        if (entries.isEmpty() || !plugin.hasEnoughPlayers()) {
            hideAll();
            currentIndex = 0;
            elapsedTicks = 0L;
            return;
        }

        // The list may have shrunk since the last tick, which would make the index out of range,
        // so it wraps to the start.
        if (currentIndex >= entries.size()) {
            currentIndex = 0;
            elapsedTicks = 0L;
        }

        MessageEntry current = entries.get(currentIndex);
        long duration = cycleTicks(current);
        // Example: duration 200 ticks (10 s); after 100 elapsed ticks progress is 1 - 100/200 =
        // 0.5. At 200 the index advances, wrapping via modulo, and the new entry starts at 0
        // elapsed, so progress 1.0.
        elapsedTicks += TICK_PERIOD;
        if (elapsedTicks >= duration) {
            currentIndex = (currentIndex + 1) % entries.size();
            elapsedTicks = 0L;
            current = entries.get(currentIndex);
            duration = cycleTicks(current);
        }

        // cycleTicks already returns at least 20, so the Math.max only guards the division.
        double progress = 1.0D - (double) elapsedTicks / Math.max(1L, duration);
        progress = clamp(progress);
        syncAll(current, progress);
    }

    /**
     * Players failing canReceive lose their bar, so a change in who may receive the entry takes
     * effect on the next tick.
     */
    private void syncAll(MessageEntry entry, double progress) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.canReceive(player, entry)) {
                showOrUpdate(player, entry, progress);
            } else {
                hide(player);
            }
        }
    }

    /**
     * A player without a bar gets a new one, Adventure first and Bukkit if that fails, and is
     * recorded in activeBars; a player with a bar has it updated in place.
     */
    private void showOrUpdate(Player player, MessageEntry entry, double progress) {
        String title = formatTitle(entry, player);
        BossBarSettings settings = entry.getBossBarSettings();
        ActiveBar active = activeBars.get(player.getUniqueId());

        if (active == null) {
            active = new ActiveBar();
            if (!ADVENTURE.show(player, title, settings, progress, active)) {
                showBukkit(player, title, settings, progress, active);
            }
            activeBars.put(player.getUniqueId(), active);
            return;
        }

        if (!ADVENTURE.update(player, title, settings, progress, active)) {
            // A failed Adventure update leaves no bar, so a Bukkit bar is created in its place.
            if (active.bukkitBar == null) {
                showBukkit(player, title, settings, progress, active);
            } else {
                updateBukkit(active, title, settings, progress);
            }
        }
    }

    /**
     * The key is derived from the player's UUID, so each player has a single registered bar; any
     * bar still registered under that key is removed before the new one is created.
     */
    private void showBukkit(Player player, String title, BossBarSettings settings, double progress, ActiveBar active) {
        NamespacedKey key = barKey(player.getUniqueId());
        removeRegisteredBar(key);

        BossBar bar = createBar(key, title, settings.getColor(), settings.getStyle());
        bar.setProgress(progress);
        bar.addPlayer(player);
        bar.setVisible(true);
        active.bukkitBar = bar;
        active.barKey = key;
    }

    private void updateBukkit(ActiveBar active, String title, BossBarSettings settings, double progress) {
        if (active.bukkitBar == null) {
            return;
        }
        active.bukkitBar.setTitle(title);
        active.bukkitBar.setColor(settings.getColor());
        active.bukkitBar.setStyle(settings.getStyle());
        active.bukkitBar.setProgress(progress);
        active.bukkitBar.setVisible(true);
    }

    /**
     * If creation with the colored title throws, it is retried with color codes stripped; a second
     * failure propagates to the caller.
     */
    private BossBar createBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        try {
            return Bukkit.createBossBar(key, title, color, style);
        } catch (Throwable ignored) {
            return Bukkit.createBossBar(key, ChatColor.stripColor(title), color, style);
        }
    }

    public void hide(Player player) {
        if (player == null) {
            return;
        }
        clear(player.getUniqueId(), player);
    }

    /**
     * Bukkit.getPlayer returns null for offline players; clear then skips the Adventure hide but
     * still tears down the Bukkit bar.
     */
    public void hideAll() {
        for (UUID uuid : new ArrayList<>(activeBars.keySet())) {
            clear(uuid, Bukkit.getPlayer(uuid));
        }
    }

    /**
     * Removes the quitting player's bar so activeBars keeps no entry for a player who has left.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        hide(event.getPlayer());
    }

    /**
     * The map entry is removed first, so a repeated call finds nothing and returns. The Adventure
     * hide needs an online player; the Bukkit bar is emptied, hidden and unregistered by key.
     */
    private void clear(UUID uuid, Player player) {
        ActiveBar active = activeBars.remove(uuid);
        if (active == null) {
            return;
        }
        if (player != null) {
            ADVENTURE.hide(player, active);
        }
        if (active.bukkitBar != null) {
            active.bukkitBar.removeAll();
            active.bukkitBar.setVisible(false);
        }
        if (active.barKey != null) {
            removeRegisteredBar(active.barKey);
        }
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /**
     * Uses the bar's own duration if positive, else the entry's interval, converted at 20 ticks
     * per second with a floor of 20. Example: duration 0, interval 30 gives 600 ticks; both 0
     * gives 20.
     */
    private static long cycleTicks(MessageEntry entry) {
        int configured = entry.getBossBarSettings().getDurationSeconds();
        long seconds = configured > 0 ? configured : entry.getIntervalSeconds();
        return Math.max(20L, seconds * 20L);
    }

    /**
     * Placeholders are applied per player before colorizing; a null or blank result becomes a
     * single space so the bar never gets an empty title.
     */
    private static String formatTitle(MessageEntry entry, Player player) {
        String raw = PlaceholderService.apply(entry.getMessage(), player);
        String msg = TextUtils.colorize(raw);
        return msg == null || msg.isBlank() ? " " : msg;
    }

    private NamespacedKey barKey(UUID uuid) {
        return new NamespacedKey(plugin, "repeat-" + uuid);
    }

    /**
     * No-op when no bar is registered under the key; otherwise players are removed, the bar
     * hidden, then unregistered.
     */
    private static void removeRegisteredBar(NamespacedKey key) {
        KeyedBossBar keyed = Bukkit.getBossBar(key);
        if (keyed == null) {
            return;
        }
        keyed.removeAll();
        keyed.setVisible(false);
        Bukkit.removeBossBar(key);
    }

    private static double clamp(double value) {
        if (value < 0D) {
            return 0D;
        }
        if (value > 1D) {
            return 1D;
        }
        return value;
    }

    /**
     * Per-player bar state: bukkitBar and barKey for the Bukkit backend, adventureBar for the
     * Adventure one, held as Object because its type is only reached by reflection.
     */
    private static final class ActiveBar {
        private BossBar bukkitBar;
        private NamespacedKey barKey;
        private Object adventureBar;
    }

    /**
     * Reflective bridge to Adventure boss bars. Each operation returns false when Adventure is
     * unavailable or the call throws, which tells the caller to use a Bukkit bar instead.
     */
    private static final class AdventureBossBars {
        private final boolean available;
        private final java.lang.reflect.Method showMethod;
        private final java.lang.reflect.Method hideMethod;
        private final java.lang.reflect.Method deserialize;
        private final java.lang.reflect.Method factory;
        private final java.lang.reflect.Method progressMethod;
        private final java.lang.reflect.Method nameMethod;
        private final java.lang.reflect.Method colorMethod;
        private final java.lang.reflect.Method overlayMethod;
        private final Object serializer;
        private final Class<?> colorClass;
        private final Class<?> overlayClass;

        private AdventureBossBars(boolean available, java.lang.reflect.Method showMethod, java.lang.reflect.Method hideMethod, java.lang.reflect.Method deserialize, java.lang.reflect.Method factory, java.lang.reflect.Method progressMethod, java.lang.reflect.Method nameMethod, java.lang.reflect.Method colorMethod, java.lang.reflect.Method overlayMethod, Object serializer, Class<?> colorClass, Class<?> overlayClass) {
            this.available = available;
            this.showMethod = showMethod;
            this.hideMethod = hideMethod;
            this.deserialize = deserialize;
            this.factory = factory;
            this.progressMethod = progressMethod;
            this.nameMethod = nameMethod;
            this.colorMethod = colorMethod;
            this.overlayMethod = overlayMethod;
            this.serializer = serializer;
            this.colorClass = colorClass;
            this.overlayClass = overlayClass;
        }

        /**
         * Any missing class or method lands in the catch and yields an instance with available
         * false and all references null.
         */
        static AdventureBossBars detect() {
            try {
                Class<?> audience = Class.forName("net.kyori.adventure.audience.Audience");
                Class<?> bossBarClass = Class.forName("net.kyori.adventure.bossbar.BossBar");
                Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
                Class<?> legacySerializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                Class<?> colorClass = Class.forName("net.kyori.adventure.bossbar.BossBar$Color");
                Class<?> overlayClass = Class.forName("net.kyori.adventure.bossbar.BossBar$Overlay");

                java.lang.reflect.Method show = audience.getMethod("showBossBar", bossBarClass);
                java.lang.reflect.Method hide = audience.getMethod("hideBossBar", bossBarClass);
                // The legacy section serializer turns the title's section-sign color codes into
                // component formatting.
                Object serializer = legacySerializerClass.getMethod("legacySection").invoke(null);
                java.lang.reflect.Method deserialize = serializer.getClass().getMethod("deserialize", String.class);
                java.lang.reflect.Method factory = bossBarClass.getMethod("bossBar", componentClass, float.class, colorClass, overlayClass);
                java.lang.reflect.Method progress = bossBarClass.getMethod("progress", float.class);
                java.lang.reflect.Method name = bossBarClass.getMethod("name", componentClass);
                java.lang.reflect.Method color = bossBarClass.getMethod("color", colorClass);
                java.lang.reflect.Method overlay = bossBarClass.getMethod("overlay", overlayClass);
                return new AdventureBossBars(true, show, hide, deserialize, factory, progress, name, color, overlay, serializer, colorClass, overlayClass);
            } catch (Throwable ignored) {
                return new AdventureBossBars(false, null, null, null, null, null, null, null, null, null, null, null);
            }
        }

        /**
         * showBossBar is invoked on the Player itself, so it succeeds only where the player object
         * is an Adventure Audience; otherwise the call throws and false is returned.
         */
        boolean show(Player player, String title, BossBarSettings settings, double progress, ActiveBar active) {
            if (!available) {
                return false;
            }
            try {
                Object component = deserialize.invoke(serializer, title);
                // Color maps by identical enum name (BLUE to BLUE); style is translated by
                // overlayName.
                Object barInstance = factory.invoke(null, component, (float) progress, enumValue(colorClass, settings.getColor().name()), enumValue(overlayClass, overlayName(settings.getStyle())));
                showMethod.invoke(player, barInstance);
                active.adventureBar = barInstance;
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        boolean update(Player player, String title, BossBarSettings settings, double progress, ActiveBar active) {
            // No adventureBar means this player is on a Bukkit bar, so false sends the caller to
            // the Bukkit update path.
            if (!available || active.adventureBar == null) {
                return false;
            }
            try {
                nameMethod.invoke(active.adventureBar, deserialize.invoke(serializer, title));
                colorMethod.invoke(active.adventureBar, enumValue(colorClass, settings.getColor().name()));
                overlayMethod.invoke(active.adventureBar, enumValue(overlayClass, overlayName(settings.getStyle())));
                progressMethod.invoke(active.adventureBar, (float) progress);
                return true;
            } catch (Throwable ignored) {
                // On a failed update, the Adventure bar is hidden and dropped, and false is
                // returned so the caller falls back to a Bukkit bar.
                hide(player, active);
                active.adventureBar = null;
                return false;
            }
        }

        /**
         * Errors are swallowed because hiding runs during cleanup, where the Bukkit teardown in
         * clear must still run.
         */
        void hide(Player player, ActiveBar active) {
            if (!available || active.adventureBar == null) {
                return;
            }
            try {
                hideMethod.invoke(player, active.adventureBar);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Enum.valueOf throws IllegalArgumentException when no constant matches; the callers'
         * catch turns that into a Bukkit fallback.
         */
        private Object enumValue(Class<?> enumClass, String name) {
            return Enum.valueOf(asEnumClass(enumClass), name);
        }

        /**
         * Bukkit SEGMENTED_n maps to NOTCHED_n; SOLID, null and any other style map to PROGRESS.
         */
        private static String overlayName(BarStyle style) {
            if (style == null) {
                return "PROGRESS";
            }
            return switch (style) {
                case SEGMENTED_6 -> "NOTCHED_6";
                case SEGMENTED_10 -> "NOTCHED_10";
                case SEGMENTED_12 -> "NOTCHED_12";
                case SEGMENTED_20 -> "NOTCHED_20";
                default -> "PROGRESS";
            };
        }

        /**
         * Unchecked raw cast so Enum.valueOf can be called on an enum class known only at runtime.
         */
        @SuppressWarnings("rawtypes")
        private static Class<? extends Enum> asEnumClass(Class<?> type) {
            return (Class<? extends Enum>) type;
        }
    }
}
