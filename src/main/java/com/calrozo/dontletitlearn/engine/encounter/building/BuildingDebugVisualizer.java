/*
 * Renders a candidate as coloured dust particles: twelve particle lines trace its box, a marker
 * sits at its midpoint and each indicator gets a marker coloured by its feature. When an
 * observation plan is given, the observer spot and sight lines to every scan target are added.
 * showAttention draws one line between two eye points. Every shape reduces to marker, which places
 * one particle, and line, which strings markers between two points.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws diagnostics-only server particles. Cost is bounded by the capped number
 * of indicators and detected-building bounds that the caller passes in.
 */
public final class BuildingDebugVisualizer {
    private BuildingDebugVisualizer() {}

    public static void show(ServerLevel level, BuildingCandidate candidate, BuildingObservationPlan plan) {
        AABB b = candidate.bounds();
        // Corners 0–3 share one y value of the box and 4–7 the other, in the same horizontal
        // order, so the edge pairs below give four edges around each face plus four verticals.
        Vec3[] c = {
                new Vec3(b.f_82288_, b.f_82289_, b.f_82290_), new Vec3(b.f_82291_, b.f_82289_, b.f_82290_),
                new Vec3(b.f_82291_, b.f_82289_, b.f_82293_), new Vec3(b.f_82288_, b.f_82289_, b.f_82293_),
                new Vec3(b.f_82288_, b.f_82292_, b.f_82290_), new Vec3(b.f_82291_, b.f_82292_, b.f_82290_),
                new Vec3(b.f_82291_, b.f_82292_, b.f_82293_), new Vec3(b.f_82288_, b.f_82292_, b.f_82293_)};
        int[][] edges = {{0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7}};
        for (int[] e : edges) line(level, c[e[0]], c[e[1]], 0.92f, 0.25f, 0.16f, 0.75f);
        marker(level, candidate.center(), 0.2f, 0.9f, 0.9f, 1.4f);

        for (BuildingIndicator indicator : candidate.indicators()) {
            Vec3 p = Vec3.m_82512_(indicator.position());
            switch (indicator.feature()) {
                case WINDOW -> marker(level, p, 0.2f, 0.72f, 1f, 0.8f);
                case DOOR -> marker(level, p, 1f, 0.25f, 0.15f, 0.9f);
                case BED -> marker(level, p, 0.9f, 0.2f, 0.8f, 0.9f);
                case STORAGE -> marker(level, p, 1f, 0.72f, 0.1f, 0.8f);
                case UTILITY -> marker(level, p, 0.35f, 1f, 0.28f, 0.8f);
                case LIGHT -> marker(level, p, 1f, 1f, 0.45f, 0.7f);
            }
        }

        if (plan != null) {
            Vec3 observer = plan.position().m_252807_();
            // Sight lines start from a point centred on the observer block at OBSERVER_EYE_HEIGHT
            // above its base, while the observer marker itself is lifted two blocks.
            Vec3 eye = new Vec3(plan.position().m_123341_() + 0.5, plan.position().m_123342_() + BuildingScanTimeline.OBSERVER_EYE_HEIGHT, plan.position().m_123343_() + 0.5);
            marker(level, observer.m_82520_(0, 2, 0), 0.1f, 1f, 1f, 1.4f);
            for (BuildingScanTarget target : plan.targets()) {
                Vec3 p = Vec3.m_82512_(target.position());
                marker(level, p, 1f, 0.85f, 0.12f, 1f);
                line(level, eye, p, 0.35f, 1f, 0.25f, 0.45f);
            }
        }
    }

    public static void showAttention(ServerLevel level, Vec3 playerEye, Vec3 hollowEye) {
        line(level, playerEye, hollowEye, 1f, 0.12f, 0.12f, 0.7f);
    }

    private static void line(ServerLevel level, Vec3 from, Vec3 to, float r, float g, float b, float scale) {
        double distance = from.m_82554_(to);
        // Roughly one marker per 0.75 units, with at least one step; i/steps runs from 0 to 1
        // inclusive, so both ends are drawn: a distance of 3 gives 4 steps and 5 markers, and a
        // zero distance still gives 2.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.75));
        for (int i = 0; i <= steps; i++) marker(level, from.m_165921_(to, (double) i / steps), r, g, b, scale);
    }

    private static void marker(ServerLevel level, Vec3 p, float r, float g, float b, float scale) {
        level.m_8767_(new DustParticleOptions(new Vector3f(r, g, b), scale), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
    }
}
