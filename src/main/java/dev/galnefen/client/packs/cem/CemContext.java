/*
 * Uninstantiable holder of package-wide mutable statics: entity facts (defaulting to the empty
 * NONE), world and day time, counters, frame time, moon phase, shoulder flag and rig name.
 */
package dev.galnefen.client.packs.cem;

import dev.galnefen.client.packs.entity.EntityFacts;

public final class CemContext {

    private CemContext() {
    }

    static final EntityFacts NONE = new EntityFacts();

    static EntityFacts facts = NONE;

    static float worldTime;

    static float dayTime;

    static long dayCount;

    static float frameTime = 1.0F / 60.0F;

    static boolean onShoulder;

    static int frameCounter;

    static int moonPhase;

    static String rig = "";
}
