// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

// Keeps only the selected top-level fields of a scanned tag.
public class CollectFields {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) { this.selectors = List.of(selectors); }

    public void visit(CompoundTag root) {
        CompoundTag out = new CompoundTag();
        for (FieldSelector s : selectors) {
            Tag t = root.get(s.name());
            if (t != null && t.getType() == s.type()) out.put(s.name(), t);
        }
        result = out;
    }

    public Tag getResult() { return result; }
}
