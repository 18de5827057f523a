/*
 * Grafts the parts of a parsed JEM file onto an existing ModelPart tree for one entity. apply
 * indexes the tree by child name and resolves each file entry to an anchor part through CemNames
 * aliases. It then builds the entry's subtree with build and cube and adds that subtree as an
 * extra child of the anchor, clearing the anchor's own cubes unless the entry attaches. Vanilla
 * names, aliases and ids go into the returned CemRig, and animations are compiled only after every
 * entry is attached.
 */
package dev.galnefen.client.packs.cem;

import dev.galnefen.client.mixin.packs.ModelPartAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CemBuilder {

    private static final Logger LOG = LoggerFactory.getLogger("GalneFen/CEM");

    private CemBuilder() {}

    public static CemRig apply(String entity, JemFile file, ModelPart root) {
        // Keys are the names a file may use and values are vanilla child names, as the lookup
        // below reads them.
        Map<String, String> names = CemNames.partMap(entity);
        Map<String, ModelPart> vanilla = new HashMap<>();
        collect(root, "root", vanilla);

        CemRig rig = new CemRig(entity);
        for (Map.Entry<String, ModelPart> entry : vanilla.entrySet()) {
            rig.parts.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : names.entrySet()) {
            ModelPart mapped = vanilla.get(entry.getValue());
            if (mapped != null) {
                rig.parts.put(entry.getKey(), mapped);
            }
        }

        // Clearing stops at any child under an alias or vanilla name in this map, so emptying one
        // anchor leaves alone a descendant that another entry may target.
        Set<String> replaced = new HashSet<>(names.values());
        replaced.addAll(names.keySet());
        int applied = 0;
        List<Object[]> pending = new ArrayList<>();
        for (JemFile.Part part : file.models) {
            if (part.part == null) {
                continue;
            }
            // A name with no alias is looked up as it stands, and an unknown name is logged and
            // skipped without changing the model.
            String mapped = names.getOrDefault(part.part, part.part);
            ModelPart anchor = vanilla.get(mapped);
            if (anchor == null) {
                LOG.warn("CEM {}: no vanilla part '{}' (as '{}'); entry skipped", entity, part.part, mapped);
                continue;
            }
            ModelPart built = build(part,
                    part.texW > 0 ? part.texW : file.texW,
                    part.texH > 0 ? part.texH : file.texH,
                    rig, 0);
            ModelPartAccessor wrapper = (ModelPartAccessor) anchor;
            // Without attach, the anchor and its plain descendants lose their cubes but keep their
            // children, so the new geometry stands in for the vanilla geometry.
            if (!part.attach) {
                wrapper.galnefen$setCubes(new ArrayList<>());
                for (Map.Entry<String, ModelPart> child : wrapper.galnefen$children().entrySet()) {
                    if (replaced.contains(child.getKey()) || child.getKey().startsWith("cem_")) {
                        continue;
                    }
                    clearCubes(child.getValue(), replaced);
                }
            }
            Map<String, ModelPart> kids = new LinkedHashMap<>(wrapper.galnefen$children());
            // The counter keeps keys distinct when several entries share an anchor and id, for
            // example cem_head_0 and cem_head_1.
            kids.put("cem_" + (part.id != null ? part.id : part.part) + "_" + applied, built);
            wrapper.galnefen$setChildren(kids);
            // putIfAbsent stops a later id from replacing a vanilla name or an earlier id.
            if (part.id != null) {
                rig.parts.putIfAbsent(part.id, built);
            }
            pending.add(new Object[]{part, built});
            applied++;
        }
        // The model is changed only for a matched entry, so null also means the tree was left
        // untouched.
        if (applied == 0) {
            return null;
        }
        // This second pass runs after every entry's id has been registered in rig.parts.
        for (Object[] pair : pending) {
            JemFile.Part part = (JemFile.Part) pair[0];
            for (Map<String, String> animation : part.animations) {
                rig.compile(animation, (ModelPart) pair[1]);
            }
        }
        LOG.info("CEM {}: {} part(s) applied, {} animation line(s) compiled, {} skipped",
                entity, applied, rig.lineCount(), rig.skippedCount());
        return rig;
    }

    /**
     * Keys are bare child names rather than paths, and putIfAbsent lets the first part reached
     * under a name keep that name.
     */
    private static void collect(ModelPart part, String path, Map<String, ModelPart> out) {
        out.putIfAbsent(path, part);
        for (Map.Entry<String, ModelPart> child : ((ModelPartAccessor) part).galnefen$children().entrySet()) {
            collect(child.getValue(), child.getKey(), out);
        }
    }

    private static void clearCubes(ModelPart part, Set<String> replaced) {
        ModelPartAccessor wrapper = (ModelPartAccessor) part;
        wrapper.galnefen$setCubes(new ArrayList<>());
        for (Map.Entry<String, ModelPart> child : wrapper.galnefen$children().entrySet()) {
            if (replaced.contains(child.getKey()) || child.getKey().startsWith("cem_")) {
                continue;
            }
            clearCubes(child.getValue(), replaced);
        }
    }

    /**
     * Recursively turns one file part and its submodels into a ModelPart. Each axis named in
     * invertAxis negates that axis's translation and rotation and mirrors box origins: a box at
     * x=2 with width 4 moves to x=-6 and spans -6 to -2. Rotations are given in degrees.
     */
    private static ModelPart build(JemFile.Part part, int texW, int texH, CemRig rig, int depth) {
        boolean flipX = part.invertAxis.contains("x");
        boolean flipY = part.invertAxis.contains("y");
        boolean flipZ = part.invertAxis.contains("z");
        float ox = flipX ? -part.translate[0] : part.translate[0];
        float oy = flipY ? -part.translate[1] : part.translate[1];
        float oz = flipZ ? -part.translate[2] : part.translate[2];
        float toRad = (float) (Math.PI / 180.0);
        float rx = (flipX ? -part.rotate[0] : part.rotate[0]) * toRad;
        float ry = (flipY ? -part.rotate[1] : part.rotate[1]) * toRad;
        float rz = (flipZ ? -part.rotate[2] : part.rotate[2]) * toRad;

        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (JemFile.Box box : part.boxes) {
            float[] c = box.coordinates;
            cubes.add(cube(box,
                    flipX ? -c[0] - c[3] : c[0],
                    flipY ? -c[1] - c[4] : c[1],
                    flipZ ? -c[2] - c[5] : c[2],
                    c[3], c[4], c[5],
                    part.mirrorU, texW, texH));
        }

        Map<String, ModelPart> subs = new LinkedHashMap<>();
        int i = 0;
        for (JemFile.Part sub : part.submodels) {
            ModelPart subPart = build(sub,
                    sub.texW > 0 ? sub.texW : texW,
                    sub.texH > 0 ? sub.texH : texH,
                    rig, depth + 1);
            // Unnamed submodels are named sub<depth>_<i>, and a repeated id gets _<i> appended, so
            // a second "arm" at index 2 becomes "arm_2".
            String name = sub.id != null ? sub.id : "sub" + depth + "_" + i;
            subs.put(subs.containsKey(name) ? name + "_" + i : name, subPart);
            if (sub.id != null) {
                rig.parts.putIfAbsent(sub.id, subPart);
            }
            i++;
        }

        ModelPart part3d = new ModelPart(cubes, subs);
        PartPose pose = new PartPose(ox, oy, oz, rx, ry, rz, part.scale, part.scale, part.scale);
        // Setting both the initial and the current pose makes resetPose return to the file's pose.
        part3d.setInitialPose(pose);
        part3d.loadPose(pose);
        return part3d;
    }

    private static ModelPart.Cube cube(JemFile.Box box, float x, float y, float z,
                                       float sx, float sy, float sz, boolean mirror, int texW, int texH) {
        float grow = box.sizeAdd;
        // Per-face mode applies only without a textureOffset. Only the faces named in faceUv are
        // built, each polygon then gets that face's four UV values, and mirroring is not applied.
        if (box.textureOffset == null && !box.faceUv.isEmpty()) {
            Set<Direction> visible = EnumSet.noneOf(Direction.class);
            for (String name : box.faceUv.keySet()) {
                visible.add(polygonFace(name));
            }
            ModelPart.Cube cube = new ModelPart.Cube(
                    0, 0, x, y, z, sx, sy, sz, grow, grow, grow, false, texW, texH, visible);
            for (int i = 0; i < cube.polygons.length; i++) {
                ModelPart.Polygon poly = cube.polygons[i];
                // fileFace inverts polygonFace, so a faceUv key "up" both makes DOWN visible and
                // supplies the UVs for that DOWN polygon.
                Direction dir = Direction.getApproximateNearest(
                        poly.normal().x(), poly.normal().y(), poly.normal().z());
                float[] uv = box.faceUv.get(fileFace(dir));
                if (uv != null) {
                    cube.polygons[i] = new ModelPart.Polygon(poly.vertices(),
                            uv[0], uv[1], uv[2], uv[3], texW, texH, false, dir);
                }
            }
            return cube;
        }
        // In box mode all six faces are laid out from the texture offset, or from 0,0 when no
        // offset is given, using the part's mirrorU.
        int u = box.textureOffset != null ? box.textureOffset[0] : 0;
        int v = box.textureOffset != null ? box.textureOffset[1] : 0;
        return new ModelPart.Cube(u, v, x, y, z, sx, sy, sz,
                grow, grow, grow, mirror, texW, texH, EnumSet.allOf(Direction.class));
    }

    /**
     * Up/down and east/west swap between file names and Direction while north and south do not,
     * and any other name counts as south.
     */
    private static Direction polygonFace(String name) {
        return switch (name) {
            case "down" -> Direction.UP;
            case "up" -> Direction.DOWN;
            case "east" -> Direction.WEST;
            case "west" -> Direction.EAST;
            case "north" -> Direction.NORTH;
            default -> Direction.SOUTH;
        };
    }

    private static String fileFace(Direction dir) {
        return switch (dir) {
            case UP -> "down";
            case DOWN -> "up";
            case EAST -> "west";
            case WEST -> "east";
            case SOUTH -> "south";
            default -> "north";
        };
    }

    static Collection<ModelPart> children(ModelPart part) {
        return ((ModelPartAccessor) part).galnefen$children().values();
    }
}
