// Stand-in for Minecraft's ChatFormatting: the styles the mod and host use, as legacy § codes.
package net.minecraft;

public enum ChatFormatting {
    RED('c'),
    AQUA('b');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public static String stripFormatting(String text) {
        return text.replaceAll("§.?", "");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
