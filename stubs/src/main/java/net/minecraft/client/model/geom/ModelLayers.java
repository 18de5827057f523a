// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The stand-in's model layers and their definitions: a four-legged mob (the sheep), the player and the chest. */
public final class ModelLayers {
    public static final ModelLayerLocation SHEEP = new ModelLayerLocation(Identifier.withDefaultNamespace("sheep"), "main");
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");
    public static final ModelLayerLocation CHEST = new ModelLayerLocation(Identifier.withDefaultNamespace("chest"), "main");

    private ModelLayers() {
    }

    /**
     * Only these three layers have roots here, while the game builds a root for each of its many
     * model layers.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        return Map.of(SHEEP, quadruped(), PLAYER, humanoid(), CHEST, chest());
    }

    private static LayerDefinition quadruped() {
        LayerDefinition.Part root = new LayerDefinition.Part(List.of(), PartPose.ZERO);
        root.child("head", List.of(new LayerDefinition.Box(0, 0, -3, -4, -6, 6, 6, 8)), PartPose.offset(0, 6, -8));
        root.child("body", List.of(new LayerDefinition.Box(28, 8, -4, -10, -7, 8, 16, 6)),
            new PartPose(0, 5, 2, (float) (Math.PI / 2), 0, 0, 1, 1, 1));
        LayerDefinition.Box leg = new LayerDefinition.Box(0, 16, -2, 0, -2, 4, 12, 4);
        root.child("right_hind_leg", List.of(leg), PartPose.offset(-3, 12, 7));
        root.child("left_hind_leg", List.of(leg), PartPose.offset(3, 12, 7));
        root.child("right_front_leg", List.of(leg), PartPose.offset(-3, 12, -5));
        root.child("left_front_leg", List.of(leg), PartPose.offset(3, 12, -5));
        return new LayerDefinition(root, 64, 32);
    }

    /**
     * The player layer here has only the six base parts. The game's player layer also has the
     * outer hat, jacket, sleeve and pants parts.
     */
    private static LayerDefinition humanoid() {
        LayerDefinition.Part root = new LayerDefinition.Part(List.of(), PartPose.ZERO);
        root.child("head", List.of(new LayerDefinition.Box(0, 0, -4, -8, -4, 8, 8, 8)), PartPose.ZERO);
        root.child("body", List.of(new LayerDefinition.Box(16, 16, -4, 0, -2, 8, 12, 4)), PartPose.ZERO);
        root.child("right_arm", List.of(new LayerDefinition.Box(40, 16, -3, -2, -2, 4, 12, 4)), PartPose.offset(-5, 2, 0));
        root.child("left_arm", List.of(new LayerDefinition.Box(32, 48, -1, -2, -2, 4, 12, 4)), PartPose.offset(5, 2, 0));
        root.child("right_leg", List.of(new LayerDefinition.Box(0, 16, -2, 0, -2, 4, 12, 4)), PartPose.offset(-1.9f, 12, 0));
        root.child("left_leg", List.of(new LayerDefinition.Box(16, 48, -2, 0, -2, 4, 12, 4)), PartPose.offset(1.9f, 12, 0));
        return new LayerDefinition(root, 64, 64);
    }

    private static LayerDefinition chest() {
        LayerDefinition.Part root = new LayerDefinition.Part(List.of(), PartPose.ZERO);
        root.child("bottom", List.of(new LayerDefinition.Box(0, 19, 1, 0, 1, 14, 10, 14)), PartPose.ZERO);
        root.child("lid", List.of(new LayerDefinition.Box(0, 0, 1, 0, 0, 14, 5, 14)), PartPose.offset(0, 9, 1));
        root.child("lock", List.of(new LayerDefinition.Box(0, 0, 7, -2, 14, 2, 4, 1)), PartPose.offset(0, 9, 1));
        return new LayerDefinition(root, 64, 64);
    }
}
