/*
 * Pairs a name with a property map that is stored as given, not copied. Equality and hashing use
 * both parts, and builder and of are shortcuts for creating one.
 */
package descriptor;

import app.task.FieldDescriptorBuilder;

import java.util.Collections;
import java.util.Map;

/**
 * A field descriptor with a name and properties.
 */
public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Creates field descriptor with specified name and no properties.
     */
    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    /**
     * Creates field descriptor builder with specified name.
     */
    public static FieldDescriptorBuilder builder(String name) {
        return new FieldDescriptorBuilder(name, 1);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor that = (FieldDescriptor) o;
        // name must be non-null for equals and hashCode, and properties are compared with
        // Map.equals.
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public final int hashCode() {
        // This stays consistent with equals, since both use name and properties.
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public final String toString() {
        // Only the map's values are printed, so keys don't appear in the text.
        return "FieldDescriptor{"
                + "name="
                + name
                + ", properties="
                + properties.values()
                + "}";
    }
}
