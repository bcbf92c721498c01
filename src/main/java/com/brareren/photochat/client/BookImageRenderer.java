/*
 * Finds image markers embedded in book page text, lays them out as boxes on the open book, and
 * draws them from a texture cache that loads images in the background. Every text-side method
 * parses through markerSpans, which finds up to three markers in any of three encodings and
 * returns their character spans. The editing methods (move, resize, delete, normalize, strip)
 * rebuild the page string by splicing new hidden markers into those spans. Screen-side methods
 * turn the same markers into BookBox rectangles with boxes, using the screen width to locate the
 * book. get returns a cache Entry at once and fills it later: a worker thread reads and scales the
 * image, and texture registration happens on the client thread.
 */
package com.brareren.photochat.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class BookImageRenderer {
    /**
     * Plain-text marker form, closed by MARKER_SUFFIX. It is still recognised when parsing, but
     * the marker methods always write the hidden form.
     */
    public static final String MARKER_PREFIX = "[[pcimg:";
    public static final String MARKER_SUFFIX = "]]";
    /**
     * Start of the current hidden form, which is this run of formatting codes followed by a length
     * header and a payload; see hiddenMarker.
     */
    private static final String HIDDEN_MARKER_PREFIX = "§0§1§2§3§4§5";
    /**
     * Prefix and suffix of a legacy hidden form whose payload is decoded by decodeOldHidden. This
     * form is only read, never written.
     */
    private static final String OLD_HIDDEN_MARKER_PREFIX = "\u200B\u200C\u200D\u2060";
    private static final String OLD_HIDDEN_MARKER_SUFFIX = "\u2060\u200D\u200C\u200B";
    /**
     * Download cap: read pulls at most one byte more than this, and a body that exceeds it fails
     * the load.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Maximum number of cached entries before trimCache evicts the least recently accessed ones.
     */
    private static final int MAX_CACHE = 32;
    /**
     * Size of the drawable page area in GUI pixels. Marker layout coordinates are relative to its
     * top-left corner and are kept inside it.
     */
    private static final int PAGE_WIDTH = 114;
    private static final int PAGE_HEIGHT = 116;
    /**
     * The map is access-ordered (third constructor argument true), so each get moves the entry to
     * the end and the first key is always the least recently used one.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    private BookImageRenderer() {
    }

    /**
     * Builds a marker with no layout; boxes stacks such markers down the page at full page width.
     */
    public static String marker(String source) {
        return hiddenMarker(source);
    }

    /**
     * Layout fields are appended as pipe-separated key=value pairs that parse reads back, for
     * example source|x=0|y=10|w=60|h=40.
     */
    public static String marker(String source, int x, int y, int width, int height) {
        return hiddenMarker(source + "|x=" + x + "|y=" + y + "|w=" + width + "|h=" + height);
    }

    /**
     * Returns a bitmask of the box edges within 5 pixels of the pointer: 1 left, 2 right, 4 top, 8
     * bottom. A corner sets two bits (top-left is 5), and 0 means no handle or no box at that
     * index. An edge only counts while the pointer is also within the box's span on the other
     * axis, plus the margin. Example: for a box with x=100 and w=50, mouseX=153 is 3 pixels from
     * the right edge, so bit 2 is set when mouseY is in range.
     */
    public static int resizeHandleAt(String pageText, int screenWidth, int index, int mouseX, int mouseY) {
        int[] box = markerBox(pageText, screenWidth, index);
        if (box == null) {
            return 0;
        }
        int margin = 5;
        boolean nearLeft = Math.abs(mouseX - box[0]) <= margin;
        boolean nearRight = Math.abs(mouseX - (box[0] + box[2])) <= margin;
        boolean nearTop = Math.abs(mouseY - box[1]) <= margin;
        boolean nearBottom = Math.abs(mouseY - (box[1] + box[3])) <= margin;
        boolean insideX = mouseX >= box[0] - margin && mouseX <= box[0] + box[2] + margin;
        boolean insideY = mouseY >= box[1] - margin && mouseY <= box[1] + box[3] + margin;
        int handle = 0;
        if (insideY && nearLeft) handle |= 1;
        if (insideY && nearRight) handle |= 2;
        if (insideX && nearTop) handle |= 4;
        if (insideX && nearBottom) handle |= 8;
        return handle;
    }

    /**
     * Rewrites only the last marker found (within the first three) with the given layout, keeping
     * its source. Text without markers is returned unchanged.
     */
    public static String updateLastMarker(String text, int x, int y, int width, int height) {
        List<BookMarkerSpan> spans = markerSpans(text);
        if (spans.isEmpty()) return text;
        BookMarkerSpan span = spans.get(spans.size() - 1);
        String replacement = marker(span.marker.source, x, y, width, height);
        return text.substring(0, span.start) + replacement + text.substring(span.end);
    }

    /**
     * Rewrites every found marker, whatever its encoding, into the current hidden form. Layout is
     * kept only when all four values were present. Spans are replaced from last to first so the
     * offsets of earlier spans stay valid, and a span already in the current form is left
     * untouched.
     */
    public static String normalizeMarkers(String text) {
        List<BookMarkerSpan> spans = markerSpans(text);
        if (spans.isEmpty()) return text;
        String result = text;
        for (int i = spans.size() - 1; i >= 0; i--) {
            BookMarkerSpan span = spans.get(i);
            BookMarker marker = span.marker;
            String replacement = marker.hasLayout
                    ? marker(marker.source, marker.x, marker.y, marker.width, marker.height)
                    : marker(marker.source);
            if (!result.substring(span.start, span.end).equals(replacement)) {
                result = result.substring(0, span.start) + replacement + result.substring(span.end);
            }
        }
        return result;
    }

    /**
     * Collects the markers, re-encoded, one per line with no other page text. Returns an empty
     * string when there are none.
     */
    public static String markerText(String text) {
        List<BookMarkerSpan> spans = markerSpans(text);
        if (spans.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (BookMarkerSpan span : spans) {
            BookMarker marker = span.marker;
            if (out.length() > 0) out.append('\n');
            out.append(marker.hasLayout
                    ? marker(marker.source, marker.x, marker.y, marker.width, marker.height)
                    : marker(marker.source));
        }
        return out.toString();
    }

    /**
     * Removes every found marker from the text, back to front so earlier offsets stay valid. When
     * a marker sits on its own line at the end, or just before another line break, the line break
     * before it is dropped too so no blank line is left. Trailing double line breaks are then
     * collapsed.
     */
    public static String stripMarkers(String text) {
        List<BookMarkerSpan> spans = markerSpans(text);
        if (spans.isEmpty()) return text;
        String result = text;
        for (int i = spans.size() - 1; i >= 0; i--) {
            BookMarkerSpan span = spans.get(i);
            String prefix = result.substring(0, span.start);
            String suffix = result.substring(span.end);
            if (prefix.endsWith("\n") && (suffix.isEmpty() || suffix.startsWith("\n"))) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            result = prefix + suffix;
        }
        return trimTrailingMarkerLines(result);
    }

    /**
     * Joins page text and a marker block with a single line break. When one side is null or blank,
     * the other is returned alone.
     */
    public static String mergeTextAndMarkers(String text, String markers) {
        if (markers == null || markers.trim().isEmpty()) return text;
        if (text == null || text.trim().isEmpty()) return markers;
        return text + "\n" + markers;
    }

    /**
     * Draws each of up to three markers scaled into its box. An image that is still loading or has
     * failed shows a text label instead.
     */
    public static void render(GuiGraphicsExtractor graphics, String pageText, int screenWidth, int screenHeight) {
        List<BookMarker> markers = markers(pageText);
        if (markers.isEmpty()) return;
        for (BookBox box : boxes(markers, screenWidth)) {
            draw(graphics, box.source, box.x, box.y, box.width, box.height, false);
        }
    }

    /**
     * Shows a larger preview of the image under the pointer, using the full-size texture, to the
     * left of the book. The book is taken as 192 pixels wide and centred, and the preview box is
     * 220 by 150. Example: a screen width of 400 gives bookLeft 104 and x = max(8, 104 - 238) = 8,
     * so the preview is pinned to the left margin.
     */
    public static void renderHoverPreview(GuiGraphicsExtractor graphics, String pageText, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        String source = sourceAt(pageText, screenWidth, mouseX, mouseY);
        if (source == null) return;
        int bookLeft = (screenWidth - 192) / 2;
        int width = 220;
        int height = 150;
        int x = Math.max(8, bookLeft - width - 18);
        int y = Math.max(18, screenHeight / 2 - height / 2 - 36);
        draw(graphics, source, x, y, width, height, true);
    }

    /**
     * Returns the source of the first box containing the pointer (edges inclusive), or null.
     * Overlapping boxes resolve to the earlier marker.
     */
    public static String sourceAt(String pageText, int screenWidth, int mouseX, int mouseY) {
        List<BookMarker> markers = markers(pageText);
        for (BookBox box : boxes(markers, screenWidth)) {
            if (mouseX >= box.x && mouseX <= box.x + box.width && mouseY >= box.y && mouseY <= box.y + box.height) {
                return box.source;
            }
        }
        return null;
    }

    /**
     * Same hit test as sourceAt, but returns the marker index for use with markerBox, moveMarker,
     * resizeMarker and deleteMarker. Returns -1 when no box is hit.
     */
    public static int markerIndexAt(String pageText, int screenWidth, int mouseX, int mouseY) {
        List<BookMarker> markers = markers(pageText);
        List<BookBox> boxes = boxes(markers, screenWidth);
        for (int i = 0; i < boxes.size(); i++) {
            BookBox box = boxes.get(i);
            if (mouseX >= box.x && mouseX <= box.x + box.width && mouseY >= box.y && mouseY <= box.y + box.height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns {x, y, width, height} in screen coordinates, or null for an index outside the found
     * markers.
     */
    public static int[] markerBox(String pageText, int screenWidth, int index) {
        List<BookMarker> markers = markers(pageText);
        List<BookBox> boxes = boxes(markers, screenWidth);
        if (index < 0 || index >= boxes.size()) return null;
        BookBox box = boxes.get(index);
        return new int[]{box.x, box.y, box.width, box.height};
    }

    /**
     * Moves the marker so its top-left corner follows the pointer minus the grab offset, converted
     * to page coordinates and kept on the page. A marker with a layout keeps its size. A marker
     * without one takes full page width and an even share of the page height. Both are then shrunk
     * to fit from the new position. Example with two markers and no layout: height = 116/2 - 6 =
     * 52.
     */
    public static String moveMarker(String pageText, int screenWidth, int index, int mouseX, int mouseY, int offsetX, int offsetY) {
        List<BookMarkerSpan> spans = markerSpans(pageText);
        if (index < 0 || index >= spans.size()) return pageText;
        BookMarker marker = spans.get(index).marker;
        // Same page origin as boxes: book left plus 36, and top 2 plus 32.
        int pageX = (screenWidth - 192) / 2 + 36;
        int pageY = 34;
        int x = clamp(mouseX - offsetX - pageX, 0, PAGE_WIDTH - 1);
        int y = clamp(mouseY - offsetY - pageY, 0, PAGE_HEIGHT - 1);
        int width = marker.hasLayout ? marker.width : PAGE_WIDTH;
        int height = marker.hasLayout ? marker.height : Math.max(1, PAGE_HEIGHT / Math.max(1, spans.size()) - 6);
        width = clamp(width, 1, PAGE_WIDTH - x);
        height = clamp(height, 1, PAGE_HEIGHT - y);
        return replaceMarker(pageText, index, marker(marker.source, x, y, width, height));
    }

    /**
     * Drags the edges selected by the handle bitmask from resizeHandleAt to the pointer. Each side
     * stays at least 8 pixels from the opposite one, and the whole box stays on the page. A marker
     * without layout starts as the full page. Handle 0 or a bad index returns the text unchanged.
     */
    public static String resizeMarker(String pageText, int screenWidth, int index, int handle, int mouseX, int mouseY) {
        List<BookMarkerSpan> spans = markerSpans(pageText);
        if (index < 0 || index >= spans.size() || handle == 0) return pageText;
        BookMarker marker = spans.get(index).marker;
        int pageX = (screenWidth - 192) / 2 + 36;
        int pageY = 34;
        int left = marker.hasLayout ? marker.x : 0;
        int top = marker.hasLayout ? marker.y : 0;
        int right = left + (marker.hasLayout ? marker.width : PAGE_WIDTH);
        int bottom = top + (marker.hasLayout ? marker.height : PAGE_HEIGHT);
        // Here the pointer may reach the page edge itself (bound PAGE_WIDTH, not PAGE_WIDTH - 1),
        // since it can set the right or bottom edge.
        int pointerX = clamp(mouseX - pageX, 0, PAGE_WIDTH);
        int pointerY = clamp(mouseY - pageY, 0, PAGE_HEIGHT);
        if ((handle & 1) != 0) left = Math.min(pointerX, right - 8);
        if ((handle & 2) != 0) right = Math.max(pointerX, left + 8);
        if ((handle & 4) != 0) top = Math.min(pointerY, bottom - 8);
        if ((handle & 8) != 0) bottom = Math.max(pointerY, top + 8);
        // These final clamps keep at least 8 pixels of width and height inside the page, even when
        // the stored layout lay off the page.
        left = clamp(left, 0, PAGE_WIDTH - 8);
        top = clamp(top, 0, PAGE_HEIGHT - 8);
        right = clamp(right, left + 8, PAGE_WIDTH);
        bottom = clamp(bottom, top + 8, PAGE_HEIGHT);
        return replaceMarker(pageText, index, marker(marker.source, left, top, right - left, bottom - top));
    }

    /**
     * Removes the marker, together with the line break before it, via replaceMarker.
     */
    public static String deleteMarker(String pageText, int index) {
        return replaceMarker(pageText, index, "");
    }

    /**
     * Before loading finishes, the entry's sizes hold their default of 1, so this returns 1.
     * Calling it also starts the load if the source is not yet cached.
     */
    public static int fullWidth(String source) {
        Entry entry = get(source);
        return entry.fullWidth > 0 ? entry.fullWidth : entry.width;
    }

    public static int fullHeight(String source) {
        Entry entry = get(source);
        return entry.fullHeight > 0 ? entry.fullHeight : entry.height;
    }

    /**
     * Draws the full-size texture, or the small one if only it is set, stretched into exactly the
     * given box with no aspect correction. Returns false and draws a label when no texture is
     * ready yet.
     */
    public static boolean drawFull(GuiGraphicsExtractor graphics, String source, int x, int y, int width, int height) {
        Entry entry = get(source);
        Identifier texture = entry.fullTexture == null ? entry.texture : entry.fullTexture;
        if (texture == null) {
            String label = entry.error == null ? "Загрузка..." : "Ошибка картинки";
            graphics.text(Minecraft.getInstance().font, label, x, y, -1, true);
            return false;
        }
        int textureWidth = entry.fullTexture == null ? entry.width : entry.fullWidth;
        int textureHeight = entry.fullTexture == null ? entry.height : entry.fullHeight;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f, width, height, textureWidth, textureHeight, textureWidth, textureHeight);
        return true;
    }

    /**
     * Drops the cache entry so the next get reloads the source. Its textures are released on the
     * client thread through execute.
     */
    public static void invalidate(String source) {
        Entry removed = CACHE.remove(source);
        if (removed != null) {
            if (removed.texture != null) Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().release(removed.texture));
            if (removed.fullTexture != null) Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().release(removed.fullTexture));
        }
    }

    /**
     * Fits the texture into the box, keeping its aspect ratio, and centres it. Width first fills
     * the box; if the resulting height overflows, height is capped and width recomputed. Example:
     * a 256x128 texture in a 114x116 box gives 114x57, drawn 29 pixels down. When full is true,
     * the large texture is used if it exists.
     */
    private static void draw(GuiGraphicsExtractor graphics, String source, int x, int y, int maxWidth, int maxHeight, boolean full) {
        Entry entry = get(source);
        Identifier texture = full && entry.fullTexture != null ? entry.fullTexture : entry.texture;
        int textureWidth = full && entry.fullTexture != null ? entry.fullWidth : entry.width;
        int textureHeight = full && entry.fullTexture != null ? entry.fullHeight : entry.height;
        if (texture != null) {
            int width = maxWidth;
            int height = Math.max(1, Math.round((float) textureHeight * width / textureWidth));
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.max(1, Math.round((float) textureWidth * height / textureHeight));
            }
            int drawX = x + (maxWidth - width) / 2;
            int drawY = y + (maxHeight - height) / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, drawX, drawY, 0.0f, 0.0f, width, height, textureWidth, textureHeight, textureWidth, textureHeight);
        } else {
            String label = entry.error == null ? "Загрузка..." : "Ошибка картинки";
            Font font = Minecraft.getInstance().font;
            // The label is centred horizontally and shifted up 4 pixels from the box's mid-height.
            graphics.text(font, label, x + (maxWidth - font.width(label)) / 2, y + maxHeight / 2 - 4, -1, true);
        }
    }

    /**
     * Turns markers into screen rectangles. Markers with a layout are offset from the page origin
     * and clamped onto the page. Markers without one get full page width and are stacked from 12
     * pixels below the page top. Each takes an even share of the page height (at least 38) plus an
     * 8 pixel gap. Example: with screen width 400 and two such markers, the page starts at x 140,
     * y 34, each box is 52 high, and the boxes sit at y 46 and 106.
     */
    private static List<BookBox> boxes(List<BookMarker> markers, int screenWidth) {
        List<BookBox> boxes = new ArrayList<>();
        int left = (screenWidth - 192) / 2;
        int top = 2;
        int pageX = left + 36;
        int pageY = top + 32;
        int defaultY = pageY + 12;
        int defaultMaxHeight = Math.max(38, PAGE_HEIGHT / Math.max(1, markers.size()) - 6);
        for (BookMarker marker : markers) {
            int x = marker.hasLayout ? pageX + clamp(marker.x, 0, PAGE_WIDTH - 1) : pageX;
            int y = marker.hasLayout ? pageY + clamp(marker.y, 0, PAGE_HEIGHT - 1) : defaultY;
            int width = marker.hasLayout ? clamp(marker.width, 1, PAGE_WIDTH - (x - pageX)) : PAGE_WIDTH;
            int height = marker.hasLayout ? clamp(marker.height, 1, PAGE_HEIGHT - (y - pageY)) : defaultMaxHeight;
            boxes.add(new BookBox(marker.source, x, y, width, height));
            if (!marker.hasLayout) defaultY += defaultMaxHeight + 8;
        }
        return boxes;
    }

    /**
     * Only the first three markers are used, matching the cap in markerSpans.
     */
    private static List<BookMarker> markers(String text) {
        List<BookMarker> result = new ArrayList<>();
        for (BookMarkerSpan span : markerSpans(text)) {
            result.add(span.marker);
            if (result.size() >= 3) break;
        }
        return result;
    }

    /**
     * Scans from pos for the nearest start of any of the three encodings and decodes that marker,
     * stopping after three accepted markers. A current hidden marker that fails to decode is
     * skipped by resuming just past its prefix. A plain or legacy marker with no closing suffix
     * ends the scan. Markers whose content parses to no source are skipped, but pos still advances
     * past their end.
     */
    private static List<BookMarkerSpan> markerSpans(String text) {
        List<BookMarkerSpan> result = new ArrayList<>();
        int pos = 0;
        while (result.size() < 3) {
            int visibleStart = text.indexOf(MARKER_PREFIX, pos);
            int hiddenStart = text.indexOf(HIDDEN_MARKER_PREFIX, pos);
            int oldHiddenStart = text.indexOf(OLD_HIDDEN_MARKER_PREFIX, pos);
            int start = firstNonNegative(visibleStart, hiddenStart, oldHiddenStart);
            if (start < 0) break;
            boolean hidden = start == hiddenStart;
            boolean oldHidden = start == oldHiddenStart;
            int end;
            String raw;
            if (hidden) {
                int contentStart = start + HIDDEN_MARKER_PREFIX.length();
                DecodeResult decoded = decodeHidden(text, contentStart);
                if (decoded == null) {
                    pos = start + HIDDEN_MARKER_PREFIX.length();
                    continue;
                }
                end = decoded.end;
                raw = decoded.text;
            } else if (oldHidden) {
                int contentStart = start + OLD_HIDDEN_MARKER_PREFIX.length();
                int suffixStart = text.indexOf(OLD_HIDDEN_MARKER_SUFFIX, contentStart);
                if (suffixStart < 0) break;
                end = suffixStart + OLD_HIDDEN_MARKER_SUFFIX.length();
                raw = decodeOldHidden(text.substring(contentStart, suffixStart));
            } else {
                int contentStart = start + MARKER_PREFIX.length();
                int suffixStart = text.indexOf(MARKER_SUFFIX, contentStart);
                if (suffixStart < 0) break;
                end = suffixStart + MARKER_SUFFIX.length();
                raw = text.substring(contentStart, suffixStart);
            }
            BookMarker marker = parse(raw);
            if (marker != null) {
                int spanStart = start;
                int spanEnd = end;
                // For the plain form, a formatting code (section sign plus one character) directly
                // before or after the marker is counted as part of the span. Removing or replacing
                // the marker therefore removes those codes too.
                if (!hidden && !oldHidden && spanStart >= 2 && text.charAt(spanStart - 2) == '\u00a7') spanStart -= 2;
                if (!hidden && !oldHidden && spanEnd + 2 <= text.length() && text.charAt(spanEnd) == '\u00a7') spanEnd += 2;
                result.add(new BookMarkerSpan(spanStart, spanEnd, marker));
            }
            pos = end;
        }
        return result;
    }

    /**
     * Splices the replacement over the marker at index. On deletion (empty replacement), the
     * preceding line break is also removed so the marker's line disappears.
     */
    private static String replaceMarker(String text, int index, String replacement) {
        List<BookMarkerSpan> spans = markerSpans(text);
        if (index < 0 || index >= spans.size()) return text;
        BookMarkerSpan span = spans.get(index);
        String prefix = text.substring(0, span.start);
        String suffix = text.substring(span.end);
        if (replacement.isEmpty() && prefix.endsWith("\n")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + replacement + suffix;
    }

    /**
     * Collapses any run of trailing line breaks down to a single one; for example, "a\n\n\n"
     * becomes "a\n".
     */
    private static String trimTrailingMarkerLines(String text) {
        String result = text;
        while (result.endsWith("\n\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // Encodes the marker as a length-prefixed run of formatting codes, one hex nibble per code, so it stays invisible in book text.
    private static String hiddenMarker(String raw) {
        // Example: a 2-byte payload gives the 12-character prefix, 8 characters of length header
        // and 8 of payload, 28 in all. The header has four nibbles, so only the low 16 bits of the
        // byte length are written.
        byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(HIDDEN_MARKER_PREFIX.length() + 8 + bytes.length * 4);
        out.append(HIDDEN_MARKER_PREFIX);
        appendHiddenNibble(out, bytes.length >> 12 & 0xF);
        appendHiddenNibble(out, bytes.length >> 8 & 0xF);
        appendHiddenNibble(out, bytes.length >> 4 & 0xF);
        appendHiddenNibble(out, bytes.length & 0xF);
        for (byte value : bytes) {
            appendHiddenNibble(out, value >> 4 & 0xF);
            appendHiddenNibble(out, value & 0xF);
        }
        return out.toString();
    }

    private static void appendHiddenNibble(StringBuilder out, int value) {
        // Character.forDigit writes lowercase hex digits, while hiddenNibble also accepts
        // uppercase when reading.
        out.append('\u00a7').append(Character.forDigit(value & 0xF, 16));
    }

    /**
     * Reads the four-nibble length header at start, then that many bytes as pairs of codes (4
     * characters per byte). Returns the decoded text and the index just past it. Returns null when
     * the header or payload is cut short, when a position is not a code followed by a hex digit,
     * or when the length is zero.
     */
    private static DecodeResult decodeHidden(String text, int start) {
        if (start + 8 > text.length()) return null;
        int byteLength = 0;
        for (int i = 0; i < 4; i++) {
            int nibble = hiddenNibble(text, start + i * 2);
            if (nibble < 0) return null;
            byteLength = byteLength << 4 | nibble;
        }
        int payloadStart = start + 8;
        int end = payloadStart + byteLength * 4;
        if (byteLength <= 0 || end > text.length()) return null;
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < bytes.length; i++) {
            int high = hiddenNibble(text, payloadStart + i * 4);
            int low = hiddenNibble(text, payloadStart + i * 4 + 2);
            if (high < 0 || low < 0) return null;
            bytes[i] = (byte) (high << 4 | low);
        }
        return new DecodeResult(new String(bytes, StandardCharsets.UTF_8), end);
    }

    /**
     * Each nibble takes two characters: a section sign, then a hex digit. Anything else, or a code
     * running past the end of the text, gives -1.
     */
    private static int hiddenNibble(String text, int index) {
        if (index + 1 >= text.length() || text.charAt(index) != '\u00a7') return -1;
        int value = Character.digit(text.charAt(index + 1), 16);
        return value >= 0 ? value : -1;
    }

    // Legacy format: each nibble is a variation selector (U+FE00..U+FE0F).
    private static String decodeOldHidden(String encoded) {
        // An odd character count, or any character outside the selector range, yields an empty
        // string, which parse then rejects as having no source.
        if ((encoded.length() & 1) != 0) return "";
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = oldHiddenNibble(encoded.charAt(i * 2));
            int low = oldHiddenNibble(encoded.charAt(i * 2 + 1));
            if (high < 0 || low < 0) return "";
            bytes[i] = (byte) (high << 4 | low);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int oldHiddenNibble(char c) {
        int value = c - '\uFE00';
        return value >= 0 && value <= 0xF ? value : -1;
    }

    /**
     * Returns the smallest of the three indexes that is not -1, or -1 when none was found.
     */
    private static int firstNonNegative(int visibleIndex, int hiddenIndex, int oldHiddenIndex) {
        int result = -1;
        if (visibleIndex >= 0) result = visibleIndex;
        if (hiddenIndex >= 0 && (result < 0 || hiddenIndex < result)) result = hiddenIndex;
        if (oldHiddenIndex >= 0 && (result < 0 || oldHiddenIndex < result)) result = oldHiddenIndex;
        return result;
    }

    /**
     * The first pipe-separated field is the source, trimmed, and an empty source is rejected.
     * Later fields are read as key=value with keys x, y, w and h; fields lacking a key or a
     * whole-number value are ignored, and a repeated key keeps its last value. Layout counts only
     * when all four keys are present; otherwise every coordinate is 0.
     */
    private static BookMarker parse(String raw) {
        String[] parts = raw.split("\\|");
        String source = parts[0].trim();
        if (source.isEmpty()) return null;
        Integer x = null;
        Integer y = null;
        Integer width = null;
        Integer height = null;
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf('=');
            if (split < 1) continue;
            String key = parts[i].substring(0, split).trim();
            Integer value = parseInt(parts[i].substring(split + 1));
            if (value == null) continue;
            if ("x".equals(key)) x = value;
            else if ("y".equals(key)) y = value;
            else if ("w".equals(key)) width = value;
            else if ("h".equals(key)) height = value;
        }
        boolean hasLayout = x != null && y != null && width != null && height != null;
        return new BookMarker(source, hasLayout, valueOrZero(x), valueOrZero(y), valueOrZero(width), valueOrZero(height));
    }

    private static Integer parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int valueOrZero(Integer value) {
        return value == null ? 0 : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Returns the cached entry, or a new empty one whose load starts in the background on the
     * common pool. The entry is usable at once and fills in later, so callers must handle a null
     * texture. An entry that failed keeps its error until invalidate or eviction removes it, since
     * nothing here retries.
     */
    private static Entry get(String source) {
        Entry entry = CACHE.get(source);
        if (entry != null) return entry;
        entry = new Entry();
        CACHE.put(source, entry);
        trimCache();
        Entry target = entry;
        CompletableFuture.runAsync(() -> load(source, target));
        return entry;
    }

    /**
     * Reads and decodes the image, then makes one copy capped at 256 pixels on the longer side and
     * one capped at 1600. Both are converted to native images off the client thread. Texture
     * registration and the entry's fields are set inside execute, on the client thread. Any
     * failure, including a pcache source not yet available, is stored as the entry's error
     * message, or as the exception's class name when there is no message.
     */
    private static void load(String source, Entry entry) {
        try {
            byte[] bytes = read(source);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) throw new IOException("Unsupported image");
            BufferedImage scaled = scale(image, 256);
            BufferedImage full = scale(image, 1600);
            NativeImage nativeImage = nativeImage(scaled);
            NativeImage fullNativeImage = nativeImage(full);
            Minecraft.getInstance().execute(() -> {
                // An entry dropped from the cache while loading would never release its textures.
                if (!CACHE.containsValue(entry)) {
                    nativeImage.close();
                    fullNativeImage.close();
                    return;
                }
                // Ids are built from nanoTime, so each load registers its textures under new
                // paths.
                Identifier id = Identifier.fromNamespaceAndPath("photochat", "runtime/book_" + System.nanoTime());
                Identifier fullId = Identifier.fromNamespaceAndPath("photochat", "runtime/book_full_" + System.nanoTime());
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "PhotoChat book image", nativeImage));
                Minecraft.getInstance().getTextureManager().register(fullId, new DynamicTexture(() -> "PhotoChat book image full", fullNativeImage));
                entry.texture = id;
                entry.width = scaled.getWidth();
                entry.height = scaled.getHeight();
                entry.fullTexture = fullId;
                entry.fullWidth = full.getWidth();
                entry.fullHeight = full.getHeight();
            });
        } catch (Exception error) {
            entry.error = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        }
    }

    /**
     * Copies pixels one by one, passing getRGB's packed value straight to setPixel.
     */
    private static NativeImage nativeImage(BufferedImage image) {
        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                nativeImage.setPixel(x, y, image.getRGB(x, y));
            }
        }
        return nativeImage;
    }

    /**
     * Handles three source kinds. For pcache: ids, the bytes come from BookImageCache; a miss
     * requests the data and fails this load. A file: source must point to a regular file. Anything
     * else is opened as a URL with a 5 second connect timeout and a 10 second read timeout.
     */
    private static byte[] read(String source) throws IOException {
        if (source.startsWith("pcache:")) {
            String id = source.substring("pcache:".length());
            byte[] cached = BookImageCache.get(id);
            if (cached != null) return cached;
            BookImageCache.request(id);
            throw new IOException("Waiting for server cache");
        }
        // A local file is read like a download, with the same size limit.
        if (source.startsWith("file:") && !Files.isRegularFile(Path.of(URI.create(source)))) throw new IOException("Not a file");
        URLConnection connection = URI.create(source).toURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "PhotoChat/2.9.93");
        try (InputStream in = connection.getInputStream()) {
            // Reading one byte past the cap tells an oversized body apart from one exactly at the
            // limit, without reading the rest.
            byte[] bytes = in.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Image is too large");
            return bytes;
        }
    }

    /**
     * Shrinks the image so its longer side fits maxSize, keeping the aspect ratio and never
     * enlarging, using bicubic interpolation into an ARGB image. Example: 3200x1600 at 256 gives
     * scale 0.08 and 256x128, while a 200x100 image stays 200x100.
     */
    private static BufferedImage scale(BufferedImage source, int maxSize) {
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.min((float) maxSize / width, (float) maxSize / height);
        scale = Math.min(scale, 1f);
        int outWidth = Math.max(1, Math.round(width * scale));
        int outHeight = Math.max(1, Math.round(height * scale));
        BufferedImage output = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.drawImage(source, 0, 0, outWidth, outHeight, null);
        graphics.dispose();
        return output;
    }

    /**
     * Evicts from the front of the access-ordered map, so the least recently used entries go first
     * until 32 remain. Their textures are released on the client thread.
     */
    private static void trimCache() {
        while (CACHE.size() > MAX_CACHE) {
            String key = CACHE.keySet().iterator().next();
            Entry removed = CACHE.remove(key);
            if (removed.texture != null) Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().release(removed.texture));
            if (removed.fullTexture != null) Minecraft.getInstance().execute(() -> Minecraft.getInstance().getTextureManager().release(removed.fullTexture));
        }
    }

    /**
     * One cached image: texture and size for the 256 pixel copy, fullTexture and size for the 1600
     * pixel copy, or error when loading failed. Sizes start at 1 and textures at null until the
     * client thread fills them.
     */
    private static final class Entry {
        Identifier texture;
        Identifier fullTexture;
        int width = 1;
        int height = 1;
        int fullWidth = 1;
        int fullHeight = 1;
        String error;
    }

    /**
     * Screen rectangle for one marker, built by boxes.
     */
    private record BookBox(String source, int x, int y, int width, int height) {
    }

    /**
     * A decoded marker. Its x, y, width and height are page-relative and meaningful only when
     * hasLayout is true.
     */
    private record BookMarker(String source, boolean hasLayout, int x, int y, int width, int height) {
    }

    /**
     * A marker plus its character range in the page text, end exclusive, used to splice in
     * replacements.
     */
    private record BookMarkerSpan(int start, int end, BookMarker marker) {
    }

    /**
     * A decoded hidden payload and the index just past its marker.
     */
    private record DecodeResult(String text, int end) {
    }
}
