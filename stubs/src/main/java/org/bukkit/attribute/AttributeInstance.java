// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.attribute;

/** An attribute with its base value; the stand-in has no modifiers, so the value is the base. */
public class AttributeInstance {
    private double base;

    public AttributeInstance(Attribute attribute) {
        this.base = attribute.defaultValue;
    }

    public void setBaseValue(double v) { base = v; }
    public double getValue() { return base; }
}
