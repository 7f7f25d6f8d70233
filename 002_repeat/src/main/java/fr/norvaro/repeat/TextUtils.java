/*
 * Converts &-style color codes, including &#RRGGBB hex colors, into section-sign codes for Bukkit
 * chat. Hex codes are expanded first into the §x form, and translateAlternateColorCodes then
 * handles the ordinary & codes.
 */
package fr.norvaro.repeat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class TextUtils {
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("(?i)&#([0-9a-f]{6})");

    private TextUtils() {
    }

    public static String colorize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Hex translation runs first, so its output is already in section-sign form when the &
        // codes are converted.
        return ChatColor.translateAlternateColorCodes('&', translateHexColors(value));
    }

    /**
     * Text between matches is copied unchanged, and each hex digit is lowercased and prefixed with
     * a section sign. Example: "&#FF8800Hi" becomes "§x§f§f§8§8§0§0Hi".
     */
    private static String translateHexColors(String value) {
        Matcher matcher = HEX_COLOR_PATTERN.matcher(value);
        StringBuilder result = new StringBuilder(value.length());
        int lastEnd = 0;

        while (matcher.find()) {
            result.append(value, lastEnd, matcher.start());
            String hex = matcher.group(1);
            result.append('§').append('x');
            for (int i = 0; i < hex.length(); i++) {
                result.append('§').append(Character.toLowerCase(hex.charAt(i)));
            }
            lastEnd = matcher.end();
        }

        result.append(value.substring(lastEnd));
        return result.toString();
    }
}
