// Stand-in for a Minecraft server (none can be had here): an online player, whose chat and action
// bar are printed lines.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final World world;
    private final Spigot spigot = new Spigot();
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean op;

    StandInPlayer(StandInServer server, String name, World world) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.world = world;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) {
            return explicit;
        }
        // Only true, false and not op are told apart; any other default, including notop and !op,
        // which Bukkit's PermissionDefault reads as not-op, counts as op.
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public Spigot spigot() {
        return spigot;
    }

    public final class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            if (position == ChatMessageType.ACTION_BAR) {
                server.print("[" + name + " action bar] " + component.toPlainText());
            } else {
                StandInPlayer.this.sendMessage(component.toPlainText());
            }
        }
    }
}
