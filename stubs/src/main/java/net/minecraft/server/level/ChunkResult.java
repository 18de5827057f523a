// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    boolean isSuccess();
    T orElse(T fallback);

    static <R> R orElse(ChunkResult<? extends R> result, R fallback) {
        R value = result.orElse(null);
        return value != null ? value : fallback;
    }

    static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>() {
            @Override public boolean isSuccess() { return true; }
            @Override public T orElse(T fallback) { return value; }
        };
    }

    static <T> ChunkResult<T> error(String message) {
        return new ChunkResult<>() {
            @Override public boolean isSuccess() { return false; }
            @Override public T orElse(T fallback) { return fallback; }
            @Override public String toString() { return "Error[" + message + "]"; }
        };
    }
}
