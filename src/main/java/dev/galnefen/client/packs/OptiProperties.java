/*
 * Reads a properties-style stream into an insertion-ordered map of stripped keys and values, then
 * gives typed lookups and parsers for number lists and intervals. read uses the JDK Properties
 * grammar unless the system property galnefen.optiPropertiesJava is exactly "false", and otherwise
 * uses a simpler line reader. Both paths fill the same map, where a repeated key keeps its first
 * position but takes its last value.
 */
package dev.galnefen.client.packs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class OptiProperties {

    private final Map<String, String> map = new LinkedHashMap<>();

    private static final boolean JAVA_GRAMMAR = !"false".equals(System.getProperty("galnefen.optiPropertiesJava"));

    public static OptiProperties read(InputStream stream) throws IOException {
        OptiProperties result = new OptiProperties();
        if (JAVA_GRAMMAR) {
            // Properties.load stores each entry through put, so this override copies every key and
            // value, stripped of outer whitespace, into the result as they are read.
            Properties properties = new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    result.map.put(((String) key).strip(), ((String) value).strip());
                    return super.put(key, value);
                }
            };
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IllegalArgumentException ignored) {
            }
            return result;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder continuation = null;
            for (String raw; (raw = reader.readLine()) != null;) {
                String line = raw.strip();
                // Blank and comment lines are skipped only outside a continuation, so the line
                // after a trailing backslash is always joined, even if it starts with #.
                if (continuation == null && (line.isEmpty() || line.startsWith("#") || line.startsWith("!"))) {
                    continue;
                }
                if (continuation != null) {
                    continuation.append(line);
                    line = continuation.toString();
                    continuation = null;
                }
                if (line.endsWith("\\")) {
                    // The backslash is removed and the next stripped line is appended, so "a=1\"
                    // followed by "  2" stores a as "12".
                    continuation = new StringBuilder(line.substring(0, line.length() - 1));
                    continue;
                }
                int splitAt = indexOfSep(line);
                if (splitAt < 0) {
                    // Whitespace does not separate a key from its value, so "key value" becomes a
                    // whole key with an empty value.
                    result.map.put(line, "");
                } else {
                    result.map.put(line.substring(0, splitAt).strip(), line.substring(splitAt + 1).strip());
                }
            }
        }
        return result;
    }

    /**
     * Returns the first = or : with no escape handling, so "a:b=c" splits into key "a" and value
     * "b=c"; returns -1 when neither appears.
     */
    private static int indexOfSep(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '=' || c == ':') {
                return i;
            }
        }
        return -1;
    }

    public String get(String key) {
        return map.get(key);
    }

    public String get(String key, String fallback) {
        String value = map.get(key);
        return value != null ? value : fallback;
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Map<String, String> all() {
        return map;
    }

    /**
     * Returns fallback for a missing key and for a value that is not a decimal int, such as "1.5"
     * or a number past the int range.
     */
    public int getInt(String key, int fallback) {
        String value = map.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public List<String> list(String key) {
        String value = map.get(key);
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (String sub : value.strip().split("\\s+")) {
            if (!sub.isEmpty()) {
                result.add(sub);
            }
        }
        return result;
    }

    /**
     * Caps how many numbers one a-b item expands to; it is read once from galnefen.packRangeCap,
     * defaults to 1024 and is at least 1.
     */
    private static final int RANGE_CAP = Math.max(1,
            Integer.getInteger("galnefen.packRangeCap", 1024));

    public static List<Integer> ranges(List<String> raw) {
        List<Integer> numbers = new ArrayList<>();
        for (String item : raw) {
            // Searching from index 1 stops a leading minus from counting as the dash, so "-3" is
            // one number while "-3-2" spans -3 to 2.
            int dash = item.indexOf('-', 1);
            try {
                if (dash > 0) {
                    int a = Integer.parseInt(item.substring(0, dash));
                    int b = Integer.parseInt(item.substring(dash + 1));
                    int lo = Math.min(a, b);
                    // Bounds are ordered, so "5-3" gives 3,4,5. The top is cut to lo+RANGE_CAP-1
                    // in long arithmetic, so "1-5000" yields 1..1024 by default.
                    int hi = (int) Math.min(Math.max(a, b), (long) lo + RANGE_CAP - 1);
                    // n >= lo ends the loop when n++ wraps past Integer.MAX_VALUE.
                    for (int n = lo; n <= hi && n >= lo; n++) {
                        numbers.add(n);
                    }
                } else {
                    numbers.add(Integer.parseInt(item));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return numbers;
    }

    public static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * A null result means no restriction to inIntervals. Items split on commas and whitespace, and
     * each one is read as a single value, a-b or a..b.
     */
    public static List<int[]> intervals(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        List<int[]> result = new ArrayList<>();
        for (String raw : value.strip().split("[\\s,]+")) {
            if (raw.isEmpty()) {
                continue;
            }
            // "1..-3" becomes "1--3", which interval splits at its first dash into [-3, 1].
            raw = raw.replace("..", "-");
            try {
                int[] interval = interval(raw);
                if (interval != null) {
                    result.add(interval);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Splits at the first dash that is outside parentheses and not at index 0, so "(-5)-(-1)"
     * gives [-5, -1] and "-4" gives [-4, -4]. An empty right side leaves the range open at the
     * top, so "5-" gives [5, Integer.MAX_VALUE].
     */
    private static int[] interval(String raw) {
        int depth = 0;
        int dash = -1;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '-' && depth == 0 && i > 0) {
                dash = i;
                break;
            }
        }
        if (dash < 0) {
            int single = number(raw);
            return new int[]{single, single};
        }
        String left = raw.substring(0, dash);
        String right = raw.substring(dash + 1);
        int low = left.isEmpty() ? Integer.MIN_VALUE : number(left);
        int high = right.isEmpty() ? Integer.MAX_VALUE : number(right);
        return new int[]{Math.min(low, high), Math.max(low, high)};
    }

    private static int number(String token) {
        String s = token.strip();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1).strip();
        }
        return Integer.parseInt(s);
    }

    /**
     * Bounds are inclusive, and an empty list matches nothing.
     */
    public static boolean inIntervals(List<int[]> intervals, int value) {
        if (intervals == null) {
            return true;
        }
        for (int[] interval : intervals) {
            if (value >= interval[0] && value <= interval[1]) {
                return true;
            }
        }
        return false;
    }
}
