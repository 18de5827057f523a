// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

/** Timestamps written by {@link CommandEncoder#writeTimestamp}, in ticks of the device's timestamp period. */
public class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        values = new OptionalLong[size];
        java.util.Arrays.fill(values, OptionalLong.empty());
    }

    public void set(int index, long value) { values[index] = OptionalLong.of(value); }

    public OptionalLong[] getValues(int index, int count) { return java.util.Arrays.copyOfRange(values, index, index + count); }

    @Override
    public void close() {}
}
