// Stand-in for the analysis engine's class hierarchy: a class, or a script or function of the call graph.
package unnamed;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A class and its direct supertypes. The location is the JVM form of the name, as "Lcom/x/A"; for
 * JavaScript, a script's location ends in ".js" and a function's does not.
 */
public class ClassNode {

    private final String location;
    private final List<TypeReference> superTypeRefs;
    private final int access;

    /**
     * @param location      location of the class.
     * @param superTypeRefs direct superclass and interfaces.
     * @param access        access flags, as of java.lang.reflect.Modifier.
     */
    public ClassNode(final String location, final List<TypeReference> superTypeRefs, final int access) {
        this.location = location;
        this.superTypeRefs = superTypeRefs;
        this.access = access;
    }

    public final String getLocation() {
        return location;
    }

    public final List<TypeReference> getSuperTypeRefs() {
        return superTypeRefs;
    }

    public final boolean isAbstract() {
        return Modifier.isAbstract(access);
    }

    public final boolean isInterface() {
        return Modifier.isInterface(access);
    }
}
