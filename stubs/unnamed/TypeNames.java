// Stand-in for the analysis engine's class hierarchy: parses class names into type names.
package unnamed;

/**
 * Type names in the JVM form, as "Lcom/x/A".
 */
public final class TypeNames {

    private TypeNames() {
    }

    /**
     * @param className dotted class name, nested classes with "$", as "com.x.A$B".
     * @return the JVM form of the name, as "Lcom/x/A$B".
     */
    public static String parse(final String className) {
        return "L" + className.replace('.', '/');
    }
}
