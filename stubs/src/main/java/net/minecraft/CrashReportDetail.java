// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft;

import java.util.concurrent.Callable;

/** A detail of a report, worked out when the report is written. */
@FunctionalInterface
public interface CrashReportDetail<V> extends Callable<V> {
}
