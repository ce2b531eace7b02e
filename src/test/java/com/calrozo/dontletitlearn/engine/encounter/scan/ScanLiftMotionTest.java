package com.calrozo.dontletitlearn.engine.encounter.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScanLiftMotionTest {
    @Test
    void liftStartsAtZeroRisesSmoothlyAndHoldsTheFullHeight() {
        assertEquals(0.0D, ScanLiftMotion.offset(0, 50, 3.0D), 1.0E-9D);
        assertEquals(1.5D, ScanLiftMotion.offset(25, 50, 3.0D), 1.0E-6D);
        assertTrue(ScanLiftMotion.offset(5, 50, 3.0D) < 0.3D, "eases in");
        assertEquals(3.0D, ScanLiftMotion.offset(50, 50, 3.0D), 1.0E-9D);
        assertEquals(3.0D, ScanLiftMotion.offset(80, 50, 3.0D), 1.0E-9D);
    }
}
