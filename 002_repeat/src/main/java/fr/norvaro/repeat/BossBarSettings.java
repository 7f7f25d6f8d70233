/*
 * Holds one message's boss bar appearance and timing (color, style, duration in seconds, progress
 * fraction) and converts it to and from config maps. The constructor and setters normalize every
 * value: a null color or style falls back to the default, negative durations become 0, and
 * progress is clamped to 0..1. fromConfig starts from defaults and overrides only the keys that
 * parse; the parse helpers accept loose spellings and return null for unknown text.
 */
package fr.norvaro.repeat;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

public final class BossBarSettings {

    public static final BarColor DEFAULT_COLOR = BarColor.BLUE;
    public static final BarStyle DEFAULT_STYLE = BarStyle.SOLID;
    /**
     * A duration of 0 makes BossBarManager.cycleTicks use the entry's interval instead.
     */
    public static final int DEFAULT_DURATION_SECONDS = 10;
    public static final double DEFAULT_PROGRESS = 1.0D;

    private BarColor color;
    private BarStyle style;
    private int durationSeconds;
    private double progress;

    public BossBarSettings() {
        this(DEFAULT_COLOR, DEFAULT_STYLE, DEFAULT_DURATION_SECONDS, DEFAULT_PROGRESS);
    }

    public BossBarSettings(BarColor color, BarStyle style, int durationSeconds, double progress) {
        this.color = color == null ? DEFAULT_COLOR : color;
        this.style = style == null ? DEFAULT_STYLE : style;
        this.durationSeconds = Math.max(0, durationSeconds);
        this.progress = clampProgress(progress);
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color == null ? DEFAULT_COLOR : color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public void setStyle(BarStyle style) {
        this.style = style == null ? DEFAULT_STYLE : style;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = Math.max(0, durationSeconds);
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = clampProgress(progress);
    }

    /**
     * Rounds half up: progress 0.375 gives 38.
     */
    public int getProgressPercent() {
        return (int) Math.round(this.progress * 100D);
    }

    /**
     * The fields are enums and primitives, so the copy shares no mutable state with this instance.
     */
    public BossBarSettings copy() {
        return new BossBarSettings(this.color, this.style, this.durationSeconds, this.progress);
    }

    /**
     * Enum names are lowercased, e.g. SEGMENTED_6 becomes "segmented_6", which parseStyle reads
     * back to the same style.
     */
    public Map<String, Object> toConfigMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("color", this.color.name().toLowerCase(Locale.ROOT));
        values.put("style", this.style.name().toLowerCase(Locale.ROOT));
        values.put("durationSeconds", this.durationSeconds);
        values.put("progress", this.progress);
        return values;
    }

    /**
     * Anything other than a map yields defaults; a key whose value is missing, of another type or
     * unparseable keeps its default without error.
     */
    public static BossBarSettings fromConfig(Object object) {
        BossBarSettings settings = new BossBarSettings();
        if (!(object instanceof Map<?, ?> raw)) {
            return settings;
        }

        Object rawColor = raw.get("color");
        if (rawColor instanceof String colorName) {
            BarColor color = parseColor(colorName);
            if (color != null) {
                settings.setColor(color);
            }
        }

        Object rawStyle = raw.get("style");
        if (rawStyle instanceof String styleName) {
            BarStyle style = parseStyle(styleName);
            if (style != null) {
                settings.setStyle(style);
            }
        }

        Object rawDuration = raw.get("durationSeconds");
        // Non-integer numbers are truncated by intValue: 12.9 becomes 12 seconds.
        if (rawDuration instanceof Number number) {
            settings.setDurationSeconds(number.intValue());
        } else if (rawDuration instanceof String durationText) {
            try {
                settings.setDurationSeconds(Integer.parseInt(durationText.trim()));
            } catch (NumberFormatException ignored) {
            }
        }

        Object rawProgress = raw.get("progress");
        if (rawProgress instanceof Number number) {
            // Values above 1 are read as percentages: 75 gives 0.75 and 150 gives 1.5, clamped to
            // 1. Exactly 1 stays 1.0, so "1" means full, not 1%.
            settings.setProgress(normalizeProgressValue(number.doubleValue()));
        } else if (rawProgress instanceof String progressText) {
            try {
                settings.setProgress(normalizeProgressValue(Double.parseDouble(progressText.trim())));
            } catch (NumberFormatException ignored) {
            }
        }

        return settings;
    }

    /**
     * Trimmed and case-insensitive; blank or unknown names give null so fromConfig keeps the
     * current color.
     */
    public static BarColor parseColor(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return BarColor.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Hyphens become underscores, so "segmented-10", "Segmented10" and "10" all give SEGMENTED_10,
     * and "full" gives SOLID; other text falls back to an exact enum name or null.
     */
    public static BarStyle parseStyle(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "SOLID", "FULL" -> BarStyle.SOLID;
            case "6", "SEGMENTED6", "SEGMENTED_6" -> BarStyle.SEGMENTED_6;
            case "10", "SEGMENTED10", "SEGMENTED_10" -> BarStyle.SEGMENTED_10;
            case "12", "SEGMENTED12", "SEGMENTED_12" -> BarStyle.SEGMENTED_12;
            case "20", "SEGMENTED20", "SEGMENTED_20" -> BarStyle.SEGMENTED_20;
            default -> {
                try {
                    yield BarStyle.valueOf(normalized);
                } catch (IllegalArgumentException ignored) {
                    yield null;
                }
            }
        };
    }

    public static String formatColor(BarColor color) {
        return (color == null ? DEFAULT_COLOR : color).name().toLowerCase(Locale.ROOT);
    }

    /**
     * Produces e.g. "segmented-6", which parseStyle accepts back.
     */
    public static String formatStyle(BarStyle style) {
        return (style == null ? DEFAULT_STYLE : style).name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * With defaults: "blue / solid / 10s / 100%".
     */
    public String summary() {
        return formatColor(this.color) + " / " + formatStyle(this.style) + " / " + this.durationSeconds + "s / " + getProgressPercent() + "%";
    }

    private static double normalizeProgressValue(double raw) {
        if (raw > 1D) {
            return raw / 100D;
        }
        return raw;
    }

    private static double clampProgress(double progress) {
        if (progress < 0D) {
            return 0D;
        }
        if (progress > 1D) {
            return 1D;
        }
        return progress;
    }
}
