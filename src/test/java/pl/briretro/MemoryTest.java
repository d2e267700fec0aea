/*
 * Tests long-term memory and recall of context. One test sends a remember request through the chat
 * and checks the notes both in app.memory and in a new MemoryStore over the files directory;
 * another adds, refuses and removes notes in the settings sheet. The rest call ContextRecall
 * directly: explicitMemory pulls the note out of a remember request, memoryContext formats saved
 * notes for the prompt with matching ones first, and otherChatsContext brings lines from other
 * chats that share words with the question.
 */
package pl.briretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.briretro.Host.click;
import static pl.briretro.Host.find;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {
    LocalApp app;

    @Before
    public void start() {
        app = Host.start().app;
    }

    @Test
    public void job7_rememberRequestIsStoredAndReachesThePrompt() throws Exception {
        // The preference must be on before asking, or the request is not stored.
        app.prefs.edit().putBoolean("longTermMemory", true).apply();
        Host.useTinyModel(ModelCatalog.ALL[0]);
        Host.ask("Zapamiętaj, że mam psa Burka.");
        Host.settle();
        assertEquals(List.of("mam psa Burka"), app.memory.snapshot());
        // A new MemoryStore over the same directory reads the same note, so it was written to
        // disk.
        assertEquals(List.of("mam psa Burka"), new MemoryStore(app.getFilesDir()).snapshot());
        // The note reaches the prompt text as its own "- " bullet line.
        assertTrue(ContextRecall.memoryContext(app.memory.snapshot(), "Jak ma na imię mój pies?").contains("\n- mam psa Burka\n"));
    }

    @Test
    public void settingsAddRefuseAndRemoveNotes() {
        click("Otwórz menu");
        click("Dostosuj AI");
        // The sheet is kept before further clicks, because the later delete confirmation becomes
        // the newest dialog.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText note = find("Np. wolę krótkie odpowiedzi po polsku", EditText.class);
        note.setText("Lubię herbatę");
        click("Dodaj do pamięci");
        assertNotNull(find("Lubię herbatę"));
        // Adding the same text again only shows a toast.
        note.setText("Lubię herbatę");
        click("Dodaj do pamięci");
        assertEquals("Ta informacja jest już zapisana.", ShadowToast.getTextOfLatestToast());
        // Whitespace only counts as empty and sets an error on the field.
        note.setText("  ");
        click("Dodaj do pamięci");
        assertEquals("Wpisz informację do zapamiętania.", note.getError().toString());
        // One character over MAX_NOTE is refused with a field error.
        note.setText("x".repeat(MemoryStore.MAX_NOTE + 1));
        click("Dodaj do pamięci");
        assertEquals("Jedna informacja może mieć do 400 znaków.", note.getError().toString());
        // After three refusals the single first note is still the only one.
        assertEquals(List.of("Lubię herbatę"), app.memory.snapshot());
        // Each note's delete button is described by the prefix plus the note text, and the
        // deletion needs confirmation.
        click("Usuń z pamięci: Lubię herbatę");
        click("Usuń");
        assertTrue(app.memory.snapshot().isEmpty());
        assertNotNull(find(sheet, "Pamięć jest pusta.", View.class));
    }

    @Test
    public void explicitMemoryForms() {
        // Accepted forms include a polite prefix, missing diacritics, capitals with a colon and
        // trailing punctuation; the leading "że" and the final "!" are dropped.
        assertEquals("lubię jazz", ContextRecall.explicitMemory("Proszę, zapamietaj ze lubię jazz!"));
        assertEquals("mieszkam w Łodzi", ContextRecall.explicitMemory("ZAPAMIĘTAJ: że mieszkam w Łodzi"));
        assertEquals("mam 30 lat", ContextRecall.explicitMemory("zapamiętaj że mam 30 lat"));
        // A question about remembering, or a request with nothing after "że", yields null.
        assertNull(ContextRecall.explicitMemory("Pamiętasz, że mam psa?"));
        assertNull(ContextRecall.explicitMemory("Zapamiętaj, że "));
    }

    @Test
    public void memoryContextPutsMatchingNotesFirstAndSaysWhenEmpty() {
        String context = ContextRecall.memoryContext(List.of("Lubię herbatę", "Mój pies to Burek"), "Co zjada mój pies?");
        // The note sharing the word "pies" with the question comes before the unrelated one.
        assertTrue(context, context.indexOf("Mój pies") < context.indexOf("Lubię herbatę"));
        assertTrue(context.startsWith("\n") && context.endsWith("\n"));
        // With no notes the context still says the memory holds nothing yet.
        assertTrue(ContextRecall.memoryContext(List.of(), "Cokolwiek").contains("nie ma w niej jeszcze żadnych zapisków"));
    }

    @Test
    public void job8_otherChatsBringOnlyRelatedFragmentsOfOtherChats() {
        LocalApp.Chat garden = new LocalApp.Chat(), car = new LocalApp.Chat();
        garden.title = "Ogród";
        garden.messages.add(new LocalApp.Msg("user", "Posadziłem pomidory w szklarni"));
        car.title = "Auto";
        car.messages.add(new LocalApp.Msg("user", "Wymieniłem opony na zimowe"));
        app.current.messages.add(new LocalApp.Msg("user", "Pomidory z bieżącej rozmowy"));
        app.chats.add(garden);
        app.chats.add(car);
        // The garden chat shares "pomidory" with the question; the car chat shares nothing, and
        // the current chat is skipped although it matches.
        String context = ContextRecall.otherChatsContext(app.chats, app.current, "Kiedy podlewać pomidory?");
        assertTrue(context, context.contains("[Ogród] Użytkownik: Posadziłem pomidory w szklarni"));
        assertFalse(context, context.contains("opony") || context.contains("bieżącej"));
        // With no related fragment the context says nothing related was found.
        assertTrue(ContextRecall.otherChatsContext(app.chats, app.current, "Jaka jest pogoda?").contains("nie ma nic związanego"));
    }
}
