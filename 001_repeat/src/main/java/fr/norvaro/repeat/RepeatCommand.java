/*
 * Runs and tab-completes the plugin's commands through a single instance that dispatches on the
 * command's registered name, and refuses any sender who is not an operator. Handlers take
 * one-based indexes from the user, check them against the current message count, convert them to
 * zero-based before calling Main, then save and reply. Interval changes also restart the broadcast
 * task so the new delay replaces the wait already pending. Tab completion offers message indexes
 * and a few preset second values.
 */
package fr.norvaro.repeat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class RepeatCommand implements CommandExecutor, TabCompleter {
	private final Main plugin;

	public RepeatCommand(Main plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!sender.isOp()) {
			sender.sendMessage(ChatColor.RED + "Only operators can use this command.");
			return true;
		}

		// Dispatching on the registered name rather than the typed label lets aliases reach the
		// same handler.
		String commandName = command.getName().toLowerCase();
		switch (commandName) {
			case "setmessage":
				return handleSetMessage(sender, args);
			case "addmessages":
			case "addmessage":
				return handleAddMessage(sender, args);
			case "testmessage":
				return handleTestMessage(sender);
			case "testemessages":
				return handleTestSelectedMessage(sender, args);
			case "listemessage":
				return handleListMessage(sender);
			case "repeatreload":
				return handleReload(sender);
			case "togglemessage":
				return handleToggleMessage(sender);
			case "setinterval":
				return handleSetInterval(sender, args);
			case "repeathelp":
				return handleHelp(sender);
			// Returning false makes Bukkit show the command's usage text from plugin.yml.
			default:
				return false;
		}
	}

	private boolean handleSetMessage(CommandSender sender, String[] args) {
		if (args.length == 0) {
			sender.sendMessage(ChatColor.RED + "Usage: /setmessage <message>");
			sender.sendMessage(ChatColor.GRAY + "or: /setmessage <index> <message>");
			return true;
		}

		// The index form needs a number and at least one more word: "/setmessage 2 Hello world"
		// edits message #2, while "/setmessage 2" alone sets the primary message to "2".
		if (args.length >= 2 && isInteger(args[0])) {
			int oneBasedIndex = Integer.parseInt(args[0]);
			int messageCount = plugin.getMessageCount();

			// Checked before the range test so the reply names the empty list rather than a bad
			// index.
			if (messageCount == 0) {
				sender.sendMessage(ChatColor.RED + "No messages are configured.");
				return true;
			}

			if (oneBasedIndex <= 0 || oneBasedIndex > messageCount) {
				sender.sendMessage(ChatColor.RED + "Invalid index. Use /listemessage to see valid indexes.");
				return true;
			}

			String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
			plugin.setMessageAt(oneBasedIndex - 1, message);
			plugin.savePluginData();
			sender.sendMessage(ChatColor.GREEN + "Message #" + oneBasedIndex + " updated.");
			return true;
		}

		// A number too large for an int fails isInteger, so it also falls through to here and
		// becomes part of the primary message text.
		String message = String.join(" ", args).trim();
		plugin.setPrimaryMessage(message);
		plugin.savePluginData();
		sender.sendMessage(ChatColor.GREEN + "Primary auto message updated.");
		return true;
	}

	private boolean handleAddMessage(CommandSender sender, String[] args) {
		if (args.length == 0) {
			sender.sendMessage(ChatColor.RED + "Usage: /addmessages <message>");
			return true;
		}

		// Arguments are rejoined with single spaces, so runs of spaces in the typed text collapse.
		String message = String.join(" ", args).trim();
		plugin.addMessage(message);
		plugin.savePluginData();
		sender.sendMessage(ChatColor.GREEN + "Message added. Total messages: " + plugin.getMessageCount() + ".");
		return true;
	}

	private boolean handleTestMessage(CommandSender sender) {
		// Sends only to the sender and does not advance the rotation.
		String preview = plugin.getNextMessageForPreview();
		sender.sendMessage(ChatColor.GREEN + "Test message preview:");
		sender.sendMessage(Main.colorize(preview));
		return true;
	}

	private boolean handleTestSelectedMessage(CommandSender sender, String[] args) {
		// Extra words are rejected rather than ignored.
		if (args.length != 1) {
			sender.sendMessage(ChatColor.RED + "Usage: /testemessages <index>");
			return true;
		}

		int oneBasedIndex;
		try {
			oneBasedIndex = Integer.parseInt(args[0]);
		} catch (NumberFormatException exception) {
			sender.sendMessage(ChatColor.RED + "You must enter a valid message index.");
			return true;
		}

		int messageCount = plugin.getMessageCount();
		if (messageCount == 0) {
			sender.sendMessage(ChatColor.RED + "No messages are configured.");
			return true;
		}

		if (oneBasedIndex <= 0 || oneBasedIndex > messageCount) {
			sender.sendMessage(ChatColor.RED + "Invalid index. Use /listemessage to see valid indexes.");
			return true;
		}

		String selected = plugin.getMessageAt(oneBasedIndex - 1);
		sender.sendMessage(ChatColor.GREEN + "Test message #" + oneBasedIndex + ":");
		sender.sendMessage(Main.colorize(selected));
		return true;
	}

	private boolean handleListMessage(CommandSender sender) {
		List<String> messages = plugin.getMessages();
		// intervals.get(i) relies on both lists having the same length, which Main maintains.
		List<Long> intervals = plugin.getMessageIntervals();
		if (messages.isEmpty()) {
			sender.sendMessage(ChatColor.RED + "No messages are configured.");
			return true;
		}

		sender.sendMessage(ChatColor.GOLD + "Configured messages:");
		for (int i = 0; i < messages.size(); i++) {
			long interval = intervals.get(i);
			// The raw text is shown, so ampersand codes stay visible instead of being turned into
			// colors.
			sender.sendMessage(ChatColor.WHITE + String.valueOf(i + 1) + ". " + ChatColor.GRAY + messages.get(i)
					+ " " + ChatColor.DARK_GRAY + "(" + interval + "s)");
		}
		return true;
	}

	private boolean handleToggleMessage(CommandSender sender) {
		boolean newState = !plugin.isMessageEnabled();
		// The task is not restarted; the running task reads the flag each time it fires.
		plugin.setMessageEnabled(newState);
		plugin.savePluginData();
		sender.sendMessage(ChatColor.GREEN + "Auto messages " + (newState ? "enabled" : "disabled") + ".");
		return true;
	}

	private boolean handleReload(CommandSender sender) {
		plugin.reloadPluginData();
		sender.sendMessage(ChatColor.GREEN + "Repeat configuration reloaded.");
		return true;
	}

	private boolean handleSetInterval(CommandSender sender, String[] args) {
		if (args.length != 1 && args.length != 2) {
			sender.sendMessage(ChatColor.RED + "Usage: /setinterval <seconds>");
			sender.sendMessage(ChatColor.GRAY + "or: /setinterval <index> <seconds>");
			return true;
		}

		// A single argument is always read as seconds for every message, so "/setinterval 2" sets
		// all intervals to 2 seconds, not an index.
		if (args.length == 1) {
			long intervalSeconds;
			try {
				intervalSeconds = Long.parseLong(args[0]);
			} catch (NumberFormatException exception) {
				sender.sendMessage(ChatColor.RED + "You must enter a valid number.");
				return true;
			}

			if (intervalSeconds <= 0L) {
				sender.sendMessage(ChatColor.RED + "The number must be greater than 0.");
				return true;
			}

			plugin.setIntervalSecondsForAll(intervalSeconds);
			// Restarting cancels the pending broadcast, so the full new delay is counted from now.
			plugin.startAutoMessageTask();
			plugin.savePluginData();
			sender.sendMessage(ChatColor.GREEN + "Interval updated for all messages: " + intervalSeconds + "s.");
			return true;
		}

		int oneBasedIndex;
		long intervalSeconds;
		try {
			oneBasedIndex = Integer.parseInt(args[0]);
			intervalSeconds = Long.parseLong(args[1]);
		} catch (NumberFormatException exception) {
			sender.sendMessage(ChatColor.RED + "Usage: /setinterval <index> <seconds>");
			return true;
		}

		// The index is validated before the seconds, so a bad index is reported even when the
		// seconds are also invalid.
		if (oneBasedIndex <= 0 || oneBasedIndex > plugin.getMessageCount()) {
			sender.sendMessage(ChatColor.RED + "Invalid index. Use /listemessage to see valid indexes.");
			return true;
		}

		if (intervalSeconds <= 0L) {
			sender.sendMessage(ChatColor.RED + "The number must be greater than 0.");
			return true;
		}

		// For "/setinterval 2 45", message #2 now waits 45 seconds, which Main schedules as 900
		// ticks.
		plugin.setIntervalSecondsAt(oneBasedIndex - 1, intervalSeconds);
		plugin.startAutoMessageTask();
		plugin.savePluginData();
		sender.sendMessage(ChatColor.GREEN + "Interval for message #" + oneBasedIndex + " updated: " + intervalSeconds + "s.");
		return true;
	}

	private boolean handleHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.GOLD + "Repeat Help");
		sender.sendMessage(ChatColor.WHITE + "/setmessage <message> " + ChatColor.GRAY + "- Sets the primary auto message (#1)");
		sender.sendMessage(ChatColor.WHITE + "/setmessage <index> <message> " + ChatColor.GRAY + "- Edits a specific message");
		sender.sendMessage(ChatColor.WHITE + "/addmessages <message> " + ChatColor.GRAY + "- Adds an extra message to rotation");
		sender.sendMessage(ChatColor.WHITE + "/testmessage " + ChatColor.GRAY + "- Sends the next scheduled message to you");
		sender.sendMessage(ChatColor.WHITE + "/testemessages <index> " + ChatColor.GRAY + "- Tests a specific saved message");
		sender.sendMessage(ChatColor.WHITE + "/listemessage " + ChatColor.GRAY + "- Lists all saved messages");
		sender.sendMessage(ChatColor.WHITE + "/repeatreload " + ChatColor.GRAY + "- Reloads messages and settings from config");
		sender.sendMessage(ChatColor.WHITE + "/togglemessage " + ChatColor.GRAY + "- Enables or disables auto messages");
		sender.sendMessage(ChatColor.WHITE + "/setinterval <seconds> " + ChatColor.GRAY + "- Changes interval for all messages");
		sender.sendMessage(ChatColor.WHITE + "/setinterval <index> <seconds> " + ChatColor.GRAY + "- Changes interval for one message");
		sender.sendMessage(ChatColor.WHITE + "/repeathelp " + ChatColor.GRAY + "- Shows this help");
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		String commandName = command.getName().toLowerCase();

		if ("setinterval".equals(commandName) && args.length == 1) {
			// The first argument may be seconds or an index, so both are offered: with three
			// messages "3" matches "30", "300" and "3".
			List<String> suggestions = new ArrayList<>(List.of("30", "60", "120", "300"));
			int count = plugin.getMessageCount();
			for (int i = 1; i <= count; i++) {
				suggestions.add(String.valueOf(i));
			}
			return filterByPrefix(suggestions, args[0]);
		}

		// Second-argument presets appear only when the first argument parsed as an index.
		if ("setinterval".equals(commandName) && args.length == 2 && isInteger(args[0])) {
			List<String> suggestions = List.of("30", "60", "120", "300");
			return filterByPrefix(suggestions, args[1]);
		}

		if ("setmessage".equals(commandName) && args.length == 1) {
			List<String> suggestions = new ArrayList<>();
			int count = plugin.getMessageCount();
			for (int i = 1; i <= count; i++) {
				suggestions.add(String.valueOf(i));
			}
			return filterByPrefix(suggestions, args[0]);
		}

		if ("testemessages".equals(commandName) && args.length == 1) {
			List<String> suggestions = new ArrayList<>();
			int count = plugin.getMessageCount();
			for (int i = 1; i <= count; i++) {
				suggestions.add(String.valueOf(i));
			}
			return filterByPrefix(suggestions, args[0]);
		}

		return Collections.emptyList();
	}

	/**
	 * An empty prefix matches every suggestion; lowercasing has no effect on these all-digit
	 * values.
	 */
	private List<String> filterByPrefix(List<String> source, String typed) {
		String prefix = typed.toLowerCase();
		List<String> result = new ArrayList<>();
		for (String value : source) {
			if (value.startsWith(prefix)) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Values outside the int range count as non-integers, so they never select the index form.
	 */
	private boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException exception) {
			return false;
		}
	}
}
