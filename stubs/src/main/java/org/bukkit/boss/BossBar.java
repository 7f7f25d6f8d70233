// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    void setColor(BarColor color);

    void setStyle(BarStyle style);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();

    void setVisible(boolean visible);
}
