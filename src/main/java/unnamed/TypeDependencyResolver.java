package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves, through the class hierarchy, the concrete leaf classes related to the given
 * reflection targets.
 */
public final class TypeDependencyResolver {
    /**
     * Global class hierarchy view also containing application classes.
     */
    private final ClassHierarchy hierarchy;

    /**
     * Constructs the resolver over the given class hierarchy.
     *
     * @param hierarchy global class hierarchy including application classes.
     */
    public TypeDependencyResolver(final ClassHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * Uses the class hierarchy to find the concrete leaf classes related to the provided classes.
     *
     * @param coreClasses classes referenced by reflection.
     * @param excluded    display names of modules whose classes are left out.
     * @return core class to application dependents mapping.
     */
    public final Map resolveDependents(final Collection<ModuleKey> coreClasses, Set excluded) {
        Map<ModuleKey, Set> dependentsByCore = new HashMap();

        for (ModuleKey moduleKey : coreClasses) {
            String key = moduleKey.getName();
            ClassNode coreNode = ClassLookup.findClassByName(this.hierarchy, key);
            if (coreNode == null) {
                //  retry as a nested class when the second-to-last part looks like a class name
                String nestedName = null;
                // Tries the last name part as a nested class. For example, "a.Outer.Inner" becomes
                // "a.Outer$Inner", but only when the second-to-last part starts upper case.
                List<String> parts = Arrays.stream(key.split("\\.")).collect(Collectors.toList());
                String outerName;
                if (parts.size() > 2 && !StringUtils.isEmpty(outerName = parts.get(parts.size() - 2))
                        && Character.isUpperCase(outerName.charAt(0))) {
                    String innerName = parts.get(parts.size() - 1);
                    parts.remove(parts.size() - 1);
                    nestedName = String.join(".", parts) + "$" + innerName;
                }
                if (nestedName != null && (coreNode = this.hierarchy.lookupClass(TypeReference.of(ClassLoaderScope.APPLICATION,
                        TypeNames.parse(nestedName + "." + null)))) == null) {
                    coreNode = this.hierarchy.lookupClass(TypeReference.of(ClassLoaderScope.APPLICATION, TypeNames.parse(nestedName)));
                }
            }
            if (coreNode == null) {
                // Repeats the first lookup whenever the nested retry did not find a class.
                coreNode = ClassLookup.findClassByName(this.hierarchy, key);
            }
            if (coreNode != null) {
                Set<ClassNode> subtypes = new HashSet(collectSubtypes(coreNode));

                // Only concrete classes that no class in the hierarchy extends or implements are
                // kept as dependents.
                subtypes.stream()
                        .filter((t) -> hierarchy.getSubtypes(t).isEmpty()
                                && !t.isAbstract() && !t.isInterface())
                        .forEach((ClassNode modClass) -> {

                            // The key gets an entry as soon as one concrete class exists, even if
                            // every such class is excluded.
                            dependentsByCore.putIfAbsent(moduleKey, new HashSet<>());
                            // Requires the module's text to contain "Module:". Otherwise index 1
                            // throws.
                            String moduleName = ((ModuleClassNode) modClass).info.scope.getModule().toString().split("Module:")[1];
                            String className = modClass.getLocation().toString().replace("/", ".");
                            // Drops a leading "L", so for example "Lcom/x/A" becomes "com.x.A".
                            if (className.startsWith("L")) {
                                className = className.substring(1);
                            }
                            ModuleKey actual = new ModuleKey(moduleName, className);
                            if (!excluded.contains(actual.getDisplayName())) {
                                dependentsByCore.get(moduleKey).add(actual);
                            }
                        });
            }
        }

        return dependentsByCore;
    }

    /**
     * Collects the classes that extend or implement the provided class, transitively.
     */
    private Set collectSubtypes(final ClassNode node) {
        LinkedList queue = new LinkedList(this.hierarchy.getSubtypes(node));
        Set visited = new HashSet();

        while (!queue.isEmpty()) {
            ClassNode current = (ClassNode) queue.poll();
            // Nothing is skipped when it was seen before, so a type reachable twice is expanded
            // twice. A cycle would never end.
            visited.add(current);
            queue.addAll(this.hierarchy.getSubtypes(current));
        }


        return visited;
    }
}
