/*
 * Produces the media files the tests feed in, and runs the game with scripted actions. play passes
 * a directory and an action list to Launcher.run under the player name Steve and returns the lines
 * it gives back. png and gif build their frames with image, a diagonal gradient from a colour to
 * white, and write them into a given directory. video shells out to ffmpeg, which must be on the
 * PATH; all three writers return the path of the new file.
 */
package com.brareren.photochat;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.loader.standin.Launcher;

/** Media made by the tests, and the stand-in game driven by actions. */
final class TestMedia {
    private TestMedia() {
    }

    static List<String> play(Path dir, String... actions) {
        return Launcher.run(dir, "Steve", List.of(actions));
    }

    static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The gradient runs from the colour at the top-left to white at the bottom-right, so
        // pixels vary within a frame and frames of different colours differ.
        graphics.setPaint(new GradientPaint(0, 0, color, width, height, Color.WHITE));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    static Path png(Path dir, String name, int width, int height) throws IOException {
        Path file = dir.resolve(name);
        ImageIO.write(image(width, height, Color.RED), "png", file.toFile());
        return file;
    }

    /** An animated GIF whose frames are red, green and blue, 200 ms each. */
    static Path gif(Path dir, String name, int width, int height) throws IOException {
        Path file = dir.resolve(name);
        // Takes the first GIF writer ImageIO offers; next() throws if there is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            // Sequence mode lets each frame be appended with its own metadata, and null keeps the
            // default stream metadata.
            writer.prepareWriteSequence(null);
            for (Color color : List.of(Color.RED, Color.GREEN, Color.BLUE)) {
                BufferedImage frame = image(width, height, color);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                // The per-frame tree is read in the native GIF format, so a
                // GraphicControlExtension can be added and written back.
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // No disposal draws each frame over the previous one. Transparency is off, so
                // index 0 goes unused.
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // GIF delays count hundredths of a second, so 20 gives the 200 ms per frame.
                control.setAttribute("delayTime", "20");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            // The sequence is ended before the try block closes the output stream.
            writer.endWriteSequence();
        }
        return file;
    }

    /** A short test-pattern video made by ffmpeg. */
    static Path video(Path dir, String name, int seconds) throws IOException, InterruptedException {
        Path file = dir.resolve(name);
        // lavfi's testsrc generates a 320x240 pattern at 15 fps for the given seconds. -y
        // overwrites an existing file, and the container follows the file's extension.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
            "testsrc=duration=" + seconds + ":size=320x240:rate=15", "-pix_fmt", "yuv420p", file.toString())
            .redirectErrorStream(true).start();
        // stderr is merged into stdout, so the exception text includes ffmpeg's errors. A zero
        // exit that leaves no file also counts as failure.
        if (process.waitFor() != 0 || !Files.isRegularFile(file)) {
            throw new IOException("ffmpeg failed: " + new String(process.getInputStream().readAllBytes()));
        }
        return file;
    }
}
