/*
 * Runs a rotating broadcast of configured messages on a Bukkit server and holds the entry list
 * that the command handler edits. onEnable loads the config into fields, registers commands and
 * the boss-bar listener, then starts a one-shot task that reschedules itself. Each run broadcasts
 * the entry at nextMessageIndex, advances the index modulo the list size, and schedules the next
 * run with the new entry's interval. Boss-bar entries are skipped by this broadcast path; they are
 * reached through getBossBarEntries and bossBarManager. Edits change only memory until
 * savePluginData writes the file, and reloadPluginData rereads it and restarts the timer.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfigurationOptions;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin {
    /**
     * Used as the single legacy message when the config has none, and as the throwaway preview
     * entry when the list is empty.
     */
    private static final String DEFAULT_MESSAGE = "&6[Repeat] &fUse &e/repeathelp &ffor help and to configure the plugin.";
    /**
     * At 20 ticks per second this default is 300 * 20 = 6000 ticks between broadcasts.
     */
    private static final long DEFAULT_INTERVAL_SECONDS = 300L;
    /**
     * Config key of the list-of-maps layout; savePluginData removes the older separate keys in
     * favour of this one.
     */
    private static final String CONFIG_ENTRIES = "entries";

    /**
     * List order is broadcast order. getEntries and getEntryAt hand out copies, while
     * getLiveEntryAt and the per-index setters change these objects in place.
     */
    private final List<MessageEntry> entries = new ArrayList<>();
    private final BossBarManager bossBarManager = new BossBarManager(this);
    private final MessageDelivery messageDelivery = new MessageDelivery();

    private boolean messageEnabled = true;
    private long defaultIntervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * Position of the entry the next timer run will broadcast. Load, remove, move and clear keep
     * it inside the list, and at 0 when the list is empty.
     */
    private int nextMessageIndex = 0;
    private int minPlayers = 0;
    private boolean requireReceivePermission = false;
    /**
     * Handle of the single pending run; each run replaces it when it schedules its successor.
     */
    private BukkitTask broadcastTask;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists yet, so
        // loadPluginData always has a file to read.
        saveDefaultConfig();
        configureYamlOptions();
        loadPluginData();

        Bukkit.getPluginManager().registerEvents(bossBarManager, this);
        registerCommands();
        // The timer starts after loading so that its first delay uses the interval of the restored
        // index.
        startAutoMessageTask();
        bossBarManager.start();

        getLogger().info("Repeat is enabled.");
    }

    @Override
    public void onDisable() {
        // Cancelling the pending run stops the chain, because each run is what schedules the next
        // one.
        stopAutoMessageTask();
        bossBarManager.stop();
        getLogger().info("Repeat is disabled.");
    }

    /**
     * Every name must be declared in plugin.yml. One RepeatCommand instance is both executor and
     * tab completer for all of them.
     */
    private void registerCommands() {
        RepeatCommand commandManager = new RepeatCommand(this);
        for (String command : List.of(
                "repeat",
                "setmessage",
                "addmessages",
                "removemessage",
                "clearmessages",
                "movemessage",
                "testmessage",
                "testemessages",
                "listemessage",
                "repeatreload",
                "togglemessage",
                "setinterval",
                "setdelivery",
                "setworlds",
                "setminplayers",
                "setbossbar",
                "repeatstatus",
                "repeathelp"
        )) {
            bindCommand(command, commandManager);
        }
    }

    private void bindCommand(String commandName, RepeatCommand commandManager) {
        PluginCommand command = getCommand(commandName);
        // getCommand returns null for a name absent from plugin.yml. The plugin is then disabled,
        // but the loop still goes on to bind the remaining names.
        if (command == null) {
            getLogger().severe("Missing command in plugin.yml: /" + commandName);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        command.setExecutor(commandManager);
        command.setTabCompleter(commandManager);
    }

    public void startAutoMessageTask() {
        // Cancelling first keeps exactly one chain alive when this is called again, as
        // reloadPluginData does.
        stopAutoMessageTask();
        scheduleNextBroadcast(getDelayTicksForCurrentIndex());
    }

    /**
     * An entry's interval is the wait before that entry is shown. Example: after entry 0
     * broadcasts, the index moves to 1, and an interval of 600 on entry 1 gives a delay of 600 *
     * 20 = 12000 ticks.
     */
    private void scheduleNextBroadcast(long delayTicks) {
        // Once the plugin is disabled the chain ends here, so a run already in flight cannot
        // schedule another.
        if (!isEnabled()) {
            return;
        }

        broadcastTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            // While broadcasting is off or the list is empty, the timer keeps cycling, so
            // re-enabling resumes without a restart.
            if (messageEnabled && !entries.isEmpty()) {
                broadcastCurrentEntry();
                // The index advances even when broadcastCurrentEntry returned early for too few
                // players or a boss-bar entry, so that turn is skipped rather than retried.
                // Example: with 3 entries, index 2 becomes (2 + 1) % 3 = 0.
                nextMessageIndex = (nextMessageIndex + 1) % entries.size();
            }
            scheduleNextBroadcast(getDelayTicksForCurrentIndex());
        }, Math.max(1L, delayTicks));
    }

    /**
     * Sends the entry at the current index without moving it; the scheduled run does the
     * advancing.
     */
    public void broadcastCurrentEntry() {
        if (entries.isEmpty()) {
            return;
        }
        // Below the threshold no one receives this turn's message.
        if (Bukkit.getOnlinePlayers().size() < minPlayers) {
            return;
        }

        MessageEntry entry = entries.get(nextMessageIndex);
        if (entry.getDeliveryMode() == DeliveryMode.BOSS_BAR) {
            return;
        }

        deliverToEligiblePlayers(entry);
    }

    public void deliverToEligiblePlayers(MessageEntry entry) {
        // Applies the same permission and world filter as canReceive.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (requireReceivePermission && !player.hasPermission("repeat.receive")) {
                continue;
            }
            if (!entry.appliesToWorld(player.getWorld().getName())) {
                continue;
            }
            deliverTo(player, entry);
        }
    }

    public void deliverTo(Player player, MessageEntry entry) {
        // Placeholders are resolved per player before colorizing, so {player} and {world} differ
        // for each recipient.
        String raw = PlaceholderService.apply(entry.getMessage(), player);
        messageDelivery.send(player, entry, TextUtils.colorize(raw));
    }

    /**
     * For a boss-bar entry the bar jumps to it, and only a console sender also gets the text, with
     * placeholders filled from their fallback values. Any other entry is routed through
     * messageDelivery.preview.
     */
    public void preview(CommandSender sender, MessageEntry entry) {
        if (entry.getDeliveryMode() == DeliveryMode.BOSS_BAR) {
            bossBarManager.jumpTo(entry);
            if (!(sender instanceof Player)) {
                sender.sendMessage(TextUtils.colorize(PlaceholderService.apply(entry.getMessage(), null)));
            }
            return;
        }

        Player player = sender instanceof Player ? (Player) sender : null;
        String coloredText = TextUtils.colorize(PlaceholderService.apply(entry.getMessage(), player));
        messageDelivery.preview(sender, entry, coloredText);
    }

    /**
     * Returns a new list that holds the live entry objects, not copies.
     */
    public List<MessageEntry> getBossBarEntries() {
        List<MessageEntry> result = new ArrayList<>();
        for (MessageEntry entry : entries) {
            if (entry.getDeliveryMode() == DeliveryMode.BOSS_BAR) {
                result.add(entry);
            }
        }
        return result;
    }

    public boolean canReceive(Player player, MessageEntry entry) {
        if (requireReceivePermission && !player.hasPermission("repeat.receive")) {
            return false;
        }
        return entry.appliesToWorld(player.getWorld().getName());
    }

    public boolean hasEnoughPlayers() {
        return Bukkit.getOnlinePlayers().size() >= minPlayers;
    }

    /**
     * Converts seconds to ticks and assumes the index is in range. Example: 300 seconds gives 6000
     * ticks, and a stored 0 is raised to 1 second, giving 20 ticks.
     */
    private long getDelayTicksForCurrentIndex() {
        if (entries.isEmpty()) {
            return Math.max(1L, defaultIntervalSeconds) * 20L;
        }
        return Math.max(1L, entries.get(nextMessageIndex).getIntervalSeconds()) * 20L;
    }

    private void stopAutoMessageTask() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    /**
     * Setting the legacy keys to null removes them, so the next load takes the entries layout. The
     * saved index lets the rotation resume where it stopped.
     */
    public void savePluginData() {
        configureYamlOptions();

        List<Map<String, Object>> data = new ArrayList<>();
        for (MessageEntry entry : entries) {
            data.add(entry.toConfigMap());
        }

        getConfig().set(CONFIG_ENTRIES, data);
        getConfig().set("messages", null);
        getConfig().set("messageIntervals", null);
        getConfig().set("autoMessage", null);
        getConfig().set("enabled", messageEnabled);
        getConfig().set("intervalSeconds", defaultIntervalSeconds);
        getConfig().set("nextMessageIndex", nextMessageIndex);
        getConfig().set("minPlayers", minPlayers);
        getConfig().set("requireReceivePermission", requireReceivePermission);
        saveConfig();
    }

    private void loadPluginData() {
        messageEnabled = getConfig().getBoolean("enabled", true);
        // The default interval is read before any entries are loaded, because both loaders fill
        // missing intervals with it.
        defaultIntervalSeconds = Math.max(1L, getConfig().getLong("intervalSeconds", DEFAULT_INTERVAL_SECONDS));
        minPlayers = Math.max(0, getConfig().getInt("minPlayers", 0));
        requireReceivePermission = getConfig().getBoolean("requireReceivePermission", false);
        entries.clear();

        // The entries layout wins. The legacy keys are read only when that list is missing, empty,
        // or contains no valid entry.
        if (loadFromEntries()) {
            normalizeNextMessageIndex();
            return;
        }

        // Fall back to the legacy layout where messages and intervals were separate lists.
        loadFromLegacyKeys();
        normalizeNextMessageIndex();
    }

    private boolean loadFromEntries() {
        List<?> rawEntries = getConfig().getList(CONFIG_ENTRIES);
        if (rawEntries == null || rawEntries.isEmpty()) {
            return false;
        }

        List<MessageEntry> loaded = new ArrayList<>();
        for (Object value : rawEntries) {
            // Items that are not maps are skipped, and fromConfigMap returns null for items
            // without a usable message.
            if (!(value instanceof Map<?, ?> map)) {
                continue;
            }
            MessageEntry entry = MessageEntry.fromConfigMap(map, defaultIntervalSeconds);
            if (entry != null) {
                loaded.add(entry);
            }
        }

        if (loaded.isEmpty()) {
            return false;
        }

        entries.addAll(loaded);
        return true;
    }

    /**
     * Pairs each message with the interval at the same position. Example: messages [a, b, c] with
     * messageIntervals [60] give 60, default, default. An empty messages list falls back to a
     * single autoMessage or DEFAULT_MESSAGE, so this path always yields at least one entry.
     */
    private void loadFromLegacyKeys() {
        List<String> loadedMessages = getConfig().getStringList("messages");
        if (loadedMessages.isEmpty()) {
            String legacySingleMessage = Objects.requireNonNull(getConfig().getString("autoMessage", DEFAULT_MESSAGE));
            loadedMessages = new ArrayList<>();
            loadedMessages.add(legacySingleMessage);
        }

        List<Long> intervals = loadConfiguredIntervals();
        for (int i = 0; i < loadedMessages.size(); i++) {
            long interval = i < intervals.size() ? intervals.get(i) : defaultIntervalSeconds;
            entries.add(new MessageEntry(loadedMessages.get(i), interval));
        }
    }

    /**
     * Accepts numbers and numeric strings, raised to at least 1. An unparsable item is dropped
     * rather than kept as a gap, so later values move up one position.
     */
    private List<Long> loadConfiguredIntervals() {
        List<Long> intervals = new ArrayList<>();
        List<?> rawIntervals = getConfig().getList("messageIntervals");
        if (rawIntervals == null) {
            return intervals;
        }

        for (Object value : rawIntervals) {
            if (value instanceof Number number) {
                intervals.add(Math.max(1L, number.longValue()));
                continue;
            }
            if (value instanceof String text) {
                try {
                    intervals.add(Math.max(1L, Long.parseLong(text)));
                } catch (NumberFormatException ignored) {
                    // Ignore invalid legacy interval values. The default will be applied.
                }
            }
        }
        return intervals;
    }

    /**
     * The options are looked up by name at runtime. Catching Throwable covers both a missing
     * method and a failing call, leaving the defaults in place. It runs before each save as well
     * as at enable.
     */
    private void configureYamlOptions() {
        FileConfigurationOptions options = getConfig().options();

        // Set reflectively, since not every API version exposes these options.
        try {
            options.getClass().getMethod("indent", int.class).invoke(options, 2);
        } catch (Throwable ignored) {
            // Indentation option not available.
        }

        try {
            options.getClass().getMethod("parseComments", boolean.class).invoke(options, true);
        } catch (Throwable ignored) {
            // Comment parsing option not available.
        }
    }

    /**
     * Reads the saved index, falling back to the in-memory one, and resets it to 0 when it is out
     * of range. Example: a saved 5 with 3 entries becomes 0.
     */
    private void normalizeNextMessageIndex() {
        nextMessageIndex = getConfig().getInt("nextMessageIndex", nextMessageIndex);
        if (entries.isEmpty() || nextMessageIndex < 0 || nextMessageIndex >= entries.size()) {
            nextMessageIndex = 0;
        }
    }

    public void reloadPluginData() {
        // Rereading the file replaces any unsaved in-memory edits. The timer is then restarted so
        // that the reloaded intervals apply.
        reloadConfig();
        loadPluginData();
        startAutoMessageTask();
    }

    public MessageEntry getNextEntryForPreview() {
        if (entries.isEmpty()) {
            // This entry is not added to the list.
            return new MessageEntry(DEFAULT_MESSAGE, defaultIntervalSeconds);
        }
        return entries.get(nextMessageIndex);
    }

    public int getNextMessageIndex() {
        return nextMessageIndex;
    }

    public int getMessageCount() {
        return entries.size();
    }

    /**
     * Each element is copied, so callers can change neither the list nor the stored entries.
     */
    public List<MessageEntry> getEntries() {
        List<MessageEntry> copy = new ArrayList<>();
        for (MessageEntry entry : entries) {
            copy.add(entry.copy());
        }
        return copy;
    }

    public MessageEntry getEntryAt(int index) {
        return entries.get(index).copy();
    }

    /**
     * Changes to the returned object take effect on the next broadcast and are persisted by the
     * next save.
     */
    public MessageEntry getLiveEntryAt(int index) {
        return entries.get(index);
    }

    /**
     * Creates the first entry when the list is empty; otherwise only the first entry's text is
     * replaced.
     */
    public void setPrimaryMessage(String message) {
        String value = message.trim();
        if (entries.isEmpty()) {
            entries.add(new MessageEntry(value, defaultIntervalSeconds));
        } else {
            entries.get(0).setMessage(value);
        }
        // The in-memory position is newer than the saved one that normalizeNextMessageIndex reads.
        getConfig().set("nextMessageIndex", nextMessageIndex);
        normalizeNextMessageIndex();
    }

    public void setMessageAt(int index, String message) {
        entries.get(index).setMessage(message);
    }

    public void addMessage(String message) {
        addMessage(message, DeliveryMode.CHAT);
    }

    public void addMessage(String message, DeliveryMode deliveryMode) {
        MessageEntry entry = new MessageEntry(message.trim(), defaultIntervalSeconds);
        entry.setDeliveryMode(deliveryMode);
        entries.add(entry);
    }

    /**
     * Example: with 3 entries and the next index at 2, removing index 0 moves the index to 1,
     * while removing index 2 leaves 2 entries and wraps it to 0.
     */
    public boolean removeMessageAt(int index) {
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        entries.remove(index);
        // An entry removed before the next one shifts it left, so the index follows it.
        if (index < nextMessageIndex) {
            nextMessageIndex--;
        }
        if (nextMessageIndex >= entries.size()) {
            nextMessageIndex = 0;
        }
        return true;
    }

    public void clearMessages() {
        entries.clear();
        nextMessageIndex = 0;
    }

    /**
     * The next index keeps pointing at the same entry. Example: with the next index at 1, moving 0
     * to 3 shifts that entry to 0, while moving 3 to 0 shifts it to 2.
     */
    public boolean moveMessage(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= entries.size() || toIndex < 0 || toIndex >= entries.size()) {
            return false;
        }
        if (fromIndex == toIndex) {
            return true;
        }

        MessageEntry moved = entries.remove(fromIndex);
        entries.add(toIndex, moved);

        if (nextMessageIndex == fromIndex) {
            nextMessageIndex = toIndex;
        } else if (fromIndex < nextMessageIndex && toIndex >= nextMessageIndex) {
            nextMessageIndex--;
        } else if (fromIndex > nextMessageIndex && toIndex <= nextMessageIndex) {
            nextMessageIndex++;
        }

        return true;
    }

    public boolean isMessageEnabled() {
        return messageEnabled;
    }

    public void setMessageEnabled(boolean enabled) {
        this.messageEnabled = enabled;
    }

    public long getDefaultIntervalSeconds() {
        return defaultIntervalSeconds;
    }

    public void setDefaultIntervalSeconds(long intervalSeconds) {
        this.defaultIntervalSeconds = Math.max(1L, intervalSeconds);
    }

    public void setIntervalSecondsAt(int index, long intervalSeconds) {
        // The entry raises values below 1 to 1, and an index out of range throws from List.get.
        entries.get(index).setIntervalSeconds(intervalSeconds);
    }

    /**
     * The default is updated too, so entries added later use the same interval.
     */
    public void setIntervalSecondsForAll(long intervalSeconds) {
        long value = Math.max(1L, intervalSeconds);
        defaultIntervalSeconds = value;
        for (MessageEntry entry : entries) {
            entry.setIntervalSeconds(value);
        }
    }

    public void setDeliveryModeForAll(DeliveryMode deliveryMode) {
        for (MessageEntry entry : entries) {
            entry.setDeliveryMode(deliveryMode);
        }
    }

    public void setDeliveryModeAt(int index, DeliveryMode deliveryMode) {
        entries.get(index).setDeliveryMode(deliveryMode);
    }

    /**
     * Each entry builds its own normalized list, so the entries do not share the caller's list.
     */
    public void setWorldsForAll(List<String> worlds) {
        for (MessageEntry entry : entries) {
            entry.setWorlds(worlds);
        }
    }

    public void setWorldsAt(int index, List<String> worlds) {
        entries.get(index).setWorlds(worlds);
    }

    /**
     * The updater receives each entry's live settings object, so its changes stay on the entries.
     */
    public void updateBossBarForAll(Consumer<BossBarSettings> updater) {
        for (MessageEntry entry : entries) {
            updater.accept(entry.getBossBarSettings());
        }
    }

    public void updateBossBarAt(int index, Consumer<BossBarSettings> updater) {
        updater.accept(entries.get(index).getBossBarSettings());
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    /**
     * Negative values become 0, which lets every broadcast through.
     */
    public void setMinPlayers(int minPlayers) {
        this.minPlayers = Math.max(0, minPlayers);
    }

    public boolean isRequireReceivePermission() {
        return requireReceivePermission;
    }

    public void setRequireReceivePermission(boolean requireReceivePermission) {
        this.requireReceivePermission = requireReceivePermission;
    }
}
