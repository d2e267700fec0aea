/*
 * Checks the main screen and its sheets as a person would use them: the labels shown at start,
 * mode chips and prompt cards, chat history with new, switch, delete and reload after a restart,
 * the settings sheet saving everything at once and refusing a long persona, and the about sheet.
 * Host.find searches the newest open dialog before the activity window, so after a sheet opens its
 * labels are found first.
 */
package pl.briretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pl.briretro.Host.activity;
import static pl.briretro.Host.click;
import static pl.briretro.Host.find;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Labels of the three switches whose preference keys must all be true after saving.
     */
    static final String[] SWITCHES = {"Przeszukuj internet", "Pamięć długotrwała", "Wgląd do innych czatów"};
    LocalApp app;

    @Before
    public void start() {
        app = Host.start().app;
    }

    @Test
    public void job1_startShowsTheMainScreen() {
        // The app under test is the Robolectric application instance itself.
        assertSame(RuntimeEnvironment.getApplication(), app);
        for (String label : new String[]{"BrireTro", "Wybierz model  ·  zacznij lokalnie", "Małe pytanie.\nWielkie pomysły.", "Ubierz w słowa",
                "Zrozum więcej", "Stwórz coś", "Złap pomysł", "Asystent", "Pisanie", "Nauka", "Tłumacz", "Co dziś wymyślimy?", "Wyślij wiadomość"})
            assertNotNull(label, find(label));
    }

    @Test
    public void job2_modesAndPromptCards() {
        // Modes as numbers: the learning chip sets 2, the writing card sets 1 and pre-fills the
        // input, and the code option sets 3.
        click("Nauka");
        assertEquals(2, app.mode);
        assertTrue(find("Nauka").isSelected());
        click("Ubierz w słowa");
        assertEquals(1, app.mode);
        assertEquals("Pomóż mi napisać ", activity.input.getText().toString());
        click("Stwórz coś");
        click("sam kod");
        assertEquals(3, app.mode);
        assertEquals("Pomóż mi napisać kod, który ", activity.input.getText().toString());
        click("Stwórz coś");
        // Choosing an APK without the coding model downloaded shows a download prompt instead.
        click("plik APK");
        assertNotNull(find("Model nie jest pobrany"));
        assertNotNull(find("Pobierz"));
    }

    @Test
    public void job9_historyNewSwitchDeleteAndRestart() {
        LocalApp.Chat first = app.current;
        first.title = "Pierwsza";
        // A new chat is added to the list and made current, so there are two and the current one
        // is empty.
        click("Nowa rozmowa");
        assertEquals(2, app.chats.size());
        assertTrue(app.current.messages.isEmpty());
        click("Otwórz menu");
        click("Historia rozmów");
        click("Pierwsza");
        assertSame(first, app.current);
        click("Otwórz menu");
        // Deleting the current chat after confirming leaves the other one, which becomes current.
        click("Usuń tę rozmowę");
        click("Usuń");
        assertEquals(1, app.chats.size());
        assertFalse(app.chats.contains(first));
        assertSame(app.chats.get(0), app.current);

        app.current.title = "Zostaje";
        app.save();
        // Simulates a restart: a new LocalApp attached through the hidden Application.attach to
        // the same base context reloads what save wrote in onCreate.
        LocalApp again = new LocalApp();
        ReflectionHelpers.callInstanceMethod(Application.class, again, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        again.onCreate();
        assertEquals(1, again.chats.size());
        assertEquals("Zostaje", again.current.title);
    }

    @Test
    public void job10_settingsSavedTogetherAndLongPersonaRefused() {
        click("Otwórz menu");
        click("Dostosuj AI");
        find("Np. odpowiadaj krótko i podawaj przykłady…", EditText.class).setText("Mów krótko.");
        // The short length is stored as 384 and the creative style as temperature 0.95, as the
        // checks after saving show.
        click("Krótka");
        click("Kreatywny");
        for (String label : SWITCHES) find(label, Switch.class).setChecked(true);
        click("Zapisz ustawienia");
        assertEquals("Mów krótko.", app.prefs.getString("persona", ""));
        assertEquals(384, app.prefs.getInt("length", 0));
        assertEquals(.95f, app.prefs.getFloat("temperature", 0), 0);
        for (String key : new String[]{"webSearch", "longTermMemory", "otherChatsAccess"}) assertTrue(key, app.prefs.getBoolean(key, false));

        click("Otwórz menu");
        click("Dostosuj AI");
        EditText persona = find("Np. odpowiadaj krótko i podawaj przykłady…", EditText.class);
        assertEquals("Mów krótko.", persona.getText().toString());
        assertTrue(find("Krótka").isSelected());
        assertTrue(find("Kreatywny").isSelected());
        for (String label : SWITCHES) assertTrue(label, find(label, Switch.class).isChecked());
        // 1501 characters is one over the 1500 limit: the field shows an error and the stored
        // persona stays as before.
        persona.setText("x".repeat(1501));
        click("Zapisz ustawienia");
        assertEquals("Maksymalnie 1500 znaków", persona.getError().toString());
        assertEquals("Mów krótko.", app.prefs.getString("persona", ""));
    }

    @Test
    public void job14_aboutSheet() {
        click("Otwórz menu");
        click("O aplikacji");
        assertNotNull(find("Prywatnie. Lokalnie."));
        // The about sheet shows the version with a line on where the model runs.
        assertNotNull(find("BrireTro 1.17 · model działa na telefonie"));
    }
}
