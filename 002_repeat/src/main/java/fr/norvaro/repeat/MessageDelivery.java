/*
 * Sends already colorized text to a player in the entry's delivery mode: chat, action bar, or
 * nothing for boss-bar entries. Action-bar output goes through the BungeeCord chat classes by
 * reflection, and their presence is checked once when the class loads. It falls back to a plain
 * chat message when those classes are absent or any reflective call fails. preview applies the
 * same routing to a command sender.
 */
package fr.norvaro.repeat;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageDelivery {
    private static final boolean ACTION_BAR_SUPPORTED = detectActionBarSupport();

    public void send(Player player, MessageEntry entry, String coloredText) {
        switch (entry.getDeliveryMode()) {
            case ACTION_BAR -> sendActionBar(player, coloredText);
            case BOSS_BAR -> {
                // Boss-bar entries are shown by BossBarManager, not sent here.
            }
            // Covers CHAT and every other mode except ACTION_BAR and BOSS_BAR.
            default -> player.sendMessage(coloredText);
        }
    }

    /**
     * A player sender gets chat text directly, and other modes through send, so a boss-bar entry
     * sends nothing here. Any non-player sender always receives chat text.
     */
    public void preview(CommandSender sender, MessageEntry entry, String coloredText) {
        if (sender instanceof Player player) {
            if (entry.getDeliveryMode() == DeliveryMode.CHAT) {
                player.sendMessage(coloredText);
            } else {
                send(player, entry, coloredText);
            }
            return;
        }
        sender.sendMessage(coloredText);
    }

    /**
     * Performs player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text)),
     * with every type resolved by name so that this class still loads on servers without them.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void sendActionBar(Player player, String text) {
        if (!ACTION_BAR_SUPPORTED) {
            player.sendMessage(text);
            return;
        }

        try {
            Class<?> chatMessageTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Enum actionBarType = Enum.valueOf((Class<Enum>) chatMessageTypeClass, "ACTION_BAR");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Object component = textComponentClass.getConstructor(String.class).newInstance(text);
            Object spigot = player.getClass().getMethod("spigot").invoke(player);
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            spigot.getClass()
                    .getMethod("sendMessage", chatMessageTypeClass, baseComponentClass)
                    .invoke(spigot, actionBarType, component);
        } catch (Throwable ignored) {
            // Action bar API not usable on this server; fall back to chat.
            player.sendMessage(text);
        }
    }

    /**
     * Checks only that the classes exist; a failure when looking up or calling the methods is
     * handled in sendActionBar.
     */
    private static boolean detectActionBarSupport() {
        try {
            Class.forName("net.md_5.bungee.api.ChatMessageType");
            Class.forName("net.md_5.bungee.api.chat.TextComponent");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
