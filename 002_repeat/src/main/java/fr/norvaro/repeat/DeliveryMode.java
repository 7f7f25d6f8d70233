/*
 * Lists the three ways a message can be delivered and parses them leniently from config text,
 * falling back to CHAT for blank or unknown values.
 */
package fr.norvaro.repeat;

import java.util.Locale;

public enum DeliveryMode {
    CHAT,
    ACTION_BAR,
    BOSS_BAR;

    /**
     * Hyphens and underscores are ignored when matching aliases, so "action-bar", "Action_Bar" and
     * "actionbar" all give ACTION_BAR.
     */
    public static DeliveryMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return CHAT;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized.replace("_", "")) {
            case "CHAT" -> CHAT;
            case "ACTIONBAR", "ACTION" -> ACTION_BAR;
            case "BOSSBAR", "BOSS", "BAR" -> BOSS_BAR;
            default -> {
                try {
                    yield DeliveryMode.valueOf(normalized);
                } catch (IllegalArgumentException ignored) {
                    yield CHAT;
                }
            }
        };
    }

    /**
     * Unlike fromString, blank or unknown text gives false instead of falling back to CHAT.
     */
    public static boolean isKnown(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
        return normalized.equals("CHAT")
                || normalized.equals("ACTIONBAR")
                || normalized.equals("ACTION")
                || normalized.equals("BOSSBAR")
                || normalized.equals("BOSS")
                || normalized.equals("BAR");
    }

    /**
     * Gives e.g. "action_bar"; displayName gives "action-bar". fromString parses both back to the
     * same constant.
     */
    public String configValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return configValue().replace('_', '-');
    }
}
