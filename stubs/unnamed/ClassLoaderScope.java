// Stand-in for the analysis engine's class hierarchy: the class loader scope of a type.
package unnamed;

/**
 * Class loader scope of a type reference. Every class the stand-in hierarchy reads is in APPLICATION.
 */
public enum ClassLoaderScope {
    APPLICATION
}
