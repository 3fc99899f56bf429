// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL_LARGE }

    private final List<Color> colors = new ArrayList<>();
    private final List<Color> fades = new ArrayList<>();
    private Type type;
    private boolean trail;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final FireworkEffect effect = new FireworkEffect();

        public Builder withColor(Color... c) { effect.colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { effect.fades.addAll(List.of(c)); return this; }
        public Builder with(Type t) { effect.type = t; return this; }
        public Builder trail(boolean t) { effect.trail = t; return this; }
        /**
         * Returns the builder's one effect, which later builder calls still change; Bukkit's build
         * makes a new effect each call.
         */
        public FireworkEffect build() { return effect; }
    }
}
