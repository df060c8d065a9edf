package org.lorlerix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.config.utils.FSAConfigProperties;

class FSAConfigurationReworkTest {

    @TempDir
    Path dir;

    private String write(String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void commandLineWinsOverLocalFileAndDefaultsFillTheRest() throws IOException {
        String file = write("agent.config", "apiKey=fileKey\nprojectName=fileProject\nupdateType=APPEND\n");
        FSAConfigurationRework config = new FSAConfigurationRework(
                new String[]{"-c", file, "-apiKey", "cmdKey", "-project", "cmdProject", "-d", "src,lib"});

        Map<String, Object> props = config.getPropsMap();
        assertEquals(new ArrayList<>(), config.getErrors());
        assertEquals("cmdKey", props.get("apiKey"));
        assertEquals("cmdProject", props.get("projectName"));
        assertEquals("APPEND", props.get("updateType"));
        assertEquals(file, props.get("configFilePath"));
        assertEquals(Arrays.asList("src", "lib"), props.get("cmd.d.scan.target"));
        assertEquals("false", props.get("offline"));
        assertEquals("true", props.get("docker.deleteTar"));

        // The file alone may give the apiKey and project; only a run without it must name them.
        assertEquals(new ArrayList<>(), new FSAConfigurationRework(new String[]{"-c", file}).getErrors());
        assertTrue(new FSAConfigurationRework(new String[]{"-noConfig", "true", "-d", "src"}).getErrors().contains(
                "The apiKey and project/projectToken parameters are required to perform a scan without a configuration file"));
    }

    @Test
    void remoteFileIsFetchedDirectlyAndThroughTheProxy() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agent.config", exchange -> {
            byte[] body = "updateType=APPEND\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        List<String> proxied = new ArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (credentials == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else {
                proxied.add(credentials + " " + exchange.getRequestURI());
                try (InputStream in = exchange.getRequestURI().toURL().openStream()) {
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
        proxy.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/agent.config";
            String[] direct = {"-c", url, "-apiKey", "k", "-project", "p", "-d", "."};
            assertEquals("APPEND", new FSAConfigurationRework(direct).getPropsMap().get("updateType"));
            assertTrue(proxied.isEmpty());

            String proxyUrl = "http://user:secret@127.0.0.1:" + proxy.getAddress().getPort();
            String[] throughProxy = {"-c", url, "-apiKey", "k", "-projectToken", "t", "-d", ".", "-proxy", proxyUrl};
            FSAConfigurationRework config = new FSAConfigurationRework(throughProxy);

            assertEquals("APPEND", config.getPropsMap().get("updateType"));
            String basic = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("Basic " + basic + " " + url), proxied);
        } finally {
            server.stop(0);
            proxy.stop(0);
        }
    }

    @Test
    void propertyMapAndConfigPropertiesReadNoFile() {
        FSAConfigProperties properties = new FSAConfigProperties();
        properties.setProperty("apiKey", "propertiesKey");
        FSAConfigurationRework fromProperties = new FSAConfigurationRework(properties);
        FSAConfigurationRework fromMap = new FSAConfigurationRework(map("apiKey", "mapKey", "cmd.file.list.path", "files.txt"));

        assertEquals("propertiesKey", fromProperties.getPropsMap().get("apiKey"));
        assertEquals(new ArrayList<>(), fromProperties.getErrors());
        assertEquals("mapKey", fromMap.getPropsMap().get("apiKey"));
        assertEquals(new ArrayList<>(), fromMap.getErrors());
        // The current folder is the scan target only when no other scan option applies.
        assertEquals(Arrays.asList("."), fromProperties.getPropsMap().get("cmd.d.scan.target"));
        assertEquals(new ArrayList<>(), fromMap.getPropsMap().get("cmd.d.scan.target"));
    }

    @Test
    void keyFilesOverrideKeysAndMissingOnesAreReported() throws IOException {
        String apiKeyFile = write("api.key", "keyFromFile\nsecond line\n");
        String missing = dir.resolve("missing.key").toString();
        FSAConfigurationRework config = new FSAConfigurationRework(
                map("apiKey", "plainKey", "apiKeyFile", apiKeyFile, "userKeyFile", missing));

        assertEquals("keyFromFile", config.getPropsMap().get("apiKey"));
        assertTrue(config.getErrors().contains("Failed to find file " + missing), config.getErrors().toString());
    }

    @Test
    void appPathsMapToDependencyDirs() throws IOException {
        FSAConfigurationRework fromArgs = new FSAConfigurationRework(
                new String[]{"-apiKey", "k", "-project", "p", "-noConfig", "true", "-appPath", "app.jar", "-d", "lib1,lib2"});
        Set<String> libs = new HashSet<>(Arrays.asList("lib1", "lib2"));
        assertEquals(map("app.jar", libs, "defaultKey", libs), fromArgs.getPropsMap().get("APP_PATH_TO_DEP_DIRS"));

        String file = write("agent.config", "xPaths=" + write("xpaths.txt", "-appPath app.jar -d lib1, lib2"));
        FSAConfigurationRework fromFile = new FSAConfigurationRework(
                new String[]{"-c", file, "-apiKey", "k", "-project", "p", "-d", "src"});
        assertEquals(libs, ((Map) fromFile.getPropsMap().get("APP_PATH_TO_DEP_DIRS")).get("app.jar"));
        assertTrue(((List) fromFile.getPropsMap().get("cmd.d.scan.target")).containsAll(Arrays.asList("src", "lib1", "lib2")));

        FSAConfigurationRework repeated = new FSAConfigurationRework(new String[]{"-apiKey", "k", "-project", "p",
                "-noConfig", "true", "-appPath", "a.jar", "-d", "lib", "-appPath", "b.jar"});
        assertTrue(repeated.getErrors().contains(
                "Effective Usage Analysis will not run if the command line parameter -appPath is specified more than once"));
    }

    @Test
    void iaLanguageMustBeHandledWhenImpactAnalysisIsEnabled() {
        List<String> errors = new FSAConfigurationRework(map("enableImpactAnalysis", "true", "iaLanguage", "cobol")).getErrors();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("cobol"));
        assertEquals(0, new FSAConfigurationRework(map("enableImpactAnalysis", "true", "iaLanguage", "javascript")).getErrors().size());
        assertEquals(0, new FSAConfigurationRework(map("enableImpactAnalysis", "false", "iaLanguage", "cobol")).getErrors().size());
    }

    @Test
    void offlineRequestFilesMarkOfflineMode() {
        FSAConfigurationRework config = new FSAConfigurationRework(
                new String[]{"-apiKey", "k", "-project", "p", "-d", ".", "-noConfig", "true", "-requestFiles", "request.json"});
        assertEquals("true", config.getPropsMap().get("offline"));
    }

    @Test
    void malformedProxyUrlIsReported() {
        List<String> errors = new ArrayList<>();
        FSAConfigurationRework.parseProxy("proxy-without-scheme:8080", errors);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Malformed proxy url"));
    }
}
