/*
 * Covers model management: the models sheet listing, choosing and deleting entries, downloading a
 * catalog entry with checksum verification, resuming from a partial file, and download failures.
 * Setup writes the tiny model into a TemporaryFolder, builds its catalog entry with the file's
 * length and SHA-256 through Host.tinyEntry, computes the ".part" path inside app.models(), and
 * starts Hub on port 443 over that folder; @After stops it. Downloads run on the worker, so each
 * test calls settle before reading status or error.
 */
package pl.briretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.briretro.Host.activity;
import static pl.briretro.Host.click;
import static pl.briretro.Host.find;
import static pl.briretro.Host.settle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Hub;
import stubs.TinyModel;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Rule public TemporaryFolder served = new TemporaryFolder();
    LocalApp app;
    Hub hub;
    ModelCatalog tiny;
    File part;

    @Before
    public void start() throws Exception {
        app = Host.start().app;
        File file = served.newFile("tiny.gguf");
        TinyModel.write(file);
        tiny = Host.tinyEntry(file, "tiny.gguf");
        // The tests expect an unfinished download to sit under the model file name plus ".part".
        part = new File(app.models(), "tiny.gguf.part");
        hub = Hub.start(443, served.getRoot());
    }

    @After
    public void stop() {
        hub.stop();
    }

    @Test
    public void job3_modelsSheetListsChoosesAndDeletes() throws Exception {
        click("Wybierz model AI");
        for (String tier : new String[]{"Lekka i szybka", "Złoty środek", "Więcej możliwości", "Jeszcze krok dalej", "Programista"}) assertNotNull(tier, find(tier));
        assertNotNull(find("Qwen2.5-Coder 7B"));
        assertNotNull(find("DO POBRANIA"));
        click("Zamknij panel");
        // A file written at the entry's path makes the sheet list it as ready without downloading.
        TinyModel.write(app.modelFile(ModelCatalog.ALL[4]));
        click("Wybierz model AI");
        assertNotNull(find("GOTOWY"));
        click("Użyj tego modelu");
        assertEquals("LocalCoder", activity.headerTitle.getText().toString());
        assertEquals("Qwen2.5-Coder 7B  ·  gotowy offline", activity.modelLabel.getText().toString());
        click("Wybierz model AI");
        assertNotNull(find("AKTYWNY"));
        // The delete button is described by "Usuń plik " plus the entry's tier and name; deleting
        // the active model also clears the "model" preference.
        click("Usuń plik Programista · Qwen2.5-Coder 7B");
        click("Usuń");
        settle();
        assertEquals("Model usunięty", app.status);
        assertFalse(app.modelFile(ModelCatalog.ALL[4]).exists());
        assertEquals("", app.prefs.getString("model", ""));
    }

    @Test
    public void job4_downloadIsCheckedAndSelected() throws Exception {
        app.download(tiny);
        settle();
        assertEquals("Model gotowy. Możesz wyłączyć internet.", app.status);
        // A finished download selects the model by storing its absolute path under "model", and
        // the partial file is gone.
        assertEquals(app.modelFile(tiny).getAbsolutePath(), app.prefs.getString("model", ""));
        assertEquals(tiny.sha, Host.sha256(app.modelFile(tiny)));
        assertFalse(part.exists());
    }

    @Test
    public void partialFileResumesWithRange() throws Exception {
        byte[] whole = Files.readAllBytes(new File(served.getRoot(), "tiny.gguf").toPath());
        // Half the bytes are kept in the partial file; the result must equal the whole file, so
        // only the rest was fetched.
        Files.write(part.toPath(), Arrays.copyOf(whole, whole.length / 2));
        app.download(tiny);
        settle();
        assertEquals("Model gotowy. Możesz wyłączyć internet.", app.status);
        assertArrayEquals(whole, Files.readAllBytes(app.modelFile(tiny).toPath()));
    }

    @Test
    public void keptBytesThatDifferFailTheChecksumAndMissingFilesFail() throws Exception {
        // Had the download started over, these bytes would have been overwritten.
        Files.write(part.toPath(), new byte[1000]);
        app.download(tiny);
        settle();
        assertEquals("Błąd pobierania", app.status);
        assertEquals("Suma kontrolna nie zgadza się. Pobierz model ponownie.", app.error);
        // A checksum mismatch also removes the partial file, so the next attempt starts clean.
        assertFalse(part.exists());
        // With the served file deleted, the server answers 404, which is reported in app.error and
        // in the status view.
        new File(served.getRoot(), "tiny.gguf").delete();
        app.download(tiny);
        settle();
        assertEquals("Serwer pobierania: HTTP 404", app.error);
        assertTrue(activity.status.getText().toString().contains("HTTP 404"));
    }
}
