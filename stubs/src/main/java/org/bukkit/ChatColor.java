// Stand-in for the Bukkit API (no registry here serves it): the members the Repeat plugins call.
package org.bukkit;

public enum ChatColor {
    /**
     * Only six colors exist here, though translateAlternateColorCodes still converts every code
     * letter Bukkit defines.
     */
    RED('c'), GREEN('a'), GRAY('7'), GOLD('6'), WHITE('f'), DARK_GRAY('8');

    private static final String CODES = "0123456789abcdefklmnorx";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }
}
