package dev.galnefen.client.uniform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FarOriginTest {
    @Test
    void originSnapsToThePeriodOnlyAfterTheCameraDriftsAway() {
        // 100 and -3000 are both within 3072 of 0, so the origin stays at 0.
        FarOrigin.update(100, -3000);
        assertEquals(0.0, FarOrigin.x());
        assertEquals(0.0, FarOrigin.z());
        // 3100 is past the hold distance (3072): snap to the nearest multiple of 4096.
        FarOrigin.update(3100, -5000);
        assertEquals(4096.0, FarOrigin.x());
        assertEquals(-4096.0, FarOrigin.z());
        // Within the hold distance of the new origin: the origin stays.
        FarOrigin.update(6000, -1100);
        assertEquals(4096.0, FarOrigin.x());
        assertEquals(-4096.0, FarOrigin.z());
        // A non-finite camera holds rather than poisoning the origin.
        FarOrigin.update(Double.NaN, Double.POSITIVE_INFINITY);
        assertEquals(4096.0, FarOrigin.x());
        // Positions go to the shaders relative to the origin.
        assertEquals(4.5f, FarOrigin.relX(4100.5));
        assertEquals(-10f, FarOrigin.relZ(-4106));
    }
}
