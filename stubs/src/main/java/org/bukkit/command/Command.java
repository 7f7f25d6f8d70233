// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
