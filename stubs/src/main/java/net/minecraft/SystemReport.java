// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The system block of a crash report: named details, each worked out when the report is written. */
public class SystemReport {
    private final Map<String, CrashReportDetail<Object>> entries = new LinkedHashMap<>();

    public SystemReport() {
        // Only two details; the game adds more, such as memory.
        setDetail("Java Version", () -> System.getProperty("java.version"));
        setDetail("Operating System", () -> System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")");
    }

    public void setDetail(String key, CrashReportDetail<Object> value) {
        entries.put(key, value);
    }

    public String toLineSeparatedString() {
        StringBuilder out = new StringBuilder();
        entries.forEach((key, detail) -> {
            String text;
            try {
                text = String.valueOf(detail.call());
            } catch (Exception e) {
                text = "~~ERROR~~ " + e;
            }
            out.append(key).append(": ").append(text).append('\n');
        });
        return out.toString();
    }
}
