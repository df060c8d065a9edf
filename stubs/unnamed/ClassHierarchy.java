// Stand-in for the analysis engine's class hierarchy: the classes of a classpath, read with ASM.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;

/**
 * The classes of the jars and class folders of a classpath, all in APPLICATION scope. The JDK's own
 * classes are not held.
 */
public class ClassHierarchy {

    private final Map<TypeReference, ClassNode> classes = new HashMap<>();

    /**
     * @param classpath jars and class folders, separated by File.pathSeparator.
     */
    public ClassHierarchy(final String classpath) throws IOException {
        for (String entry : classpath.split(File.pathSeparator)) {
            File file = new File(entry);
            String modulePath = file.getAbsolutePath();
            if (file.isDirectory()) {
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        try (InputStream in = Files.newInputStream(path)) {
                            read(in, modulePath);
                        }
                    }
                }
            } else if (file.isFile()) {
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        if (zipEntry.getName().endsWith(".class")) {
                            try (InputStream in = zip.getInputStream(zipEntry)) {
                                read(in, modulePath);
                            }
                        }
                    }
                }
            }
        }
    }

    private void read(final InputStream in, final String modulePath) throws IOException {
        ClassReader reader = new ClassReader(in);
        List<TypeReference> superTypeRefs = new ArrayList<>();
        if (reader.getSuperName() != null) {
            superTypeRefs.add(TypeReference.of(ClassLoaderScope.APPLICATION, TypeNames.parse(reader.getSuperName())));
        }
        for (String anInterface : reader.getInterfaces()) {
            superTypeRefs.add(TypeReference.of(ClassLoaderScope.APPLICATION, TypeNames.parse(anInterface)));
        }
        String location = TypeNames.parse(reader.getClassName());
        classes.put(TypeReference.of(ClassLoaderScope.APPLICATION, location),
                new ModuleClassNode(location, superTypeRefs, reader.getAccess(), modulePath));
    }

    /**
     * @return the class, or null when the hierarchy does not hold it.
     */
    public ClassNode lookupClass(final TypeReference ref) {
        return classes.get(ref);
    }

    /**
     * @return the classes that name the node as their direct superclass or interface.
     */
    public Collection<ClassNode> getSubtypes(final ClassNode node) {
        TypeReference ref = TypeReference.of(ClassLoaderScope.APPLICATION, node.getLocation());
        List<ClassNode> subtypes = new ArrayList<>();
        for (ClassNode candidate : classes.values()) {
            if (candidate.getSuperTypeRefs().contains(ref)) {
                subtypes.add(candidate);
            }
        }
        return subtypes;
    }
}
