// Stand-in for Minecraft's Component: literal text with siblings and one colour style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** The text with its styles as § codes, as the font draws it. */
    public String formatted() {
        StringBuilder out = new StringBuilder(style == null ? text : style + text + "§r");
        siblings.forEach(sibling -> out.append(sibling.formatted()));
        return out.toString();
    }
}
