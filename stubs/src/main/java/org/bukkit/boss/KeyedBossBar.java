// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.boss;

public interface KeyedBossBar extends BossBar {
}
