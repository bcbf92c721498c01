// Stand-in for Minecraft's Options: the chat and GUI options the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }
}
