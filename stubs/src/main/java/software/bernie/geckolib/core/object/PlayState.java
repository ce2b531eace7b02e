// Stand-in for GeckoLib: software.bernie.geckolib.core.object.PlayState, holding only what the mod calls.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP;
}
