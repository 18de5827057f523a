// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.serialization;

import java.util.function.Consumer;
import java.util.function.Function;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) { this.result = result; this.error = error; }

    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }
    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    // The stand-in's codecs give a whole result or none, so there is no partial result to promote.
    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (error != null) onError.accept(error);
        return this;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error);
        return result;
    }
}
