package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a set of names.
 */
public final class ExcludedNames {
    /**
     * The names.
     */
    public Set names = new HashSet();
}
