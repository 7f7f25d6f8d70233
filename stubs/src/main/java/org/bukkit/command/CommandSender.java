// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
