// Stand-in for Minecraft's MultiLineEditBox: text typed at its end, Enter, Backspace and Ctrl+V paste.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> valueListener = value -> {
    };

    public MultiLineEditBox(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value, boolean notify) {
        this.value = value;
        if (notify) {
            valueListener.accept(value);
        }
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event) {
        return true;
    }

    /**
     * Editing happens only at the end of the text, with no cursor, selection, line wrapping or
     * length limit as in Minecraft's box.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 86 && event.hasControlDown()) {
            setValue(value + Minecraft.getInstance().keyboardHandler.getClipboard(), true);
        } else if (event.key() == 257) {
            setValue(value + "\n", true);
        } else if (event.key() == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)), true);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        setValue(value + Character.toString(event.codepoint()), true);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        String[] lines = value.split("\n", -1);
        for (int i = 0; i < lines.length && (i + 1) * 9 <= height; i++) {
            graphics.text(Minecraft.getInstance().font, lines[i], x, y + i * 9, 0xFF000000, false);
        }
    }
}
