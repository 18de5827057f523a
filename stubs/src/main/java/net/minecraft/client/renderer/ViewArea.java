// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** The sections within view distance of the camera, in a grid whose slots wrap around as the camera moves. */
public class ViewArea {
    private final int sizeXZ, sizeY, minSectionY;
    private final RenderSection[] sections;
    private SectionPos camera = new SectionPos(Integer.MIN_VALUE, 0, Integer.MIN_VALUE);

    public ViewArea(int viewDistance, int minY, int maxY) {
        sizeXZ = viewDistance * 2 + 1;
        minSectionY = Math.floorDiv(minY, 16);
        sizeY = Math.floorDiv(maxY - 1, 16) - minSectionY + 1;
        sections = new RenderSection[sizeXZ * sizeY * sizeXZ];
        for (int i = 0; i < sections.length; i++) sections[i] = new RenderSection(i, new BlockPos(0, 0, 0));
    }

    public int size() { return sections.length; }

    public RenderSection[] sections() { return sections; }

    public SectionPos getCameraSectionPos() { return camera; }

    private int slot(int sx, int sy, int sz) {
        return (Math.floorMod(sz, sizeXZ) * sizeY + (sy - minSectionY)) * sizeXZ + Math.floorMod(sx, sizeXZ);
    }

    /** Moves the grid with the camera: each slot takes the section of its residue nearest to the camera. */
    public void repositionCamera(SectionPos pos) {
        if (pos.equals(camera)) return;
        camera = pos;
        int r = sizeXZ / 2;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int y = 0; y < sizeY; y++) {
                    int sx = pos.x() + dx, sy = minSectionY + y, sz = pos.z() + dz;
                    sections[slot(sx, sy, sz)].setOrigin(new BlockPos(sx * 16, sy * 16, sz * 16));
                }
            }
        }
    }

    public RenderSection getRenderSectionAt(BlockPos pos) {
        int sx = pos.getX() >> 4, sy = pos.getY() >> 4, sz = pos.getZ() >> 4;
        if (sy < minSectionY || sy >= minSectionY + sizeY) return null;
        RenderSection s = sections[slot(sx, sy, sz)];
        BlockPos o = s.getRenderOrigin();
        return o.getX() == sx * 16 && o.getY() == sy * 16 && o.getZ() == sz * 16 ? s : null;
    }
}
