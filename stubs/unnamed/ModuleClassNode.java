// Stand-in for the analysis engine's class hierarchy: a class read from a jar or folder (its module).
package unnamed;

import java.util.List;

/**
 * A class with the jar or folder it was read from.
 */
public class ModuleClassNode extends ClassNode {

    public final Info info;

    public ModuleClassNode(final String location, final List<TypeReference> superTypeRefs, final int access, final String modulePath) {
        super(location, superTypeRefs, access);
        this.info = new Info(new Scope(modulePath));
    }

    /**
     * Where the class comes from.
     */
    public static final class Info {
        public final Scope scope;

        Info(final Scope scope) {
            this.scope = scope;
        }
    }

    /**
     * The module of a class.
     */
    public static final class Scope {
        private final String modulePath;

        Scope(final String modulePath) {
            this.modulePath = modulePath;
        }

        /**
         * @return "Module:" followed by the path of the jar or folder.
         */
        public String getModule() {
            return "Module:" + modulePath;
        }
    }
}
