/*
 * Drives the chat screen end to end under Robolectric: each test starts MainActivity through Host,
 * places the tiny model with Host.useTinyModel where an answer is needed, sends a question with
 * ask, and then calls Host.settle, which idles the main looper until app.busy clears or two
 * minutes pass. Assertions then read LocalApp state (status, error, the current chat's messages)
 * and the activity's views. STATISTICS is the status pattern a finished local answer must leave.
 * Host keeps the activity in a static field, so each test depends on the @Before start having
 * replaced it.
 */
package pl.briretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.briretro.Host.activity;
import static pl.briretro.Host.ask;
import static pl.briretro.Host.click;
import static pl.briretro.Host.settle;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Matches a status such as "Lokalnie • 12 tokenów · 0,8 s · 15,0 tok/s"; the [\d,]+ groups
     * accept a comma decimal separator, and the trailing group allows the suffix that marks an
     * answer cut by the length limit.
     */
    static final String STATISTICS = "Lokalnie • \\d+ tokenów · [\\d,]+ s · [\\d,]+ tok/s( · limit odpowiedzi)?";
    LocalApp app;

    @Before
    public void start() {
        // Host.start builds and sets up a fresh MainActivity and stores it in Host.activity, which
        // ask, click and settle all use; the test keeps only its LocalApp.
        app = Host.start().app;
    }

    /**
     * Gathers the RichMessageView instances below activity.messages through collectRich, so tests
     * can count rendered answers or read the HTML they loaded.
     */
    static List<RichMessageView> richViews() {
        List<RichMessageView> views = new ArrayList<>();
        activity.collectRich(activity.messages, views);
        return views;
    }

    LocalApp.Msg lastMessage() {
        // Assumes the current chat has at least one message; on an empty list get(-1) throws.
        return app.current.messages.get(app.current.messages.size() - 1);
    }

    @Test
    public void job5_questionGetsALocalAnswerWithStatistics() throws Exception {
        Host.useTinyModel(ModelCatalog.ALL[0]);
        ask("Cześć, co słychać?");
        // Checked before settle, while the worker still runs: busy is set and the send button
        // shows the stop symbol.
        assertTrue(app.busy);
        assertEquals("■", activity.send.getText().toString());
        settle();
        assertEquals("assistant", lastMessage().role);
        assertFalse(lastMessage().text.isEmpty());
        assertTrue(app.status, app.status.matches(STATISTICS));
        // Exactly one rich view after one exchange, so the user's question is not rendered as one.
        assertEquals(1, richViews().size());
    }

    @Test
    public void thinkingIsHidden() {
        // A closed think block is removed and the rest trimmed; an unclosed block hides everything
        // after it, so half-written reasoning yields an empty string.
        assertEquals("Odpowiedź", LocalApp.visible("<think>Rozważam…</think>\n Odpowiedź "));
        assertEquals("", LocalApp.visible("<think>Jeszcze myślę"));
    }

    @Test
    public void stopRightAfterSendKeepsTheChatUsable() throws Exception {
        Host.useTinyModel(ModelCatalog.ALL[0]);
        ask("Pierwsze pytanie");
        // The stop button is pressed before settle, while generation is still starting; settle
        // then waits for the worker to wind down.
        click("Zatrzymaj generowanie");
        settle();
        assertEquals("Zatrzymano", app.status);
        // A second question after the stop must finish normally, showing that stopping left no
        // busy or broken state behind.
        ask("Drugie pytanie");
        settle();
        assertTrue(app.status, app.status.matches(STATISTICS));
        assertFalse(lastMessage().text.isEmpty());
    }

    @Test
    public void historyLongerThanTheContextStillGetsAnAnswer() throws Exception {
        Host.useTinyModel(ModelCatalog.ALL[0]);
        // Ten pairs of roughly 150 repeated words each make the history longer than the model
        // context; the answer must still complete.
        for (int i = 0; i < 10; i++) {
            app.current.messages.add(new LocalApp.Msg("user", "Długie pytanie " + i + " " + "słowo ".repeat(150)));
            app.current.messages.add(new LocalApp.Msg("assistant", "Długa odpowiedź " + i + " " + "zdanie ".repeat(150)));
        }
        ask("Najnowsze pytanie");
        settle();
        // The failure message joins error and status so a failed run shows both.
        assertTrue(app.error + app.status, app.status.matches(STATISTICS));
    }

    @Test
    public void codingModelSwitchesHeaderAndStillAnswers() throws Exception {
        // ALL[4] is the coding entry: selecting it renames the header, hides the mode selector and
        // forces mode 3.
        Host.useTinyModel(ModelCatalog.ALL[4]);
        assertEquals("LocalCoder", activity.headerTitle.getText().toString());
        assertEquals(View.GONE, activity.modeSelector.getVisibility());
        assertEquals(3, app.mode);
        ask("Napisz funkcję w Javie");
        settle();
        assertTrue(app.status, app.status.matches(STATISTICS));
        assertFalse(lastMessage().text.isEmpty());
    }

    @Test
    public void finishedAnswerRendersMarkdownAndEscapesHtml() {
        // Messages are added directly, bypassing ask, and update re-renders them without any
        // model.
        app.current.messages.add(new LocalApp.Msg("user", "Co to jest Bałtyk?"));
        app.current.messages.add(new LocalApp.Msg("assistant", "**Bałtyk** to morze. <script>alert(1)</script>\n\n"
                + "[1] [Bałtyk](<https://pl.wikipedia.org/wiki/Ba%C5%82tyk>)\n[2] [Zło](<javascript:alert(1)>)"));
        activity.update();
        // Reads the HTML last passed to loadDataWithBaseURL on the first rich view.
        String html = shadowOf(richViews().get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<strong>Bałtyk</strong>"));
        assertTrue(html, html.contains("href=\"https://pl.wikipedia.org/wiki/Ba%C5%82tyk\">Bałtyk</a>"));
        assertTrue(html, html.contains("&lt;script&gt;alert(1)&lt;/script&gt;"));
        // The angle-bracket link becomes an anchor, raw tags are escaped, and the link with a
        // script scheme leaves no trace in the output.
        assertFalse(html, html.contains("<script>") || html.contains("javascript:"));
    }

    @Test
    public void job15_notificationWhileGeneratingAndPermissionAsked() throws Exception {
        Host.useTinyModel(ModelCatalog.ALL[0]);
        ask("Pytanie w tle");
        // Sending a question starts GenerationService; Robolectric only records the start, so the
        // test builds the service from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GenerationService.class.getName(), started.getComponent().getClassName());
        GenerationService service = Robolectric.buildService(GenerationService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // At that moment the foreground notification text equals app.status.
        assertEquals(app.status, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("BrireTro", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // After the answer the notification under NOTIFICATION_ID carries the writing text, the
        // service is stopped, and the flag that the notification permission was requested is
        // saved.
        settle();
        Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GenerationService.NOTIFICATION_ID);
        assertEquals("AI pisze odpowiedź…", updated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(app.prefs.getBoolean("notificationPermissionAsked", false));
    }
}
