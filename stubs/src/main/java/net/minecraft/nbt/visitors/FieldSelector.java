// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(TagType<?> type, String name) {
}
