/*
 * Computes an animated creature's scan pose and the point and direction its face looks from in the
 * world. Keyframe tracks of per-bone degree rotations are sampled by motion and time into a Pose
 * of radian angles; looping motions wrap time, the others clamp it. look() takes the pose and root
 * rotation the entity reports and chains each bone's rotation about a fixed pivot height into one
 * matrix. It pushes a face point and a forward vector through that matrix, then maps them from
 * pixel model space to world space using the entity's position and yaw. All state is static final.
 */
package com.calrozo.dontletitlearn.engine.glaresight.state;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GlaresightLookState {
    /**
     * Model coordinates are in pixels, so dividing by 16 gives blocks; in the rest pose the face
     * origin's y of 97 sits 6.0625 blocks up.
     */
    private static final float PIXELS_PER_BLOCK = 16.0F;

    /**
     * Animation clips with their length in seconds; the ordinal doubles as the id read by fromId.
     */
    public enum Motion {
        IDLE(4.0F),
        BUILDING_SCAN(7.0F),
        HUMAN_SCAN(10.0F),
        APPROACH(2.0F);

        private final float durationSeconds;

        Motion(float durationSeconds) {
            this.durationSeconds = durationSeconds;
        }

        public float durationSeconds() {
            return this.durationSeconds;
        }

        /**
         * Looping motions wrap time in pose(); the two scans are one-shot and hold their last
         * frame once time passes the duration.
         */
        public boolean looping() {
            return this == IDLE || this == APPROACH;
        }

        /**
         * Unknown ids such as -1 or 7 fall back to IDLE.
         */
        public static Motion fromId(int id) {
            Motion[] motions = values();
            return id < 0 || id >= motions.length ? IDLE : motions[id];
        }
    }

    // Each track is a flat list of keyframes: time in seconds, then x, y, z rotations in degrees.
    private static final Vector3f FACE_ORIGIN = new Vector3f(0.0F, 97.0F, -1.6F);

    /**
     * Idle torso and head swing opposite ways by 2.5 degrees on x over the 4-second loop.
     */
    private static final Track IDLE_TORSO = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            2.0F, 2.5F, 0.0F, 0.0F,
            4.0F, 0.0F, 0.0F, 0.0F
    );
    private static final Track IDLE_HEAD = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            2.0F, -2.5F, 0.0F, 0.0F,
            4.0F, 0.0F, 0.0F, 0.0F
    );

    /**
     * The building scan leans the torso 10 degrees by 2 s, holds until 6.5 s and is back at rest
     * by 7 s, the clip's end.
     */
    private static final Track BUILDING_TORSO = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            2.0F, 10.0F, 0.0F, 0.0F,
            6.5F, 10.0F, 0.0F, 0.0F,
            7.0F, 0.0F, 0.0F, 0.0F
    );
    /**
     * The human scan reaches the lean by 1 s and never returns; its 10 s key is held after the
     * clip ends.
     */
    private static final Track HUMAN_TORSO = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.0F, 10.0F, 0.0F, 0.0F,
            6.5F, 10.0F, 0.0F, 0.0F,
            10.0F, 10.0F, 0.0F, 0.0F
    );

    /**
     * Neck joints snap into place over 0.125 s ramps staggered half a second apart (neck3 at 0.5
     * s, neck2 at 1 s, neck1 at 1.5 s), and in the building scan they release in the same order
     * from 6.125 s.
     */
    private static final Track BUILDING_NECK_3 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.5F, 0.0F, 0.0F, 0.0F,
            0.625F, -9.7675F, -2.154F, -12.316F,
            6.125F, -9.7675F, -2.154F, -12.316F,
            6.25F, 0.0F, 0.0F, 0.0F
    );
    /**
     * The human variants share the ramp-in but hold until 10 s instead of releasing.
     */
    private static final Track HUMAN_NECK_3 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.5F, 0.0F, 0.0F, 0.0F,
            0.625F, -9.7675F, -2.154F, -12.316F,
            10.0F, -9.7675F, -2.154F, -12.316F
    );

    private static final Track BUILDING_NECK_2 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.0F, 0.0F, 0.0F, 0.0F,
            1.125F, 15.0F, 0.0F, 25.0F,
            6.375F, 15.0F, 0.0F, 25.0F,
            6.5F, 0.0F, 0.0F, 0.0F
    );
    private static final Track HUMAN_NECK_2 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.0F, 0.0F, 0.0F, 0.0F,
            1.125F, 15.0F, 0.0F, 25.0F,
            10.0F, 15.0F, 0.0F, 25.0F
    );

    private static final Track BUILDING_NECK_1 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.5F, 0.0F, 0.0F, 0.0F,
            1.625F, 17.5F, 0.0F, -20.0F,
            6.625F, 17.5F, 0.0F, -20.0F,
            6.75F, 0.0F, 0.0F, 0.0F
    );
    private static final Track HUMAN_NECK_1 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.5F, 0.0F, 0.0F, 0.0F,
            1.625F, 17.5F, 0.0F, -20.0F,
            10.0F, 17.5F, 0.0F, -20.0F
    );

    private static final Track BUILDING_HEAD = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.875F, 0.0F, 0.0F, 0.0F,
            2.0F, 5.0F, 0.0F, 25.0F,
            6.0F, 5.0F, 0.0F, 25.0F,
            7.0F, 0.0F, 0.0F, 0.0F
    );
    /**
     * The human head rolls three times: to 25 degrees at 2 s, across to about -4.9 at 3.5 s, and
     * back to about 20 at 7.125 s.
     */
    private static final Track HUMAN_HEAD = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.875F, 0.0F, 0.0F, 0.0F,
            2.0F, 5.0F, 0.0F, 25.0F,
            3.3333F, 5.0F, -0.0001F, 25.0F,
            3.5F, 4.4157F, 2.1859F, -4.9278F,
            7.0F, 4.4157F, 2.1859F, -4.9278F,
            7.125F, 5.0275F, 0.5785F, 20.0285F,
            10.0F, 5.0275F, 0.5785F, 20.0285F
    );

    /**
     * This root sway is not part of Pose and is exposed only through approachRootRotation.
     */
    private static final Track APPROACH_ROOT = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.5F, 0.0F, 0.0F, 0.0F,
            1.5F, 2.5F, 0.0F, 0.0F,
            2.0F, 0.0F, 0.0F, 0.0F
    );
    private static final Track APPROACH_TORSO = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.0F, 5.0F, 0.0F, 0.0F,
            2.0F, 0.0F, 0.0F, 0.0F
    );
    /**
     * The approach necks and head fire in sequence a quarter second apart, each ramping over about
     * 0.083 s.
     */
    private static final Track APPROACH_NECK_3 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.4167F, 0.0F, 0.0F, 0.0F,
            0.5F, 7.5F, 0.0F, 12.5F,
            1.4583F, 7.5F, 0.0F, 12.5F,
            1.5417F, 0.0F, 0.0F, 0.0F
    );
    private static final Track APPROACH_NECK_2 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.6667F, 0.0F, 0.0F, 0.0F,
            0.75F, -12.5F, 0.0F, -32.5F,
            1.5417F, -12.5F, 0.0F, -32.5F,
            1.625F, 0.0F, 0.0F, 0.0F
    );
    private static final Track APPROACH_NECK_1 = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            0.9167F, 0.0F, 0.0F, 0.0F,
            1.0F, 10.0F, 0.0F, -12.5F,
            1.75F, 10.0F, 0.0F, -12.5F,
            1.8333F, 0.0F, 0.0F, 0.0F
    );
    private static final Track APPROACH_HEAD = track(
            0.0F, 0.0F, 0.0F, 0.0F,
            1.1667F, 0.0F, 0.0F, 0.0F,
            1.25F, -7.5F, 0.0F, 37.5F,
            1.9167F, -7.5F, 0.0F, 37.5F,
            2.0F, 0.0F, 0.0F, 0.0F
    );

    private GlaresightLookState() {}

    /**
     * Bone rotations in radians, from the torso outward; look() nests them in this order, each
     * about its own pivot height.
     */
    public record Pose(
            Angles torso,
            Angles neck3,
            Angles neck2,
            Angles neck1,
            Angles head
    ) {}

    /**
     * Rotation per axis in radians, as produced by Track.angles and consumed by rotateAround.
     */
    public record Angles(float x, float y, float z) {
        public static final Angles ZERO = new Angles(0.0F, 0.0F, 0.0F);
    }

    /**
     * World-space eye position and unit sight direction.
     */
    public record Look(
            Vec3 origin,
            Vec3 direction
    ) {}

    /**
     * Time wraps to the 2-second approach loop, so 3.5 s samples the same as 1.5 s: a 2.5-degree
     * tilt, returned as a negative radian on x.
     */
    public static Angles approachRootRotation(float seconds) {
        return APPROACH_ROOT.at(loopTime(seconds, Motion.APPROACH.durationSeconds()));
    }

    /**
     * Looping motions wrap age into the clip; the scans clamp it, so a later age holds the final
     * frame and a negative age holds the first.
     */
    public static Pose pose(Motion motion, float ageSeconds) {
        if (motion == Motion.APPROACH) {
            float time = loopTime(ageSeconds, motion.durationSeconds());
            return new Pose(
                    APPROACH_TORSO.at(time),
                    APPROACH_NECK_3.at(time),
                    APPROACH_NECK_2.at(time),
                    APPROACH_NECK_1.at(time),
                    APPROACH_HEAD.at(time)
            );
        }

        // Idle animates only the torso and head; the neck joints stay at rest.
        if (motion == Motion.IDLE) {
            float time = loopTime(ageSeconds, motion.durationSeconds());
            return new Pose(
                    IDLE_TORSO.at(time),
                    Angles.ZERO,
                    Angles.ZERO,
                    Angles.ZERO,
                    IDLE_HEAD.at(time)
            );
        }

        float time = Mth.m_14036_(ageSeconds, 0.0F, motion.durationSeconds());
        // Any motion other than BUILDING_SCAN that reaches this point is treated as the human
        // scan.
        return motion == Motion.BUILDING_SCAN
                ? new Pose(
                BUILDING_TORSO.at(time),
                BUILDING_NECK_3.at(time),
                BUILDING_NECK_2.at(time),
                BUILDING_NECK_1.at(time),
                BUILDING_HEAD.at(time)
        )
                : new Pose(
                HUMAN_TORSO.at(time),
                HUMAN_NECK_3.at(time),
                HUMAN_NECK_2.at(time),
                HUMAN_NECK_1.at(time),
                HUMAN_HEAD.at(time)
        );
    }

    /**
     * Adds yaw and pitch, given in degrees, onto the head's radian angles: pitch goes to x and yaw
     * to y, with roll unchanged and the other bones copied as they are. For example, yaw 90 adds
     * about 1.571 to y.
     */
    public static Pose withHeadAim(Pose pose, float yawDegrees, float pitchDegrees) {
        Angles head = pose.head();
        Angles aimedHead = new Angles(
                head.x() + (float) Math.toRadians(pitchDegrees),
                head.y() + (float) Math.toRadians(yawDegrees),
                head.z()
        );

        return new Pose(pose.torso(), pose.neck3(), pose.neck2(), pose.neck1(), aimedHead);
    }

    /**
     * Builds one matrix that rotates the root, torso, neck3, neck2, neck1 and head in turn, each
     * about its own pivot, so every later rotation is nested inside the earlier ones.
     */
    public static Look look(TheHollowEntity hollow, float partialTicks) {
        Pose pose = hollow.getScanLookPose(partialTicks);
        Matrix4f pivots = new Matrix4f();

        // Pivot heights are pixel y values on the model's centre line, climbing from root to head.
        rotateAround(pivots, 0.0F, 26.0F, 0.0F, hollow.getScanRootRotation(partialTicks));
        rotateAround(pivots, 0.0F, 65.0F, 0.0F, pose.torso());
        rotateAround(pivots, 0.0F, 79.0F, 0.0F, pose.neck3());
        rotateAround(pivots, 0.0F, 81.0F, 0.0F, pose.neck2());
        rotateAround(pivots, 0.0F, 84.0F, 0.0F, pose.neck1());
        rotateAround(pivots, 0.0F, 87.0F, 0.0F, pose.head());

        // The copy keeps the shared constant from being overwritten, since transformPosition
        // writes into its argument; transformDirection ignores the pivot translations, so the
        // sight vector is only rotated.
        Vector3f eyeLocal = pivots.transformPosition(new Vector3f(FACE_ORIGIN));
        Vector3f sightLocal = pivots.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();

        float yaw = hollow.m_146908_();
        Vec3 forward = Vec3.m_82498_(0.0F, yaw);
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Model x maps to the right axis, y to world up and -z to forward, each divided by 16. For
        // example, a rest eye at (0, 97, -1.6) lands 6.0625 blocks up and 0.1 blocks forward of
        // the entity.
        Vec3 origin = hollow.m_20182_()
                .m_82549_(right.m_82490_(eyeLocal.x / PIXELS_PER_BLOCK))
                .m_82520_(0.0, eyeLocal.y / PIXELS_PER_BLOCK, 0.0)
                .m_82549_(forward.m_82490_(-eyeLocal.z / PIXELS_PER_BLOCK));
        // The direction uses the same axis mapping without scaling and is then normalised.
        Vec3 direction = right.m_82490_(sightLocal.x)
                .m_82520_(0.0, sightLocal.y, 0.0)
                .m_82549_(forward.m_82490_(-sightLocal.z))
                .m_82541_();

        return new Look(origin, direction);
    }

    /**
     * Translating to the pivot, rotating and translating back makes the bone turn about (x, y, z)
     * instead of the model origin; the result accumulates into pivots.
     */
    private static void rotateAround(
            Matrix4f pivots,
            float x,
            float y,
            float z,
            Angles radians
    ) {
        pivots.translate(x, y, z)
                .rotateZ(radians.z())
                .rotateY(radians.y())
                .rotateX(radians.x())
                .translate(-x, -y, -z);
    }

    /**
     * Adding the duration before the second modulo makes negative times wrap forward: -1 with
     * duration 4 gives (-1 + 4) % 4 = 3, where a bare % would give -1.
     */
    private static float loopTime(float seconds, float duration) {
        return ((seconds % duration) + duration) % duration;
    }

    private static Track track(float... values) {
        return new Track(values);
    }

    /**
     * Keyframes are packed four floats each (time, then x, y, z in degrees); times must ascend for
     * the forward search in at() to pick the right pair.
     */
    private record Track(float[] values) {
        private Angles at(float time) {
            // Finds the first key at or after the query time and blends from the key before it.
            // For example, in BUILDING_TORSO time 1.0 stops at the 2.0 key, and alpha = 1.0 / 2.0
            // = 0.5 gives 5 degrees on x.
            for (int index = 4; index < this.values.length; index += 4) {
                if (time <= this.values[index]) {
                    int previous = index - 4;
                    float span = this.values[index] - this.values[previous];
                    // Equal key times give a zero span; alpha 0 then returns the earlier key
                    // instead of dividing by zero.
                    float alpha = span <= 0.0F
                            ? 0.0F
                            : (time - this.values[previous]) / span;
                    return this.angles(previous, index, Mth.m_14036_(alpha, 0.0F, 1.0F));
                }
            }

            // Past the last key, its values are held.
            int last = this.values.length - 4;
            return this.angles(last, last, 0.0F);
        }

        /**
         * Converts to radians, negating x and y but not z, so a track's +10 degrees on x comes out
         * as about -0.1745.
         */
        private Angles angles(int start, int end, float alpha) {
            return new Angles(
                    (float) Math.toRadians(-Mth.m_14179_(alpha, this.values[start + 1], this.values[end + 1])),
                    (float) Math.toRadians(-Mth.m_14179_(alpha, this.values[start + 2], this.values[end + 2])),
                    (float) Math.toRadians(Mth.m_14179_(alpha, this.values[start + 3], this.values[end + 3]))
            );
        }
    }
}
