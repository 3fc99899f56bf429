// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ATTACK_DAMAGE(2), MOVEMENT_SPEED(0.1), FOLLOW_RANGE(32);

    final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }
}
