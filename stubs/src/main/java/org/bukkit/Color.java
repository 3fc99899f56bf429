// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb & 0xFFFFFF);
    }
}
