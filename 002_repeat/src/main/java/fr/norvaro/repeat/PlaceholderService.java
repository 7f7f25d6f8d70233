/*
 * Replaces the {online}, {max}, {player}, {world} and {server} tokens in message text with current
 * server values, taking the name and world from the given player.
 */
package fr.norvaro.repeat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderService {
    private PlaceholderService() {
    }

    public static String apply(String raw, Player player) {
        if (raw == null || raw.isEmpty()) {
            return raw;
        }

        // A null player, as in console previews, gets the fixed values "Player" and "world".
        String playerName = player == null ? "Player" : player.getName();
        String worldName = player == null ? "world" : player.getWorld().getName();

        return raw
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("{player}", playerName)
                .replace("{world}", worldName)
                .replace("{server}", Bukkit.getServer().getName());
    }
}
