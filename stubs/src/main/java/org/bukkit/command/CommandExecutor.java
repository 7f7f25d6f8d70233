// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
