/*
 * Covers the file-facing features: attaching a text file to the next question, exporting a chat as
 * text, exporting a code answer as a project folder, and the refusals of ProjectExporter.files for
 * answers that cannot become a project. A click opens a system picker through
 * startActivityForResult; pick takes that pending request, checks its action and answers it with
 * RESULT_OK and a Uri from FolderDocuments that points into the TemporaryFolder.
 * FolderDocuments.register is called after Host.start in setup, before any picker is answered.
 * Exported files are then read back from disk with java.nio.
 */
package pl.briretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.briretro.Host.activity;
import static pl.briretro.Host.click;
import static pl.briretro.Host.settle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.FolderDocuments;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A complete answer with one java block: a plain Activity using only platform imports. Each
     * refusal case alters exactly one part of it.
     */
    static final String APP = "Oto aplikacja:\n```java\nimport android.app.Activity;\nimport android.os.Bundle;\nimport android.widget.TextView;\n\n"
            + "public class MainActivity extends Activity {\n    @Override\n    protected void onCreate(Bundle saved) {\n        super.onCreate(saved);\n"
            + "        TextView text = new TextView(this);\n        text.setText(\"Cześć\");\n        setContentView(text);\n    }\n}\n```\n";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    LocalApp app;

    @Before
    public void start() {
        app = Host.start().app;
        FolderDocuments.register();
    }

    /**
     * Answers the picker that the last click opened, as the system would.
     */
    void pick(String action, Uri picked) {
        // getNextStartedActivityForResult consumes the pending request, so each pick answers
        // exactly one preceding click; without one it returns null and the test fails.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // receiveResult delivers the picked Uri to the activity as the system picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void job11_attachedTextGoesWithTheNextQuestion() throws Exception {
        File note = folder.newFile("notatka.txt");
        Files.writeString(note.toPath(), "Lista zakupów: mleko");
        click("Dołącz plik tekstowy");
        pick(Intent.ACTION_OPEN_DOCUMENT, FolderDocuments.document(note));
        settle();
        // "Lista zakupów: mleko" has 20 characters (5 + space + 8 + space + 5), which the label
        // shows.
        assertEquals("Tekst · 20 znaków  ×  Usuń", activity.attachmentLabel.getText().toString());
        Host.useTinyModel(ModelCatalog.ALL[0]);
        Host.ask("Streść to");
        settle();
        // The attached text is appended to the first user message after a newline, and the
        // attachment is cleared once it is sent.
        assertTrue(app.current.messages.get(0).text.endsWith("\nLista zakupów: mleko"));
        assertEquals("", app.attachment);

        // 7001 characters is one over the 7000 limit: the file is refused with an error and no
        // attachment is kept.
        Files.writeString(note.toPath(), "x".repeat(7001));
        click("Dołącz plik tekstowy");
        pick(Intent.ACTION_OPEN_DOCUMENT, FolderDocuments.document(note));
        settle();
        assertEquals("Tekst może mieć do 7000 znaków. Wybierz krótszy fragment.", app.error);
        assertEquals("", app.attachment);
    }

    @Test
    public void job12_chatExportWritesItsTurns() throws Exception {
        app.current.title = "Zakupy";
        app.current.messages.add(new LocalApp.Msg("user", "Co kupić?"));
        app.current.messages.add(new LocalApp.Msg("assistant", "Mleko."));
        File out = new File(folder.getRoot(), "rozmowa.txt");
        click("Otwórz menu");
        click("Eksportuj rozmowę");
        pick(Intent.ACTION_CREATE_DOCUMENT, FolderDocuments.document(out));
        // Export format: a title line, a blank line, then each turn as a role heading, its text
        // and a blank line.
        assertEquals("BrireTro — Zakupy\n\nTY\nCo kupić?\n\nLOKAL AI\nMleko.\n\n", Files.readString(out.toPath()));
        assertEquals("Rozmowa zapisana.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job13_projectExportWritesABuildableProjectAndOffersTheIde() throws Exception {
        // The test selects ALL[4] and re-renders before looking for the project export button.
        app.select(ModelCatalog.ALL[4]);
        app.current.messages.add(new LocalApp.Msg("user", "Aplikacja z napisem"));
        app.current.messages.add(new LocalApp.Msg("assistant", APP));
        activity.update();
        click("Eksportuj projekt do Code on the Go  →");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, FolderDocuments.tree(folder.getRoot()));
        // The folder name is the prefix plus the first eight characters of the chat id, and the
        // package is pl.briretro.app followed by the id without dashes; for an id starting
        // "1a2b3c4d-" the folder is BrireTro-App-1a2b3c4d.
        File project = new File(folder.getRoot(), "BrireTro-App-" + app.current.id.substring(0, 8));
        String pkg = "pl/briretro/app" + app.current.id.replace("-", "");
        String code = Files.readString(new File(project, "app/src/main/java/" + pkg + "/MainActivity.java").toPath());
        assertTrue(code, code.startsWith("package " + pkg.replace('/', '.') + ";\n\nimport android.app.Activity;"));
        assertTrue(Files.readString(new File(project, "app/build.gradle").toPath()).contains("applicationId '" + pkg.replace('/', '.') + "'"));
        for (String file : new String[]{"settings.gradle", "build.gradle", "app/src/main/AndroidManifest.xml", "gradle/wrapper/gradle-wrapper.properties"})
            assertTrue(file, new File(project, file).isFile());
        // The wrapper script and jar must equal the app's asset copies byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/gradlew").toPath()), Files.readAllBytes(new File(project, "gradlew").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/gradle/wrapper/gradle-wrapper.jar").toPath()),
                Files.readAllBytes(new File(project, "gradle/wrapper/gradle-wrapper.jar").toPath()));
        click("Otwórz Code on the Go");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The follow-up button starts an activity whose data is a fixed web page.
        assertEquals(Uri.parse("https://appdevforall.org/code-on-the-go/"), opened.getData());
    }

    @Test
    public void unusableAnswersAreRefusedWithTheReason() {
        // Each pair holds a bad answer and a fragment the error message must contain: no java
        // block, two blocks, elided code, R resources, an AndroidX import, an outside library
        // import, a missing Activity import, and an extra XML block.
        String[][] cases = {
                {"Brak kodu.", "bloku ```java"},
                {APP + APP, "więcej niż jeden blok"},
                {APP.replace("setContentView(text);", "// ..."), "skróty"},
                {APP.replace("setContentView(text);", "setContentView(R.layout.main);"), "zasobów R"},
                {APP.replace("import android.os.Bundle;", "import androidx.appcompat.app.AppCompatActivity;"), "AndroidX"},
                {APP.replace("import android.os.Bundle;", "import com.squareup.okhttp.OkHttpClient;"), "zewnętrznej biblioteki"},
                {APP.replace("import android.app.Activity;\n", ""), "importu android.app.Activity"},
                {APP + "```xml\n<LinearLayout/>\n```", "XML"}};
        for (String[] c : cases) {
            try {
                ProjectExporter.files(c[0], "id");
                // Reached only if files accepted the bad answer; the fragment names the missed
                // case.
                fail(c[1]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        // Extending the fully qualified android.app.Activity without importing it, with a varargs
        // Bundle parameter, still produces files.
        assertNotNull(ProjectExporter.files(APP.replace("extends Activity", "extends android.app.Activity").replace("import android.app.Activity;\n", "")
                .replace("Bundle saved", "Bundle... saved"), "id"));
    }
}
