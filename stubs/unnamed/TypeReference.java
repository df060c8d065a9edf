// Stand-in for the analysis engine's class hierarchy: a reference to a type by scope and name.
package unnamed;

import java.util.Objects;

/**
 * A type named in a class loader scope.
 */
public final class TypeReference {

    final ClassLoaderScope scope;
    /**
     * Type name in the JVM form, as "Lcom/x/A".
     */
    final String name;

    private TypeReference(final ClassLoaderScope scope, final String name) {
        this.scope = scope;
        this.name = name;
    }

    public static TypeReference of(final ClassLoaderScope scope, final String name) {
        return new TypeReference(scope, name);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TypeReference && scope == ((TypeReference) o).scope && name.equals(((TypeReference) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, name);
    }
}
