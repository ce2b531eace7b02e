// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.AnimationController, holding only what the mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.object.PlayState;

/**
 * Picks the animation of one channel each frame: a triggered animation plays until its clips end or it is
 * stopped; otherwise the state handler chooses. No keyframes are applied to bones in the stand-in, so the
 * transition length blends nothing.
 */
public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    @Nullable
    private RawAnimation currentRawAnimation;
    @Nullable
    private String triggeredName;
    private boolean restart;
    private double animationStartTick;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public String getName() {
        return name;
    }

    /** Plays the animation; it starts over only when it differs from the current one. */
    public void setAnimation(RawAnimation animation) {
        if (!animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            restart = true;
        }
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredName != null;
    }

    @Nullable
    public String getTriggeredAnimationName() {
        return triggeredName;
    }

    /** Starts a triggerable animation from its beginning; false when this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredName = animName;
        currentRawAnimation = animation;
        restart = true;
        return true;
    }

    /** Ends the triggered animation if there is one (and it is animName, when given); the handler decides again. */
    public void stopTriggeredAnimation(@Nullable String animName) {
        if (triggeredName != null && (animName == null || animName.equals(triggeredName))) {
            triggeredName = null;
            currentRawAnimation = null;
        }
    }

    /**
     * Renderer frame step. tick is the animation clock with the partial tick; clipSeconds gives a clip's
     * length in seconds, NaN when unknown (a clip of unknown length never ends by itself).
     */
    public PlayState process(AnimationState<T> state, double tick, ToDoubleFunction<String> clipSeconds) {
        state.withController(this);
        if (triggeredName != null) {
            if (restart) {
                animationStartTick = tick;
                restart = false;
            }
            if (!finished(tick, clipSeconds)) {
                return PlayState.CONTINUE;
            }
            triggeredName = null;
        }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) {
            currentRawAnimation = null;
        } else if (restart) {
            animationStartTick = tick;
        }
        restart = false;
        return result;
    }

    private boolean finished(double tick, ToDoubleFunction<String> clipSeconds) {
        double seconds = 0.0D;
        for (RawAnimation.Stage stage : currentRawAnimation.getAnimationStages()) {
            double length = clipSeconds.applyAsDouble(stage.animationName());
            if (stage.loop() || Double.isNaN(length)) {
                return false;
            }
            seconds += length;
        }
        return (tick - animationStartTick) / 20.0D >= seconds;
    }
}
