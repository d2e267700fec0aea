/*
 * Checks a model's answer and turns it into a Gradle project on storage the user picked. files()
 * either throws IllegalArgumentException with a message for the user or returns relative paths
 * mapped to file text, and nothing is written until it returns. write() then creates a new project
 * folder and writes each entry through copy(). copy() finds parent directories with folder(),
 * which creates missing ones and caches their URIs by relative path, with "" meaning the project
 * folder.
 */
package pl.briretro;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a coding answer into a small Android Gradle project that Code on the Go can build. The
 * answer must follow LocalApp.CODING_RULE: one complete MainActivity, SDK classes only; anything
 * else is refused with a message that says what is wrong.
 */
final class ProjectExporter {
    /**
     * The lazy group ends at the first closing fence, and the opening fence must be exactly
     * ```java plus a newline, so a block tagged "Java" or "kotlin" is not found.
     */
    private static final Pattern JAVA_BLOCK = Pattern.compile("```java[ \\t]*\\n(.*?)```", Pattern.DOTALL);
    /**
     * Group 1 holds the optional "android.app." prefix; without it, the code must import Activity
     * itself.
     */
    private static final Pattern ACTIVITY = Pattern.compile("public\\s+class\\s+MainActivity\\s+extends\\s+(android\\.app\\.)?Activity\\b");
    /**
     * The multiline anchor counts only imports at a line start, and static imports yield their
     * class path too; a wildcard such as "java.util.*" captures "java.util.", which still passes
     * the package rule.
     */
    private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*import\\s+(?:static\\s+)?([\\w.]+)");
    /**
     * Varargs ("String... args") follow a type; a shortcut stands alone, as in "{ ... }".
     */
    private static final Pattern SHORTCUT = Pattern.compile("(?<![\\w\\]>])\\.\\.\\.|…");
    /**
     * The lookbehind lets platform resources through: in "android.R.layout.x" the R follows a dot,
     * so only a bare "R.layout.x" or "R.id." matches.
     */
    private static final Pattern RESOURCE = Pattern.compile("(?<![\\w.])R\\.\\w+\\.");
    /**
     * The Android Gradle plugin and the Gradle release it needs.
     */
    static final String PLUGIN = "8.7.3", GRADLE = "8.9";

    private ProjectExporter() {}

    static Map<String, String> files(String answer, String chatId) {
        Matcher block = JAVA_BLOCK.matcher(answer);
        if (!block.find()) throw new IllegalArgumentException("Odpowiedź nie zawiera bloku ```java z klasą MainActivity.");
        String code = block.group(1);
        // A second match means several Java blocks, and only one MainActivity file is built.
        if (block.find()) throw new IllegalArgumentException("Odpowiedź zawiera więcej niż jeden blok Java.");
        // This looks at the whole answer, not just the Java block.
        if (answer.contains("```xml")) throw new IllegalArgumentException("Odpowiedź zawiera pliki XML, a projekt tworzy je sam.");
        Matcher activity = ACTIVITY.matcher(code);
        if (!activity.find()) throw new IllegalArgumentException("Brak pełnej klasy public class MainActivity extends Activity.");
        // Accepts "import android.app.Activity;" or "import android.app.*;" anywhere in the code.
        if (activity.group(1) == null && !code.matches("(?s).*import\\s+android\\.app\\.(Activity|\\*)\\s*;.*"))
            throw new IllegalArgumentException("Brak importu android.app.Activity.");
        if (SHORTCUT.matcher(code).find()) throw new IllegalArgumentException("Kod zawiera skróty (...) zamiast pełnych metod.");
        if (RESOURCE.matcher(code).find()) throw new IllegalArgumentException("Kod korzysta z zasobów R, których projekt nie ma.");
        Matcher imports = IMPORT.matcher(code);
        while (imports.find()) {
            String name = imports.group(1);
            if (name.startsWith("androidx.")) throw new IllegalArgumentException("Kod korzysta z AndroidX: " + name + ".");
            // Both checks keep the project free of dependencies; "kotlin.Pair" or "org.jsonx.A"
            // fails, because the prefix must end in a dot.
            if (!name.matches("(android|java|javax|org\\.json|org\\.xml|org\\.w3c)\\..*")) throw new IllegalArgumentException("Kod korzysta z zewnętrznej biblioteki: " + name + ".");
        }
        // Each chat gets its own package, so every exported app installs beside the others.
        String pkg = "pl.briretro.app" + chatId.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        // Insertion order is kept, so write() creates the files in the order they are put here.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("settings.gradle", "pluginManagement {\n    repositories { google(); mavenCentral(); gradlePluginPortal() }\n}\n"
                + "dependencyResolutionManagement {\n    repositories { google(); mavenCentral() }\n}\nrootProject.name = 'App'\ninclude ':app'\n");
        files.put("build.gradle", "plugins {\n    id 'com.android.application' version '" + PLUGIN + "' apply false\n}\n");
        files.put("app/build.gradle", "plugins {\n    id 'com.android.application'\n}\n\nandroid {\n    namespace '" + pkg + "'\n    compileSdk 34\n\n"
                + "    defaultConfig {\n        applicationId '" + pkg + "'\n        minSdk 26\n        targetSdk 34\n        versionCode 1\n        versionName '1.0'\n    }\n\n"
                + "    compileOptions {\n        sourceCompatibility JavaVersion.VERSION_17\n        targetCompatibility JavaVersion.VERSION_17\n    }\n}\n");
        files.put("app/src/main/AndroidManifest.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
                + "    <application android:label=\"App\" android:theme=\"@android:style/Theme.Material.Light.DarkActionBar\">\n"
                + "        <activity android:name=\".MainActivity\" android:exported=\"true\">\n            <intent-filter>\n"
                + "                <action android:name=\"android.intent.action.MAIN\" />\n                <category android:name=\"android.intent.category.LAUNCHER\" />\n"
                + "            </intent-filter>\n        </activity>\n    </application>\n</manifest>\n");
        // Only the first package line the model wrote is removed, and the chat's package goes in
        // its place, so the file's declared package matches its folder and the namespace.
        files.put("app/src/main/java/" + pkg.replace('.', '/') + "/MainActivity.java", "package " + pkg + ";\n\n" + code.replaceFirst("(?m)^\\s*package\\s+[\\w.]+\\s*;\\s*", "").trim() + "\n");
        // "\\:" becomes "\:", the escaped colon that the properties format expects in a URL.
        files.put("gradle/wrapper/gradle-wrapper.properties", "distributionUrl=https\\://services.gradle.org/distributions/gradle-" + GRADLE + "-bin.zip\n"
                + "distributionBase=GRADLE_USER_HOME\ndistributionPath=wrapper/dists\nzipStoreBase=GRADLE_USER_HOME\nzipStorePath=wrapper/dists\n");
        return files;
    }

    /**
     * Creates the folder in the picked tree, then every file and the Gradle wrapper from the
     * app's assets, all through DocumentsContract.
     */
    static void write(ContentResolver resolver, AssetManager assets, Uri tree, String folder, Map<String, String> files) throws IOException {
        // The picked tree URI names its root, and createDocument needs a document URI as the
        // parent.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Map<String, Uri> folders = new HashMap<>();
        // Seeding "" ends folder()'s recursion, so every relative path resolves under the new
        // project folder.
        folders.put("", create(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, folder));
        for (Map.Entry<String, String> file : files.entrySet())
            copy(resolver, folders, file.getKey(), new ByteArrayInputStream(file.getValue().getBytes(StandardCharsets.UTF_8)));
        // The wrapper jar is binary, so it is streamed from the assets instead of going through
        // the text map.
        try (InputStream in = assets.open("gradle/wrapper/gradle-wrapper.jar")) { copy(resolver, folders, "gradle/wrapper/gradle-wrapper.jar", in); }
        Uri gradlew;
        try (InputStream in = assets.open("gradlew")) { gradlew = copy(resolver, folders, "gradlew", in); }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(gradlew, "r")) {
            // 0755 lets the owner read, write and run gradlew, and everyone else read and run it.
            Os.fchmod(descriptor.getFileDescriptor(), 0755);
        } catch (Exception e) {
            // This provider keeps its own permissions; the build can still run "sh gradlew".
        }
    }

    private static Uri copy(ContentResolver resolver, Map<String, Uri> folders, String path, InputStream in) throws IOException {
        int slash = path.lastIndexOf('/');
        // For "app/build.gradle", slash is 3, giving folder "app" and name "build.gradle"; with no
        // slash, -1 gives parent "" and the whole path as the name.
        Uri uri = create(resolver, folder(resolver, folders, slash < 0 ? "" : path.substring(0, slash)), "application/octet-stream", path.substring(slash + 1));
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // openOutputStream can return null instead of throwing.
            if (out == null) throw new IOException("Nie udało się zapisać pliku " + path + ".");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return uri;
    }

    private static Uri folder(ContentResolver resolver, Map<String, Uri> folders, String path) throws IOException {
        // Each level is created once: "app/src/main" recurses to "app/src", then "app", then the
        // known "", and later siblings reuse the cached URIs.
        Uri known = folders.get(path);
        if (known != null) return known;
        int slash = path.lastIndexOf('/');
        Uri uri = create(resolver, folder(resolver, folders, slash < 0 ? "" : path.substring(0, slash)), DocumentsContract.Document.MIME_TYPE_DIR, path.substring(slash + 1));
        folders.put(path, uri);
        return uri;
    }

    /**
     * A generic MIME type keeps the name as given: a provider may add an extension to match a
     * specific one, as with "build.gradle.txt".
     */
    private static Uri create(ContentResolver resolver, Uri parent, String mime, String name) throws IOException {
        Uri uri = DocumentsContract.createDocument(resolver, parent, mime, name);
        // createDocument returns null on failure, so the null becomes an IOException with the
        // name.
        if (uri == null) throw new IOException("Nie udało się utworzyć: " + name + ".");
        return uri;
    }
}
