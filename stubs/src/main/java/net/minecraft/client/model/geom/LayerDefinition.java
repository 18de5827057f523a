// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/** A layer's part tree (boxes, poses, children) and texture size; baking makes a fresh ModelPart tree. */
public record LayerDefinition(Part root, int texWidth, int texHeight) {
    public ModelPart bakeRoot() {
        return root.bake(texWidth, texHeight);
    }

    public record Box(int u, int v, float x, float y, float z, float w, float h, float d) {
    }

    public record Part(List<Box> boxes, PartPose pose, Map<String, Part> children) {
        public Part(List<Box> boxes, PartPose pose) {
            this(boxes, pose, new LinkedHashMap<>());
        }

        public Part child(String name, List<Box> boxes, PartPose pose) {
            Part child = new Part(boxes, pose);
            children.put(name, child);
            return child;
        }

        ModelPart bake(int texW, int texH) {
            List<ModelPart.Cube> cubes = new ArrayList<>();
            for (Box b : boxes) {
                // Every box is baked with no growth, no mirroring and all six faces, whereas the
                // game's cube definitions can grow, mirror or hide faces box by box.
                cubes.add(new ModelPart.Cube(b.u(), b.v(), b.x(), b.y(), b.z(), b.w(), b.h(), b.d(), 0, 0, 0, false, texW, texH, EnumSet.allOf(Direction.class)));
            }
            Map<String, ModelPart> baked = new LinkedHashMap<>();
            children.forEach((name, child) -> baked.put(name, child.bake(texW, texH)));
            ModelPart part = new ModelPart(cubes, baked);
            part.setInitialPose(pose);
            part.loadPose(pose);
            return part;
        }
    }
}
