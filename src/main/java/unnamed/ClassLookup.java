package unnamed;

/**
 * Utility to look up classes from the global hierarchy.
 */
public final class ClassLookup {

    /**
     * Looks up a class by fully qualified name (FQN) using the application
     * scope of the provided class hierarchy.
     *
     * @param hierarchy  the class hierarchy containing application classes.
     * @param fqn        the fully qualified class name (e.g. "com.example.App").
     * @return the matching ClassNode, or null if not found.
     */
    public static ClassNode findClassByName(final ClassHierarchy hierarchy, final String fqn) {
        // Lookup is limited to the application class loader scope, so a class seen only elsewhere
        // yields null.
        TypeReference ref = TypeReference.of(
                ClassLoaderScope.APPLICATION,
                TypeNames.parse(fqn)
        );
        return hierarchy.lookupClass(ref);
    }
}
