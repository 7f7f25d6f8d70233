// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares far fewer methods than Bukkit's Server interface, so its implementations need only
 * these.
 */
public interface Server {
    String getName();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    List<World> getWorlds();

    int getMaxPlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style, BarFlag... flags);

    KeyedBossBar getBossBar(NamespacedKey key);

    boolean removeBossBar(NamespacedKey key);
}
