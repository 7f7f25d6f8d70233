/*
 * Implements the admin command layer of a repeating-message plugin: one /repeat command with
 * subcommands, plus standalone legacy command names that reach the same handlers. onCommand checks
 * the repeat.admin permission, then either takes the first argument as the subcommand or maps the
 * legacy command name to its short action, and dispatch hands the remaining arguments to a
 * handler. Handlers parse and validate arguments, change state through the Main plugin, call
 * savePluginData, and reply with prefixed, colorized text. Users see 1-based message indexes,
 * which are converted to 0-based before any plugin call. Tab completion follows the same routing
 * and filters suggestions by a case-insensitive prefix.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command layer for repeat configuration.
 */
public class RepeatCommand implements CommandExecutor, TabCompleter {

	/**
	 * Every read and write of messages, settings, persistence and the broadcast task goes through
	 * this plugin instance.
	 */
	private final Main plugin;

	public RepeatCommand(Main plugin) {
		this.plugin = plugin;
	}

	/**
	 * Every branch returns true, including error and usage replies, so Bukkit never falls back to
	 * printing the command's own usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// The permission check comes before any routing, so it covers the legacy command names as
		// well as /repeat.
		if (!sender.hasPermission("repeat.admin")) {
			send(sender, "&cYou don't have permission to use this command.");
			return true;
		}
		// Lowercasing with Locale.ROOT keeps name matching independent of the server's default
		// locale.
		String cmd = command.getName().toLowerCase(Locale.ROOT);
		if ("repeat".equals(cmd)) {
			if (args.length == 0) {
				return handleHelp(sender);
			}
			// The first argument becomes the action and is removed from the array; for example
			// "/repeat Add bossbar Hi" dispatches "add" with ["bossbar", "Hi"].
			return dispatch(sender, args[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(args, 1, args.length));
		}
		// A legacy command keeps all of its arguments; for example "/setinterval 2 60" becomes
		// action "interval" with ["2", "60"].
		return dispatch(sender, mapLegacyCommand(cmd), args);
	}

	/**
	 * Both short and long names are accepted here, because a long name can also arrive as the
	 * first argument of /repeat without passing through mapLegacyCommand.
	 */
	private boolean dispatch(CommandSender sender, String action, String[] args) {
		return switch (action) {
			case "set", "setmessage" -> handleSetMessage(sender, args);
			case "add", "addmessages", "addmessage" -> handleAddMessage(sender, args);
			case "remove", "removemessage" -> handleRemoveMessage(sender, args);
			case "clear", "clearmessages" -> handleClearMessages(sender, args);
			case "move", "movemessage" -> handleMoveMessage(sender, args);
			case "test", "testmessage", "testemessages" -> handleTest(sender, args);
			case "list", "listemessage" -> handleListMessage(sender);
			case "reload", "repeatreload" -> handleReload(sender);
			case "toggle", "togglemessage" -> handleToggleMessage(sender);
			case "interval", "setinterval" -> handleSetInterval(sender, args);
			case "delivery", "setdelivery" -> handleSetDelivery(sender, args);
			case "worlds", "setworlds" -> handleSetWorlds(sender, args);
			case "minplayers", "setminplayers" -> handleSetMinPlayers(sender, args);
			case "bossbar", "setbossbar" -> handleSetBossBar(sender, args);
			case "status", "repeatstatus" -> handleStatus(sender);
			case "help", "repeathelp" -> handleHelp(sender);
			default -> {
				send(sender, "&cUnknown subcommand. Use &f/repeat help&c.");
				yield true;
			}
		};
	}

	/**
	 * Translates a legacy command name to its short action, and returns any other name unchanged.
	 * Dispatch would accept the long names anyway, but tab completion only recognizes the short
	 * ones, so this mapping is what lets legacy commands get suggestions.
	 */
	private String mapLegacyCommand(String cmd) {
		return switch (cmd) {
			case "setmessage" -> "set";
			case "addmessages", "addmessage" -> "add";
			case "removemessage" -> "remove";
			case "clearmessages" -> "clear";
			case "movemessage" -> "move";
			case "testmessage", "testemessages" -> "test";
			case "listemessage" -> "list";
			case "repeatreload" -> "reload";
			case "togglemessage" -> "toggle";
			case "setinterval" -> "interval";
			case "setdelivery" -> "delivery";
			case "setworlds" -> "worlds";
			case "setminplayers" -> "minplayers";
			case "setbossbar" -> "bossbar";
			case "repeatstatus" -> "status";
			case "repeathelp" -> "help";
			default -> cmd;
		};
	}

	/**
	 * The indexed form is used only when there are at least two words and the first one parses as
	 * an int. A lone number, as in "/repeat set 5", falls through and makes "5" the primary
	 * message.
	 */
	private boolean handleSetMessage(CommandSender sender, String[] args) {
		if (args.length == 0) {
			send(sender, "&cUsage: &f/repeat set <message>");
			send(sender, "&7Or: &f/repeat set <index> <message>");
			return true;
		}
		if (args.length >= 2 && isInteger(args[0])) {
			int index = Integer.parseInt(args[0]);
			if (!isValidIndex(sender, index)) {
				return true;
			}
			String newMessage = join(args, 1);
			// The user's 1-based index is converted to the plugin's 0-based position; isValidIndex
			// has already bounded it to 1..count.
			plugin.setMessageAt(index - 1, newMessage);
			plugin.savePluginData();
			send(sender, "&aMessage &f#" + index + " &aupdated.");
			return true;
		}

		// With no index, the whole argument text replaces the message the reply calls #1.
		plugin.setPrimaryMessage(join(args, 0));
		plugin.savePluginData();
		send(sender, "&aPrimary message updated (&f#1&a).");
		return true;
	}

	/**
	 * A leading delivery mode word is treated as the mode only when text follows it. "/repeat add
	 * bossbar" alone therefore adds the word "bossbar" as message text through the one-argument
	 * addMessage.
	 */
	private boolean handleAddMessage(CommandSender sender, String[] args) {
		if (args.length == 0) {
			send(sender, "&cUsage: &f/repeat add <message>");
			send(sender, "&7Or: &f/repeat add bossbar <message>");
			return true;
		}

		if (args.length >= 2 && DeliveryMode.isKnown(args[0])) {
			DeliveryMode mode = DeliveryMode.fromString(args[0]);
			String message = join(args, 1);
			plugin.addMessage(message, mode);
			plugin.savePluginData();
			send(sender, "&aMessage added as &f" + MessageEntry.formatDelivery(mode)
					+ "&a. Total: &f" + plugin.getMessageCount() + "&a.");
			return true;
		}

		plugin.addMessage(join(args, 0));
		plugin.savePluginData();
		send(sender, "&aMessage added. Total: &f" + plugin.getMessageCount() + "&a.");
		return true;
	}

	/**
	 * Takes exactly one index. After removal the data is saved and the auto-message task is
	 * restarted, in the same way clear and interval changes restart it.
	 */
	private boolean handleRemoveMessage(CommandSender sender, String[] args) {
		if (args.length != 1) {
			send(sender, "&cUsage: &f/repeat remove <index>");
			return true;
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		plugin.removeMessageAt(index - 1);
		plugin.savePluginData();
		plugin.startAutoMessageTask();
		send(sender, "&aMessage &f#" + index + " &aremoved.");
		return true;
	}

	/**
	 * The empty check comes first, so with no messages the user is not asked to confirm. Otherwise
	 * the literal word "confirm", in any case, must be the only argument.
	 */
	private boolean handleClearMessages(CommandSender sender, String[] args) {
		if (plugin.getMessageCount() == 0) {
			send(sender, "&cNo messages are configured.");
			return true;
		}
		if (args.length != 1 || !"confirm".equalsIgnoreCase(args[0])) {
			send(sender, "&cUsage: &f/repeat clear confirm");
			send(sender, "&7This will delete all &f" + plugin.getMessageCount() + " &7configured messages.");
			return true;
		}
		plugin.clearMessages();
		plugin.savePluginData();
		plugin.startAutoMessageTask();
		send(sender, "&aAll messages have been cleared.");
		return true;
	}

	/**
	 * Both indexes are parsed before either is checked, so two bad numbers produce two error
	 * replies. Both must fall within the current count; from and to may be equal.
	 */
	private boolean handleMoveMessage(CommandSender sender, String[] args) {
		if (args.length != 2) {
			send(sender, "&cUsage: &f/repeat move <from> <to>");
			return true;
		}
		Integer from = parseIndexArg(sender, args[0]);
		Integer to = parseIndexArg(sender, args[1]);
		if (from == null || to == null) {
			return true;
		}
		if (!isValidIndex(sender, from) || !isValidIndex(sender, to)) {
			return true;
		}
		plugin.moveMessage(from - 1, to - 1);
		plugin.savePluginData();
		send(sender, "&aMoved message &f#" + from + " &ato position &f#" + to + "&a.");
		return true;
	}

	/**
	 * With no argument it previews the entry the plugin reports as next, labelled with
	 * getNextMessageIndex() + 1. With one argument it previews that 1-based index; more arguments
	 * print the usage.
	 */
	private boolean handleTest(CommandSender sender, String[] args) {
		if (args.length == 0) {
			MessageEntry entry = plugin.getNextEntryForPreview();
			send(sender, "&aNext message preview (&f#" + (plugin.getNextMessageIndex() + 1) + "&a):");
			sendPreview(sender, entry);
			return true;
		}
		if (args.length != 1) {
			send(sender, "&cUsage: &f/repeat test [index]");
			return true;
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		MessageEntry entry = plugin.getLiveEntryAt(index - 1);
		send(sender, "&aMessage &f#" + index + " &apreview:");
		sendPreview(sender, entry);
		return true;
	}

	/**
	 * Prints a one-line summary of delivery, interval and worlds (plus the bossbar summary for
	 * boss bar entries), then asks the plugin to render the entry for the sender. Players receive
	 * an extra note for non-chat modes, because an action bar or boss bar preview appears outside
	 * the chat window.
	 */
	private void sendPreview(CommandSender sender, MessageEntry entry) {
		send(sender, "&7delivery &f" + MessageEntry.formatDelivery(entry.getDeliveryMode())
				+ " &8| &7interval &f" + entry.getIntervalSeconds() + "s"
				+ " &8| &7worlds &f" + MessageEntry.formatWorlds(entry.getWorlds()));
		if (entry.getDeliveryMode() == DeliveryMode.BOSS_BAR) {
			send(sender, "&7bossbar &f" + entry.getBossBarSettings().summary());
		}
		plugin.preview(sender, entry);
		if (sender instanceof Player && entry.getDeliveryMode() != DeliveryMode.CHAT) {
			send(sender, "&7(" + entry.getDeliveryMode().displayName() + " preview sent)");
		}
	}

	/**
	 * Each entry prints a header, then its raw text and a colorized preview. The entry at the
	 * plugin's next index gets a "(next)" tag.
	 */
	private boolean handleListMessage(CommandSender sender) {
		List<MessageEntry> entries = plugin.getEntries();
		if (entries.isEmpty()) {
			send(sender, "&cNo messages are configured.");
			return true;
		}
		send(sender, "&eConfigured messages &7(" + entries.size() + ")&e:");
		sender.sendMessage(SEP);
		int nextIndex = plugin.getNextMessageIndex();
		for (int i = 0; i < entries.size(); i++) {
			MessageEntry entry = entries.get(i);
			sender.sendMessage(TextUtils.colorize("&6#" + (i + 1)
					+ (i == nextIndex ? " &a(next)" : "")
					+ " &8| &7interval &f" + entry.getIntervalSeconds() + "s"
					+ " &8| &7delivery &f" + MessageEntry.formatDelivery(entry.getDeliveryMode())
					+ " &8| &7worlds &f" + MessageEntry.formatWorlds(entry.getWorlds())));
			if (entry.getDeliveryMode() == DeliveryMode.BOSS_BAR) {
				sender.sendMessage(TextUtils.colorize("&7bossbar &f" + entry.getBossBarSettings().summary()));
			}
			// The label is colorized but the message is appended unchanged, so its & codes stay
			// visible for copying into /repeat set.
			sender.sendMessage(TextUtils.colorize("&8raw &7(&fedit&7): &f") + entry.getMessage());
			sender.sendMessage(TextUtils.colorize("&8preview: &r") + TextUtils.colorize(entry.getMessage()));
			// Separators go between entries only, not after the last one.
			if (i < entries.size() - 1) {
				sender.sendMessage(SEP);
			}
		}
		return true;
	}

	/**
	 * Flips the current enabled flag and saves it. The broadcast task is not restarted here.
	 */
	private boolean handleToggleMessage(CommandSender sender) {
		boolean enabled = !plugin.isMessageEnabled();
		plugin.setMessageEnabled(enabled);
		plugin.savePluginData();
		send(sender, "&aAuto messages " + (enabled ? "&aenabled" : "&cdisabled") + "&a.");
		return true;
	}

	private boolean handleReload(CommandSender sender) {
		plugin.reloadPluginData();
		send(sender, "&aConfiguration reloaded.");
		return true;
	}

	/**
	 * One argument sets the interval for every message; two arguments set it for the one at the
	 * given index.
	 */
	private boolean handleSetInterval(CommandSender sender, String[] args) {
		if (args.length != 1 && args.length != 2) {
			send(sender, "&cUsage: &f/repeat interval <seconds>");
			send(sender, "&7Or: &f/repeat interval <index> <seconds>");
			return true;
		}
		if (args.length == 1) {
			// parsePositiveLong has already replied on failure and returns -1 as a sentinel. -1
			// cannot be a real value, because zero and negative numbers are rejected.
			long seconds = parsePositiveLong(sender, args[0]);
			if (seconds < 0) {
				return true;
			}
			plugin.setIntervalSecondsForAll(seconds);
			// The task is restarted so the new interval is picked up, and only then is the data
			// saved.
			plugin.startAutoMessageTask();
			plugin.savePluginData();
			send(sender, "&aInterval updated for all messages: &f" + seconds + "s&a.");
			return true;
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		long seconds = parsePositiveLong(sender, args[1]);
		if (seconds < 0) {
			return true;
		}
		plugin.setIntervalSecondsAt(index - 1, seconds);
		plugin.startAutoMessageTask();
		plugin.savePluginData();
		send(sender, "&aInterval for message &f#" + index + " &aupdated: &f" + seconds + "s&a.");
		return true;
	}

	/**
	 * The index is validated before the mode, so a bad index is reported even when the mode word
	 * is also wrong.
	 */
	private boolean handleSetDelivery(CommandSender sender, String[] args) {
		if (args.length != 1 && args.length != 2) {
			send(sender, "&cUsage: &f/repeat delivery <chat|actionbar|bossbar>");
			send(sender, "&7Or: &f/repeat delivery <index> <chat|actionbar|bossbar>");
			return true;
		}
		if (args.length == 1) {
			DeliveryMode mode = parseDeliveryMode(sender, args[0]);
			if (mode == null) {
				return true;
			}
			plugin.setDeliveryModeForAll(mode);
			plugin.savePluginData();
			send(sender, "&aDelivery mode updated for all messages: &f"
					+ MessageEntry.formatDelivery(mode) + "&a.");
			return true;
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		DeliveryMode mode = parseDeliveryMode(sender, args[1]);
		if (mode == null) {
			return true;
		}
		plugin.setDeliveryModeAt(index - 1, mode);
		plugin.savePluginData();
		send(sender, "&aDelivery mode for message &f#" + index + " &aupdated: &f"
				+ MessageEntry.formatDelivery(mode) + "&a.");
		return true;
	}

	/**
	 * One argument applies the world filter to all messages. Two or more arguments read the first
	 * as an index and the second as the world list.
	 */
	private boolean handleSetWorlds(CommandSender sender, String[] args) {
		if (args.length == 0) {
			send(sender, "&cUsage: &f/repeat worlds all");
			send(sender, "&7Or: &f/repeat worlds <world1,world2,...>");
			send(sender, "&7Or: &f/repeat worlds <index> <world1,world2,...|all>");
			return true;
		}
		if (args.length == 1) {
			// "all" becomes an empty list, which MessageEntry.formatWorlds formats for display.
			// World names are not checked against the loaded worlds.
			List<String> worlds = parseWorldsArgument(args[0]);
			plugin.setWorldsForAll(worlds);
			plugin.savePluginData();
			send(sender, "&aWorld filter updated for all messages: &f"
					+ MessageEntry.formatWorlds(worlds) + "&a.");
			return true;
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		List<String> worlds = parseWorldsArgument(args[1]);
		plugin.setWorldsAt(index - 1, worlds);
		plugin.savePluginData();
		send(sender, "&aWorld filter for message &f#" + index + " &aupdated: &f"
				+ MessageEntry.formatWorlds(worlds) + "&a.");
		return true;
	}

	/**
	 * Zero is accepted, and so is a count above the server's player limit; only negative values
	 * and non-numbers are rejected.
	 */
	private boolean handleSetMinPlayers(CommandSender sender, String[] args) {
		if (args.length != 1) {
			send(sender, "&cUsage: &f/repeat minplayers <count>");
			return true;
		}
		int value;
		try {
			value = Integer.parseInt(args[0]);
		} catch (NumberFormatException e) {
			send(sender, "&cYou must enter a valid number.");
			return true;
		}
		if (value < 0) {
			send(sender, "&cThe number must be 0 or greater.");
			return true;
		}
		plugin.setMinPlayers(value);
		plugin.savePluginData();
		send(sender, "&aMinimum players required to broadcast: &f" + value + "&a.");
		return true;
	}

	/**
	 * The forms are tried in order: "message <text>" for #1, "<index> message <text>", then
	 * property forms with two words (all messages) or three words (one index). Examples: "bossbar
	 * color red" updates every entry; "bossbar 2 color red" updates #2; "bossbar 2 red" has two
	 * words with a numeric first, so it prints usage.
	 */
	private boolean handleSetBossBar(CommandSender sender, String[] args) {
		if (args.length == 0) {
			sendBossBarUsage(sender);
			return true;
		}

		if (isBossBarMessageProperty(args[0])) {
			if (args.length < 2) {
				send(sender, "&cUsage: &f/repeat bossbar message <texte>");
				return true;
			}
			return setBossBarMessage(sender, null, join(args, 1));
		}

		// isInteger is checked first, so parseIndexArg cannot fail in this branch; only the range
		// check can reject the index.
		if (isInteger(args[0]) && args.length >= 2 && isBossBarMessageProperty(args[1])) {
			Integer index = parseIndexArg(sender, args[0]);
			if (index == null || !isValidIndex(sender, index)) {
				return true;
			}
			if (args.length < 3) {
				send(sender, "&cUsage: &f/repeat bossbar <index> message <texte>");
				return true;
			}
			return setBossBarMessage(sender, index, join(args, 2));
		}

		if (args.length != 2 && args.length != 3) {
			sendBossBarUsage(sender);
			return true;
		}
		if (args.length == 2) {
			if (isInteger(args[0])) {
				sendBossBarUsage(sender);
				return true;
			}
			return applyBossBarProperty(sender, args[0], args[1], null);
		}
		Integer index = parseIndexArg(sender, args[0]);
		if (index == null || !isValidIndex(sender, index)) {
			return true;
		}
		return applyBossBarProperty(sender, args[1], args[2], index);
	}

	/**
	 * A null index targets #1. If no messages exist, #1 is created as a boss bar entry; otherwise
	 * its text is overwritten and its delivery mode is switched to boss bar. The preview re-reads
	 * the live entry after saving, so it shows the stored state.
	 */
	private boolean setBossBarMessage(CommandSender sender, Integer index, String message) {
		if (message.isBlank()) {
			send(sender, "&cThe bossbar message cannot be empty.");
			return true;
		}

		if (index == null) {
			if (plugin.getMessageCount() == 0) {
				plugin.addMessage(message, DeliveryMode.BOSS_BAR);
			} else {
				plugin.setMessageAt(0, message);
				plugin.setDeliveryModeAt(0, DeliveryMode.BOSS_BAR);
			}
			plugin.savePluginData();
			send(sender, "&aBossbar message &f#1 &aupdated.");
			send(sender, "&7Preview: &r" + TextUtils.colorize(message));
			plugin.preview(sender, plugin.getLiveEntryAt(0));
			return true;
		}

		plugin.setMessageAt(index - 1, message);
		plugin.setDeliveryModeAt(index - 1, DeliveryMode.BOSS_BAR);
		plugin.savePluginData();
		send(sender, "&aBossbar message &f#" + index + " &aupdated.");
		send(sender, "&7Preview: &r" + TextUtils.colorize(message));
		plugin.preview(sender, plugin.getLiveEntryAt(index - 1));
		return true;
	}

	/**
	 * Treats "message", "msg" and "text" as the same property, after trimming and lowercasing.
	 */
	private boolean isBossBarMessageProperty(String property) {
		String key = property.trim().toLowerCase(Locale.ROOT);
		return "message".equals(key) || "msg".equals(key) || "text".equals(key);
	}

	/**
	 * Each property is parsed into a Consumer that changes a BossBarSettings. An invalid value
	 * replies and yields null. A valid consumer is then applied either to one entry or through
	 * updateBossBarForAll to every entry.
	 */
	private boolean applyBossBarProperty(CommandSender sender, String property, String value, Integer index) {
		String key = property.trim().toLowerCase(Locale.ROOT);
		Consumer<BossBarSettings> update = switch (key) {
			case "color" -> {
				BarColor color = BossBarSettings.parseColor(value);
				if (color == null) {
					send(sender, "&cInvalid color. Use: &f" + String.join(", ", BOSSBAR_COLORS));
					yield null;
				}
				yield (BossBarSettings settings) -> settings.setColor(color);
			}
			case "style" -> {
				BarStyle style = BossBarSettings.parseStyle(value);
				if (style == null) {
					send(sender, "&cInvalid style. Use: &f" + String.join(", ", BOSSBAR_STYLES));
					yield null;
				}
				yield (BossBarSettings settings) -> settings.setStyle(style);
			}
			case "duration" -> {
				int seconds;
				try {
					seconds = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					send(sender, "&cDuration must be a number of seconds (0 = until replaced).");
					yield null;
				}
				if (seconds < 0) {
					send(sender, "&cDuration must be 0 or greater.");
					yield null;
				}
				// Zero is allowed; the error text describes it as keeping the bar until it is
				// replaced.
				yield (BossBarSettings settings) -> settings.setDurationSeconds(seconds);
			}
			case "progress" -> {
				int percent;
				try {
					percent = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					send(sender, "&cProgress must be a number between 0 and 100.");
					yield null;
				}
				if (percent < 0 || percent > 100) {
					send(sender, "&cProgress must be between 0 and 100.");
					yield null;
				}
				// A percentage becomes a fraction, for example 75 -> 0.75. The 0..100 check above
				// keeps the result within 0.0..1.0.
				yield (BossBarSettings settings) -> settings.setProgress(percent / 100.0d);
			}
			default -> {
				send(sender, "&cUnknown bossbar property. Use &fmessage&c, &fcolor&c, &fstyle&c, &fduration &cor &fprogress&c.");
				yield null;
			}
		};
		if (update == null) {
			return true;
		}
		// Applying a property to all messages needs at least one message, unlike
		// setBossBarMessage, which creates #1 when the list is empty.
		if (index == null) {
			if (plugin.getMessageCount() == 0) {
				send(sender, "&cNo messages are configured.");
				return true;
			}
			plugin.updateBossBarForAll(update);
			plugin.savePluginData();
			send(sender, "&aBossbar &f" + key + " &aupdated for all messages: &f"
					+ formatBossBarValue(key, value) + "&a.");
			return true;
		}
		plugin.updateBossBarAt(index - 1, update);
		plugin.savePluginData();
		send(sender, "&aBossbar &f" + key + " &afor message &f#" + index + " &aupdated: &f"
				+ formatBossBarValue(key, value) + "&a.");
		return true;
	}

	/**
	 * Formats the raw argument rather than the parsed value. For example duration "0" -> "until
	 * replaced", "8" -> "8s", progress "50" -> "50%", and color "RED" -> "red".
	 */
	private String formatBossBarValue(String key, String value) {
		if ("duration".equals(key)) {
			return "0".equals(value) ? "until replaced" : value + "s";
		}
		if ("progress".equals(key)) {
			return value + "%";
		}
		return value.toLowerCase(Locale.ROOT);
	}

	/**
	 * The lists of colors and styles printed here come from the same constants used in error
	 * replies and tab completion.
	 */
	private void sendBossBarUsage(CommandSender sender) {
		send(sender, "&cUsage: &f/repeat bossbar message <texte>");
		send(sender, "&7Or: &f/repeat bossbar <index> message <texte>");
		send(sender, "&7Or: &f/repeat bossbar [index] <color|style|duration> <value>");
		send(sender, "&7Colors: &f" + String.join(", ", BOSSBAR_COLORS));
		send(sender, "&7Styles: &f" + String.join(", ", BOSSBAR_STYLES));
		send(sender, "&7Duration: &fseconds &7(time for the bar to empty, then next message)");
	}

	/**
	 * The next index is shown 1-based, matching the numbers in /repeat list.
	 */
	private boolean handleStatus(CommandSender sender) {
		send(sender, "&eStatus");
		sender.sendMessage(SEP);
		sender.sendMessage(TextUtils.colorize("&7Enabled: &f" + plugin.isMessageEnabled()));
		sender.sendMessage(TextUtils.colorize("&7Messages: &f" + plugin.getMessageCount()));
		sender.sendMessage(TextUtils.colorize("&7Next index: &f#" + (plugin.getNextMessageIndex() + 1)));
		sender.sendMessage(TextUtils.colorize("&7Default interval: &f" + plugin.getDefaultIntervalSeconds() + "s"));
		sender.sendMessage(TextUtils.colorize("&7Min players: &f" + plugin.getMinPlayers()));
		sender.sendMessage(TextUtils.colorize("&7Require repeat.receive: &f" + plugin.isRequireReceivePermission()));
		sender.sendMessage(TextUtils.colorize("&7Online players: &f" + Bukkit.getOnlinePlayers().size()));
		return true;
	}

	private boolean handleHelp(CommandSender sender) {
		send(sender, "&eHelp");
		// colorize runs before formatted, so the inserted "&a", "&l", "&r" and "&#RRGGBB" are
		// shown as literal codes instead of being turned into colors.
		sender.sendMessage(PREFIX + TextUtils.colorize("&7Colors: &f%s &7&f%s &7&f%s &7hex &f%s").formatted("&a", "&l", "&r", "&#RRGGBB"));
		send(sender, "&7Placeholders: &f{online} {max} {player} {world} {server}");
		sender.sendMessage(SEP);
		send(sender, "&6Messages");
		send(sender, "&f/repeat add [chat|actionbar|bossbar] <message> &7- Add a message");
		send(sender, "&f/repeat set [index] <message> &7- Edit a message");
		send(sender, "&f/repeat remove <index> &7- Remove a message");
		send(sender, "&f/repeat move <from> <to> &7- Reorder messages");
		send(sender, "&f/repeat clear confirm &7- Delete all messages");
		send(sender, "&f/repeat list &7- List messages");
		send(sender, "&f/repeat test [index] &7- Preview a message");
		sender.sendMessage(SEP);
		send(sender, "&6Broadcast");
		send(sender, "&f/repeat toggle &7- Enable or disable auto messages");
		send(sender, "&f/repeat interval [index] <seconds> &7- Set delay");
		send(sender, "&f/repeat delivery [index] <chat|actionbar|bossbar> &7- Set display");
		send(sender, "&f/repeat worlds [index] <all|worlds> &7- Limit worlds");
		send(sender, "&f/repeat minplayers <count> &7- Minimum online players");
		sender.sendMessage(SEP);
		send(sender, "&6Bossbar");
		send(sender, "&f/repeat bossbar [index] message <texte> &7- Set bossbar text");
		send(sender, "&f/repeat bossbar [index] color <color> &7- Bar color");
		send(sender, "&f/repeat bossbar [index] style <style> &7- Bar style");
		send(sender, "&f/repeat bossbar [index] duration <seconds> &7- Time to empty the bar");
		sender.sendMessage(SEP);
		send(sender, "&6Admin");
		send(sender, "&f/repeat status &7- Show plugin status");
		send(sender, "&f/repeat reload &7- Reload config.yml");
		send(sender, "&f/repeat help &7- Show this help");
		return true;
	}

	/**
	 * Without repeat.admin, nothing is suggested. Otherwise routing matches onCommand: the first
	 * /repeat word completes against SUBCOMMANDS, and later words are passed on without it.
	 */
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (!sender.hasPermission("repeat.admin")) {
			return Collections.emptyList();
		}
		String cmd = command.getName().toLowerCase(Locale.ROOT);
		if ("repeat".equals(cmd)) {
			if (args.length == 1) {
				return filterByPrefix(SUBCOMMANDS, args[0]);
			}
			String action = args[0].toLowerCase(Locale.ROOT);
			return tabCompleteSubcommand(action, Arrays.copyOfRange(args, 1, args.length));
		}
		// Legacy commands are mapped to short actions because tabCompleteSubcommand matches only
		// short names.
		return tabCompleteSubcommand(mapLegacyCommand(cmd), args);
	}

	private List<String> tabCompleteSubcommand(String action, String[] args) {
		return switch (action) {
			// These are preset suggestions only; handleSetInterval accepts any positive number.
			case "interval" -> tabCompleteIndexed(args, List.of("30", "60", "120", "300"));
			case "delivery" -> tabCompleteIndexed(args, DELIVERY_MODES);
			case "worlds" -> tabCompleteWorlds(args);
			case "bossbar" -> tabCompleteBossBar(args);
			case "add" -> args.length == 1 ? filterByPrefix(DELIVERY_MODES, args[0]) : Collections.emptyList();
			case "clear" -> args.length == 1 ? filterByPrefix(List.of("confirm"), args[0]) : Collections.emptyList();
			// These actions take a single index, so suggestions are offered for the first word
			// only.
			case "set", "remove", "test" -> args.length == 1
					? tabCompleteIndexes(args)
					: Collections.emptyList();
			// Both the from and to positions get index suggestions.
			case "move" -> args.length == 1 || args.length == 2
					? tabCompleteIndexes(args)
					: Collections.emptyList();
			case "minplayers" -> args.length == 1
					? filterByPrefix(List.of("0", "1", "2", "5", "10"), args[0])
					: Collections.emptyList();
			default -> Collections.emptyList();
		};
	}

	/**
	 * The first word may be either a value or an index, so both are offered together; with 3
	 * messages and delivery values this gives chat, actionbar, bossbar, 1, 2, 3. A second word is
	 * suggested only after a numeric first word.
	 */
	private List<String> tabCompleteIndexed(String[] args, List<String> values) {
		if (args.length == 1) {
			List<String> options = new ArrayList<>(values);
			addIndexSuggestions(options);
			return filterByPrefix(options, args[0]);
		}
		if (args.length == 2 && isInteger(args[0])) {
			return filterByPrefix(values, args[1]);
		}
		return Collections.emptyList();
	}

	/**
	 * Offers "all" plus the names of loaded worlds. Only one name is suggested at a time, although
	 * the command accepts a comma-separated list.
	 */
	private List<String> tabCompleteWorlds(String[] args) {
		List<String> values = new ArrayList<>();
		values.add("all");
		for (World world : Bukkit.getWorlds()) {
			values.add(world.getName());
		}
		return tabCompleteIndexed(args, values);
	}

	/**
	 * The layout matches handleSetBossBar: an optional index, then a property, then a value.
	 * Values are suggested for the word after the property.
	 */
	private List<String> tabCompleteBossBar(String[] args) {
		if (args.length == 1) {
			List<String> options = new ArrayList<>(BOSSBAR_PROPERTIES);
			addIndexSuggestions(options);
			return filterByPrefix(options, args[0]);
		}
		if (isInteger(args[0])) {
			if (args.length == 2) {
				return filterByPrefix(BOSSBAR_PROPERTIES, args[1]);
			}
			if (args.length == 3) {
				return filterByPrefix(bossBarValueSuggestions(args[1]), args[2]);
			}
			return Collections.emptyList();
		}
		if (args.length == 2) {
			return filterByPrefix(bossBarValueSuggestions(args[0]), args[1]);
		}
		return Collections.emptyList();
	}

	/**
	 * The property "message" and unknown properties get no value suggestions.
	 */
	private List<String> bossBarValueSuggestions(String property) {
		return switch (property.toLowerCase(Locale.ROOT)) {
			case "color" -> BOSSBAR_COLORS;
			case "style" -> BOSSBAR_STYLES;
			case "duration" -> List.of("0", "3", "5", "8", "10");
			case "progress" -> List.of("25", "50", "75", "100");
			default -> Collections.emptyList();
		};
	}

	/**
	 * Completes whichever word is last, so move gets index suggestions for both its from and to
	 * positions.
	 */
	private List<String> tabCompleteIndexes(String[] args) {
		if (args.length != 1 && args.length != 2) {
			return Collections.emptyList();
		}
		List<String> options = new ArrayList<>();
		addIndexSuggestions(options);
		return filterByPrefix(options, args[args.length - 1]);
	}

	/**
	 * Appends "1" through the current message count, so nothing is added when the list is empty.
	 */
	private void addIndexSuggestions(List<String> options) {
		int count = plugin.getMessageCount();
		for (int i = 1; i <= count; i++) {
			options.add(String.valueOf(i));
		}
	}

	/**
	 * Splits on commas, trims each part and drops empty parts; for example "world,, nether " ->
	 * ["world", "nether"]. Duplicates are kept.
	 */
	private List<String> parseWorldsArgument(String arg) {
		if ("all".equalsIgnoreCase(arg)) {
			return Collections.emptyList();
		}
		String[] parts = arg.split(",");
		List<String> worlds = new ArrayList<>();
		for (String part : parts) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				worlds.add(trimmed);
			}
		}
		return worlds;
	}

	/**
	 * Replies and returns null for an unknown mode, which callers use as the failure signal.
	 */
	private DeliveryMode parseDeliveryMode(CommandSender sender, String arg) {
		if (!DeliveryMode.isKnown(arg)) {
			send(sender, "&cInvalid delivery mode. Use &fchat&c, &factionbar &cor &fbossbar&c.");
			return null;
		}
		return DeliveryMode.fromString(arg);
	}

	/**
	 * Returns -1 after replying for non-numeric, zero or negative input. Callers treat any
	 * negative result as "already reported".
	 */
	private long parsePositiveLong(CommandSender sender, String arg) {
		final long value;
		try {
			value = Long.parseLong(arg);
		} catch (NumberFormatException e) {
			send(sender, "&cYou must enter a valid number.");
			return -1L;
		}
		if (value <= 0) {
			send(sender, "&cThe number must be greater than 0.");
			return -1L;
		}
		return value;
	}

	/**
	 * Only parses the text; the range is checked separately by isValidIndex. A null result means
	 * the error reply was already sent.
	 */
	private Integer parseIndexArg(CommandSender sender, String arg) {
		try {
			return Integer.parseInt(arg);
		} catch (NumberFormatException e) {
			send(sender, "&cYou must enter a valid message index.");
			return null;
		}
	}

	/**
	 * Accepts 1..count in user numbering and gives a separate reply when no messages exist; for
	 * example, with 3 messages, 0 and 4 are rejected.
	 */
	private boolean isValidIndex(CommandSender sender, int index) {
		int count = plugin.getMessageCount();
		if (count == 0) {
			send(sender, "&cNo messages are configured.");
			return false;
		}
		if (index <= 0 || index > count) {
			send(sender, "&cInvalid index. Use &f/repeat list &cto see valid indexes.");
			return false;
		}
		return true;
	}

	/**
	 * Matching ignores case, but the original spelling and order are kept; an empty prefix returns
	 * every option.
	 */
	private List<String> filterByPrefix(List<String> options, String prefix) {
		String lower = prefix.toLowerCase(Locale.ROOT);
		List<String> matches = new ArrayList<>();
		for (String option : options) {
			if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
				matches.add(option);
			}
		}
		return matches;
	}

	/**
	 * Integer.parseInt accepts a leading sign, so "-1" and "+2" count as integers here; range
	 * checks are left to the callers.
	 */
	private boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Rejoins the words from startIndex onward with single spaces and trims the result; for
	 * example ["2", "Hello", "world"] from 1 -> "Hello world". Runs of spaces inside the original
	 * text are not kept.
	 */
	private String join(String[] args, int startIndex) {
		return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length)).trim();
	}

	/**
	 * Every reply sent through this method gets the colored [Repeat] prefix; lines sent directly,
	 * such as SEP and list rows, do not.
	 */
	private void send(CommandSender sender, String message) {
		sender.sendMessage(PREFIX + TextUtils.colorize(message));
	}

	/**
	 * Colorized once when the class is initialized, which happens before any instance method runs
	 * even though the field is declared at the bottom.
	 */
	private static final String PREFIX = TextUtils.colorize("&6[Repeat] &r");
	private static final String SEP = TextUtils.colorize("&8--------------------------------");

	/**
	 * First-word suggestions for /repeat; the long aliases accepted by dispatch are left out.
	 */
	private static final List<String> SUBCOMMANDS = List.of(
			"help", "status", "reload", "toggle",
			"list", "add", "set", "remove", "clear", "move", "test",
			"interval", "delivery", "worlds", "minplayers", "bossbar");

	private static final List<String> DELIVERY_MODES = List.of("chat", "actionbar", "bossbar");

	private static final List<String> BOSSBAR_PROPERTIES = List.of(
			"message", "color", "style", "duration", "progress");

	/**
	 * These names appear in invalid-color replies, in usage text and in value suggestions.
	 */
	private static final List<String> BOSSBAR_COLORS = List.of(
			"pink", "blue", "red", "green", "yellow", "purple", "white");

	private static final List<String> BOSSBAR_STYLES = List.of(
			"solid", "segmented_6", "segmented_10", "segmented_12", "segmented_20");

}
