/*
 * Checks the static helpers of BookImageRenderer that embed images in book page text as markers.
 * They encode a source and a page-relative box into a hidden marker, and they also accept a
 * visible bracketed form. Other helpers map screen points to markers and resize handles, and
 * rewrite a page when a marker is moved, resized, deleted, stripped or merged. All screen
 * coordinates assume width W, for which the tests expect the page origin at PX, PY.
 */
package com.brareren.photochat.client;

import static com.brareren.photochat.client.BookImageRenderer.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BookImageRendererTest {
    /**
     * Boxes come back in screen coordinates, so a marker at (10, 20) reads as (190, 54).
     */
    private static final int W = 480, PX = 180, PY = 34;
    private static final String U = "https://e.x/кот.png";

    private static int[] box(String page, int i) {
        return markerBox(page, W, i);
    }

    @Test // hidden and visible markers parse back to source and page-relative, clamped layout
    void markersEncodeAndParseBack() {
        String m = marker(U, 10, 20, 30, 40), page = "Hi\n" + m;
        assertTrue(m.startsWith("§") && !m.contains("pcimg") && !m.contains("e.x"));
        assertEquals(m, markerText(page));
        assertArrayEquals(new int[]{PX + 10, PY + 20, 30, 40}, box(page, 0));
        // The hit test includes the far edges: 10+30 and 20+40 hit, while one pixel further
        // misses.
        assertEquals(U, sourceAt(page, W, PX + 40, PY + 60));
        assertNull(sourceAt(page, W, PX + 41, PY + 60));
        String longSrc = "file:/" + "a".repeat(300);
        assertEquals(longSrc, sourceAt(marker(longSrc), W, PX, PY + 12));
        // A marker without a layout gets a default box, and a second default marker on the same
        // page sits lower, at y 72 with height 52.
        assertArrayEquals(new int[]{PX, PY + 12, 114, 110}, box(marker(U), 0));
        assertArrayEquals(new int[]{PX, PY + 72, 114, 52}, box(marker("a") + marker("b"), 1));
        // Out-of-range layouts clamp. x 200 becomes 113 with width 1, and y -5 becomes 0 with
        // height 116, so the page area is 114 by 116.
        assertArrayEquals(new int[]{PX + 113, PY, 1, 116}, box(marker(U, 200, -5, 500, 500), 0));
        String visible = "[[pcimg:" + U + "|x=5|y=6|w=7|h=8]]";
        assertArrayEquals(new int[]{PX + 5, PY + 6, 7, 8}, box(visible, 0));
        assertEquals(marker(U, 5, 6, 7, 8), markerText("a " + visible + " b"));
        // A marker cut short by two characters does not parse, giving an empty result.
        assertEquals("", markerText(m.substring(0, m.length() - 2)));
    }

    @Test // a fourth marker is neither listed, boxed nor hit
    void onlyThreeMarkersCount() {
        String page = marker("a", 0, 0, 10, 10) + marker("b", 20, 0, 10, 10) + "\n"
                + marker("c", 40, 0, 10, 10) + marker("d", 60, 0, 10, 10);
        assertEquals(3, markerText(page).split("\n").length);
        assertNull(box(page, 3));
        // Marker c spans x 40 to 50, so x 45 hits index 2. The fourth marker d is ignored for
        // hits, and deleting index 3 changes nothing.
        assertEquals(2, markerIndexAt(page, W, PX + 45, PY + 5));
        assertEquals(-1, markerIndexAt(page, W, PX + 65, PY + 5));
        assertNull(sourceAt(page, W, PX + 65, PY + 5));
        assertEquals(page, deleteMarker(page, 3));
    }

    @Test // moveMarker clamps the position into the page, keeps the size and the text
    void moveMarkerClampsToPage() {
        String page = "t\n" + marker(U, 10, 10, 40, 30);
        // The new position is the mouse minus the page origin minus the grab offset: 55-5 = 50 and
        // 65-5 = 60.
        String moved = moveMarker(page, W, 0, PX + 55, PY + 65, 5, 5);
        assertEquals(marker(U, 50, 60, 40, 30), markerText(moved));
        assertEquals("t", stripMarkers(moved));
        assertEquals(marker(U, 0, 0, 40, 30), markerText(moveMarker(page, W, 0, 0, 0, 5, 5)));
        // At 999 the position clamps to 113, 115, and the size shrinks to fit, to 1 by 1.
        assertEquals(marker(U, 113, 115, 1, 1), markerText(moveMarker(page, W, 0, 999, 999, 0, 0)));
        assertEquals(marker(U, 0, 0, 114, 110), markerText(moveMarker(marker(U), W, 0, PX, PY, 0, 0)));
        assertEquals(page, moveMarker(page, W, 1, PX, PY, 0, 0));
    }

    @Test // handles 1/2/4/8 move one edge each, never below 8 px; handles are hit within 5 px of an edge
    void resizeMarkerAndHandles() {
        String page = marker(U, 10, 10, 40, 30);
        // Handle 2 drags the right edge: PX+80 gives width 80-10 = 70.
        assertEquals(marker(U, 10, 10, 70, 30), markerText(resizeMarker(page, W, 0, 2, PX + 80, 0)));
        // Dragging the left edge past the right one stops at the 8 px minimum, so x = 50-8 = 42.
        assertEquals(marker(U, 42, 10, 8, 30), markerText(resizeMarker(page, W, 0, 1, PX + 100, 0)));
        assertEquals(marker(U, 10, 0, 40, 40), markerText(resizeMarker(page, W, 0, 4, 0, 0)));
        // The bottom edge clamps at the page bottom: 116-10 = 106.
        assertEquals(marker(U, 10, 10, 40, 106), markerText(resizeMarker(page, W, 0, 8, 0, 999)));
        assertEquals(marker(U, 10, 10, 40, 8), markerText(resizeMarker(page, W, 0, 8, 0, 0)));
        assertEquals(page, resizeMarker(page, W, 0, 0, 0, 0));
        // The marker spans screen x 190 to 230 and y 44 to 74. Each probe gives x, y and the
        // expected handle bits. A point 5 px outside an edge still counts, corners combine bits
        // (1+4 = 5, 2+8 = 10), and the interior or a point 6 px out gives 0.
        int[][] probes = {{190, 60, 1}, {235, 60, 2}, {210, 39, 4}, {210, 74, 8}, {190, 44, 5}, {230, 74, 10},
                {210, 60, 0}, {184, 60, 0}};
        for (int[] p : probes) assertEquals(p[2], resizeHandleAt(page, W, 0, p[0], p[1]), p[0] + "," + p[1]);
        assertEquals(0, resizeHandleAt(page, W, 1, 190, 60));
    }

    @Test // delete/strip drop a marker and its line break, keep text; merge; updateLastMarker
    void editingMarkersKeepsText() {
        String a = marker("a", 0, 0, 10, 10), b = marker("b"), page = "Hello\n" + a + "\nworld\n" + b;
        assertEquals("Hello\nworld", stripMarkers(page));
        // Deleting a marker takes the line break after it, while deleting the last marker takes
        // the one before it.
        assertEquals("Hello\nworld\n" + b, deleteMarker(page, 0));
        assertEquals("Hello\n" + a + "\nworld", deleteMarker(page, 1));
        // The visible form is stripped too, together with the formatting codes around it.
        assertEquals("x", stripMarkers("x\n§l[[pcimg:u]]§r"));
        assertEquals("Hello\n" + a + "\nworld\n" + marker("b", 1, 2, 30, 40), updateLastMarker(page, 1, 2, 30, 40));
        assertEquals("plain", updateLastMarker("plain", 1, 2, 3, 4));
        // Blank markers leave the text alone, and blank or null text leaves only the markers;
        // otherwise a line break joins the two.
        assertEquals("t", mergeTextAndMarkers("t", " "));
        assertEquals(a, mergeTextAndMarkers(" \n", a));
        assertEquals(a, mergeTextAndMarkers(null, a));
        assertEquals("t\n" + a, mergeTextAndMarkers("t", a));
    }
}
