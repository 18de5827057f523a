// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

// The stand-in's blocks carry no block-state properties: one state each.
public final class StateDefinition {
    private final List<BlockState> states;

    public StateDefinition(BlockState only) { this.states = List.of(only); }

    public List<BlockState> getPossibleStates() { return states; }
    /**
     * Always null here; the game looks the property up by name.
     */
    public Property<?> getProperty(String name) { return null; }
}
