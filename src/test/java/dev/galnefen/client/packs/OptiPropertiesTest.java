/*
 * Feeds literal text to the properties reader and checks how it reads a pack file: comment lines,
 * both separators, trimmed values, a later duplicate replacing an earlier one, backslash
 * continuation, and fallbacks for missing or non-numeric keys. It then checks the static helpers
 * that expand number ranges and parse interval lists.
 */
package dev.galnefen.client.packs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class OptiPropertiesTest {
    /**
     * Wraps the text as a UTF-8 byte stream, so each test can pass a string literal to the
     * stream-based reader.
     */
    private static OptiProperties read(String text) throws Exception {
        return OptiProperties.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsAPackFileAsTheLoadersUseIt() throws Exception {
        // One input covers every case: a comment, spaces around ':' and '=', "fade" given twice, a
        // continued "biomes" line, and a non-numeric "bad".
        OptiProperties p = read("# sky layer\nsource = ./sun.png \nfade: 1000\nfade=2000\nbiomes=plains  desert \\\n forest\ntiles=0-3 7\nbad=x\n");
        assertEquals("./sun.png", p.get("source"));
        assertEquals("2000", p.get("fade"), "a later duplicate wins");
        assertEquals(List.of("plains", "desert", "forest"), p.list("biomes"), "a trailing backslash continues the line");
        assertEquals(7, p.getInt("bad", 7), "a non-number falls back");
        assertEquals("blend", p.get("missing", "blend"));
        assertFalse(p.has("missing"));
        // "0-3 7" expands to each integer from 0 to 3, then 7.
        assertEquals(List.of(0, 1, 2, 3, 7), OptiProperties.ranges(p.list("tiles")));
    }

    @Test
    void rangesReadSignsAndCapLongSpans() {
        assertEquals(List.of(-3), OptiProperties.ranges(List.of("-3")));
        // A leading minus is a sign, so "-3-2" is the span from -3 to 2.
        assertEquals(List.of(-3, -2, -1, 0, 1, 2), OptiProperties.ranges(List.of("-3-2")));
        // A reversed span comes out ascending, and an unparsable token adds nothing.
        assertEquals(List.of(4, 5, 6), OptiProperties.ranges(List.of("6-4", "x")));
        // Long spans are capped at 1024 values, so "5-5000" ends at 5 + 1023 = 1028.
        List<Integer> capped = OptiProperties.ranges(List.of("5-5000"));
        assertEquals(1024, capped.size());
        assertEquals(1028, capped.getLast());
    }

    @Test
    void intervalsHaveOpenEndsParenthesisedSignsAndNoRestrictionWhenBlank() {
        // Parenthesising allows a negative start; "10.." has no upper end; "9-2" is reordered;
        // commas separate like spaces.
        List<int[]> iv = OptiProperties.intervals("(-5)-3 10.. 9-2,40");
        assertArrayEquals(new int[] {-5, 3}, iv.get(0));
        assertArrayEquals(new int[] {10, Integer.MAX_VALUE}, iv.get(1));
        assertArrayEquals(new int[] {2, 9}, iv.get(2));
        assertArrayEquals(new int[] {40, 40}, iv.get(3));
        assertTrue(OptiProperties.inIntervals(iv, -5));
        assertFalse(OptiProperties.inIntervals(iv, -6));
        // Blank text returns null, which inIntervals takes as matching any value.
        assertNull(OptiProperties.intervals("  "));
        assertTrue(OptiProperties.inIntervals(null, 123), "no restriction matches everything");
        assertFalse(OptiProperties.inIntervals(OptiProperties.intervals("x"), 0), "nothing parsable matches nothing");
    }
}
