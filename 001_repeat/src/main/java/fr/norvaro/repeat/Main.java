/*
 * Broadcasts a rotating list of chat messages to every online player, each message with its own
 * delay. On enable it loads the messages and their intervals from config, binds every command to
 * one shared RepeatCommand, and starts a one-shot task that reschedules itself after each run.
 * autoMessages and messageIntervals are parallel lists kept the same length, and nextMessageIndex
 * points into both and is persisted. Mutators change memory only, so callers must call
 * savePluginData themselves, and restart the task when a change must affect the wait already
 * pending.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin {
	/**
	 * Used when no message is configured, both on load and when saving the autoMessage key.
	 */
	private static final String DEFAULT_MESSAGE = "&6[Repeat] &fEdit this message with /setmessage <message>";
	private static final long DEFAULT_INTERVAL_SECONDS = 300L;

	/**
	 * Indexed in step with messageIntervals; loadPluginData always leaves at least one entry.
	 */
	private List<String> autoMessages;
	/**
	 * Seconds to wait before the message at the same index is sent; each value is clamped to at
	 * least 1.
	 */
	private List<Long> messageIntervals;
	private boolean messageEnabled;
	/**
	 * Default delay used to pad new or missing interval entries, and as the fallback when no
	 * message exists.
	 */
	private long intervalSeconds;
	private int nextMessageIndex;
	private BukkitTask broadcastTask;

	@Override
	public void onEnable() {
		// Data must be loaded before commands and the task run, because both read the lists.
		saveDefaultConfig();
		loadPluginData();
		registerCommands();
		startAutoMessageTask();
		getLogger().info("Repeat is enabled.");
	}

	@Override
	public void onDisable() {
		stopAutoMessageTask();
		getLogger().info("Repeat is disabled.");
	}

	private void registerCommands() {
		RepeatCommand commandExecutor = new RepeatCommand(this);
		bindCommand("setmessage", commandExecutor);
		bindCommand("addmessages", commandExecutor);
		bindCommand("testmessage", commandExecutor);
		bindCommand("testemessages", commandExecutor);
		bindCommand("listemessage", commandExecutor);
		bindCommand("repeatreload", commandExecutor);
		bindCommand("togglemessage", commandExecutor);
		bindCommand("setinterval", commandExecutor);
		bindCommand("repeathelp", commandExecutor);
	}

	/**
	 * A command missing from plugin.yml disables the whole plugin instead of leaving that command
	 * unbound.
	 */
	private void bindCommand(String commandName, RepeatCommand executor) {
		PluginCommand command = getCommand(commandName);
		if (command == null) {
			getLogger().severe("Missing command in plugin.yml: /" + commandName);
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		command.setExecutor(executor);
		command.setTabCompleter(executor);
	}

	/**
	 * Cancelling first keeps exactly one pending task, so repeated calls do not stack broadcasts.
	 */
	public void startAutoMessageTask() {
		stopAutoMessageTask();
		scheduleNextBroadcast(getDelayTicksForCurrentIndex());
	}

	private void scheduleNextBroadcast(long delayTicks) {
		// Ends the reschedule chain once the plugin is disabled.
		if (!isEnabled()) {
			return;
		}

		// The interval at index i is the wait before message i is sent: with intervals [60, 300]
		// and index 0 it waits 1200 ticks, sends message 0, moves to index 1, then waits 6000
		// ticks.
		broadcastTask = Bukkit.getScheduler().runTaskLater(this, () -> {
			// While disabled the task keeps rescheduling but sends nothing and leaves the index
			// where it is.
			if (messageEnabled && !autoMessages.isEmpty()) {
				String message = autoMessages.get(nextMessageIndex);
				String formatted = colorize(message);

				for (Player player : Bukkit.getOnlinePlayers()) {
					player.sendMessage(formatted);
				}

				nextMessageIndex = (nextMessageIndex + 1) % autoMessages.size();
			}

			scheduleNextBroadcast(getDelayTicksForCurrentIndex());
		}, Math.max(1L, delayTicks));
	}

	private long getDelayTicksForCurrentIndex() {
		if (autoMessages.isEmpty()) {
			return Math.max(1L, intervalSeconds) * 20L;
		}

		return getDelayTicksForIndex(nextMessageIndex);
	}

	/**
	 * Converts seconds to ticks at 20 per second, falling back to the global interval when the
	 * index has no entry.
	 */
	private long getDelayTicksForIndex(int index) {
		long seconds = intervalSeconds;
		if (index >= 0 && index < messageIntervals.size()) {
			seconds = messageIntervals.get(index);
		}
		return Math.max(1L, seconds) * 20L;
	}

	private void stopAutoMessageTask() {
		if (broadcastTask != null) {
			broadcastTask.cancel();
			broadcastTask = null;
		}
	}

	/**
	 * autoMessage mirrors message #1, which loadPluginData reads back when the messages list is
	 * empty.
	 */
	public void savePluginData() {
		getConfig().set("messages", autoMessages);
		getConfig().set("messageIntervals", messageIntervals);
		getConfig().set("autoMessage", autoMessages.isEmpty() ? DEFAULT_MESSAGE : autoMessages.get(0));
		getConfig().set("enabled", messageEnabled);
		getConfig().set("intervalSeconds", intervalSeconds);
		getConfig().set("nextMessageIndex", nextMessageIndex);
		saveConfig();
	}

	private void loadPluginData() {
		// Copies bundled default values into the loaded config and writes them to the file.
		getConfig().options().copyDefaults(true);
		saveConfig();

		List<String> configuredMessages = getConfig().getStringList("messages");
		if (configuredMessages.isEmpty()) {
			String legacyMessage = Objects.requireNonNull(getConfig().getString("autoMessage", DEFAULT_MESSAGE));
			configuredMessages = new ArrayList<>();
			configuredMessages.add(legacyMessage);
		}

		autoMessages = new ArrayList<>(configuredMessages);
		messageEnabled = getConfig().getBoolean("enabled", true);
		// Must be set before normalizeMessageIntervals, which pads with this value.
		intervalSeconds = Math.max(1L, getConfig().getLong("intervalSeconds", DEFAULT_INTERVAL_SECONDS));
		messageIntervals = loadConfiguredIntervals();
		normalizeMessageIntervals();
		nextMessageIndex = getConfig().getInt("nextMessageIndex", 0);

		// A saved index past the end, for example 2 after the list shrank to two messages,
		// restarts the rotation at 0.
		if (nextMessageIndex < 0 || nextMessageIndex >= autoMessages.size()) {
			nextMessageIndex = 0;
		}
	}

	/**
	 * Accepts numbers and numeric strings and skips anything else, so later entries shift down:
	 * [60, "abc", 120] becomes [60, 120], giving 120 to message #2.
	 */
	private List<Long> loadConfiguredIntervals() {
		List<Long> result = new ArrayList<>();
		List<?> configured = getConfig().getList("messageIntervals");
		if (configured == null) {
			return result;
		}

		for (Object value : configured) {
			if (value instanceof Number) {
				result.add(Math.max(1L, ((Number) value).longValue()));
				continue;
			}
			if (value instanceof String) {
				try {
					result.add(Math.max(1L, Long.parseLong((String) value)));
				} catch (NumberFormatException ignored) {
					// Ignore invalid values and fill missing indexes later.
				}
			}
		}

		return result;
	}

	/**
	 * Pads with the global interval and trims extras, so three messages with [60] and a global 300
	 * give [60, 300, 300].
	 */
	private void normalizeMessageIntervals() {
		if (messageIntervals == null) {
			messageIntervals = new ArrayList<>();
		}

		while (messageIntervals.size() < autoMessages.size()) {
			messageIntervals.add(intervalSeconds);
		}

		while (messageIntervals.size() > autoMessages.size()) {
			messageIntervals.remove(messageIntervals.size() - 1);
		}

		for (int i = 0; i < messageIntervals.size(); i++) {
			messageIntervals.set(i, Math.max(1L, messageIntervals.get(i)));
		}
	}

	/**
	 * Reads the file again, replacing the lists, then restarts the task so the new delays apply to
	 * the pending wait.
	 */
	public void reloadPluginData() {
		reloadConfig();
		loadPluginData();
		startAutoMessageTask();
	}

	public String getNextMessageForPreview() {
		if (autoMessages.isEmpty()) {
			return DEFAULT_MESSAGE;
		}

		return autoMessages.get(nextMessageIndex);
	}

	public int getMessageCount() {
		return autoMessages.size();
	}

	public List<String> getMessages() {
		return new ArrayList<>(autoMessages);
	}

	public List<Long> getMessageIntervals() {
		return new ArrayList<>(messageIntervals);
	}

	/**
	 * Zero-based and unchecked; callers validate the index against getMessageCount first.
	 */
	public String getMessageAt(int index) {
		return autoMessages.get(index);
	}

	public void setPrimaryMessage(String autoMessage) {
		String normalized = autoMessage.trim();
		// Adding to both lists keeps them the same length.
		if (autoMessages.isEmpty()) {
			autoMessages.add(normalized);
			messageIntervals.add(intervalSeconds);
		} else {
			autoMessages.set(0, normalized);
		}

		if (nextMessageIndex >= autoMessages.size()) {
			nextMessageIndex = 0;
		}
	}

	public void setMessageAt(int index, String autoMessage) {
		autoMessages.set(index, autoMessage.trim());
	}

	/**
	 * The new message takes the current global interval and airs when the rotation reaches it.
	 */
	public void addMessage(String autoMessage) {
		autoMessages.add(autoMessage.trim());
		messageIntervals.add(intervalSeconds);
	}

	public boolean isMessageEnabled() {
		return messageEnabled;
	}

	public void setMessageEnabled(boolean messageEnabled) {
		this.messageEnabled = messageEnabled;
	}

	public long getIntervalSeconds() {
		return intervalSeconds;
	}

	public long getIntervalSecondsAt(int index) {
		return messageIntervals.get(index);
	}

	/**
	 * Changes only the default; intervals already stored per message stay as they are.
	 */
	public void setIntervalSeconds(long intervalSeconds) {
		this.intervalSeconds = Math.max(1L, intervalSeconds);
	}

	public void setIntervalSecondsAt(int index, long intervalSeconds) {
		messageIntervals.set(index, Math.max(1L, intervalSeconds));
	}

	public void setIntervalSecondsForAll(long intervalSeconds) {
		long normalized = Math.max(1L, intervalSeconds);
		this.intervalSeconds = normalized;
		for (int i = 0; i < messageIntervals.size(); i++) {
			messageIntervals.set(i, normalized);
		}
	}

	/**
	 * Every ampersand becomes a section sign, including one meant as plain text.
	 */
	public static String colorize(String text) {
		return text.replace('&', '\u00A7');
	}
}
