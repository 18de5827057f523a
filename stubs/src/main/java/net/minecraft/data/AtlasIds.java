// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");
    public static final Identifier CHESTS = Identifier.withDefaultNamespace("chest");
    public static final Identifier SHULKER_BOXES = Identifier.withDefaultNamespace("shulker_boxes");
    public static final Identifier BANNER_PATTERNS = Identifier.withDefaultNamespace("banner_patterns");
    public static final Identifier SHIELD_PATTERNS = Identifier.withDefaultNamespace("shield_patterns");
    public static final Identifier DECORATED_POT = Identifier.withDefaultNamespace("decorated_pot");
    public static final Identifier PAINTINGS = Identifier.withDefaultNamespace("paintings");
    public static final Identifier CELESTIALS = Identifier.withDefaultNamespace("celestials");

    private AtlasIds() {
    }
}
