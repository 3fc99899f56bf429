// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.attribute;

/** An attribute with its base value; the stand-in has no modifiers, so the value is the base. */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.defaultValue;
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    public double getValue() { return base; }
}
