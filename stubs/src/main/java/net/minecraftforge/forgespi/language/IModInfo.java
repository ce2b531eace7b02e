// Stand-in for Forge mod loading: net.minecraftforge.forgespi.language.IModInfo, holding only what the mod calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    Version getVersion();

    /** The version text from mods.toml. */
    record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
