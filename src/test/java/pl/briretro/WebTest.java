/*
 * Exercises the web search path of a chat answer and the WebSearch helpers. Setup turns on the
 * webSearch preference, places the tiny model and starts Hub on port 443 over the models folder;
 * tests ask through Host and read the last message after settle. Other tests call the parsers,
 * onlyRelated and directUrl directly. stop checks for null because one test stops the server
 * itself and clears the field.
 */
package pl.briretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pl.briretro.Host.ask;
import static pl.briretro.Host.settle;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Hub;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    LocalApp app;
    Hub hub;

    @Before
    public void start() throws Exception {
        app = Host.start().app;
        app.prefs.edit().putBoolean("webSearch", true).apply();
        Host.useTinyModel(ModelCatalog.ALL[0]);
        hub = Hub.start(443, app.models());
    }

    @After
    public void stop() {
        if (hub != null) hub.stop();
    }

    String answer() throws InterruptedException {
        settle();
        return app.current.messages.get(app.current.messages.size() - 1).text;
    }

    @Test
    public void job6_webResultsBringSources() throws Exception {
        ask("Jaka jest stolica Polski?");
        String answer = answer();
        // A web-backed answer marks its status with the local plus web prefix instead of the plain
        // local one.
        assertTrue(app.status, app.status.startsWith("AI lokalna + sieć • "));
        // Sources are appended under a heading as numbered markdown links with the address in
        // angle brackets.
        assertTrue(answer, answer.contains("Źródła wyszukiwania (sprawdź treść stron):\n[1] [Warszawa – stolica Polski](<https://www.warszawa.example.pl/o-miescie>)"));
    }

    @Test
    public void wikipediaAnswersWhatTheWebDoesNot() throws Exception {
        ask("Kim był Mikołaj Kopernik?");
        String answer = answer();
        // A question the web results do not answer still gets a Wikipedia source.
        assertTrue(answer, answer.contains("[1] [Mikołaj Kopernik](<https://pl.wikipedia.org/wiki/Miko%C5%82aj_Kopernik>)"));
    }

    @Test
    public void failedSearchIsNoticedAndTheAnswerStillComes() throws Exception {
        // With no server the search fails; the answer is still produced, prefixed with a notice,
        // and the status ends with the no-web-results suffix.
        hub.stop();
        hub = null;
        ask("Jaka jest stolica Polski?");
        String answer = answer();
        assertTrue(answer, answer.startsWith("**Nie udało się przeszukać internetu.** Odpowiedź pochodzi tylko z wiedzy modelu.\n\n"));
        assertTrue(app.status, app.status.startsWith("Lokalnie • ") && app.status.endsWith(" · bez wyników sieci"));
    }

    @Test
    public void parsersKeepDistinctSafeResults() throws Exception {
        String hit = "<div class=\"snippet\" data-type=\"web\"><a href=\"%s\"><span class=\"search-snippet-title\">Kraków</span></a><div class=\"generic-snippet\"><p class=\"content\">Miasto nad Wisłą</p></div></div>";
        // Four hits go in: a duplicate address, a plain http address and an ad-type entry are
        // dropped, leaving one.
        List<WebSearch.Hit> hits = WebSearch.parseBrave(String.format(hit, "https://a.pl/k") + String.format(hit, "https://a.pl/k") + String.format(hit, "http://b.pl/")
                + String.format(hit.replace("web", "ad"), "https://c.pl/"));
        assertEquals(1, hits.size());
        assertEquals("https://a.pl/k", hits.get(0).url);
        assertEquals("Miasto nad Wisłą", hits.get(0).snippet);
        // The URL is built from the key with %20 for the space and UTF-8 percent escapes, tags are
        // stripped from the excerpt, and an entry with an empty title is dropped.
        hits = WebSearch.parseWikipedia("{\"pages\":[{\"key\":\"Morze Bałtyckie\",\"title\":\"Morze Bałtyckie\",\"excerpt\":\"<span>morze</span> płytkie\"},{\"key\":\"X\",\"title\":\"\",\"excerpt\":\"bez tytułu\"}]}");
        assertEquals(1, hits.size());
        assertEquals("https://pl.wikipedia.org/wiki/Morze%20Ba%C5%82tyckie", hits.get(0).url);
        assertEquals("morze płytkie", hits.get(0).snippet);
        // A non-JSON body raises IOException instead of giving an empty list.
        assertThrows(IOException.class, () -> WebSearch.parseWikipedia("<html>błąd</html>"));
    }

    @Test
    public void onlyRelatedIgnoresDiacriticsAndStopWords() {
        WebSearch.Hit krakow = new WebSearch.Hit("Kraków", "https://a.pl", "Stare miasto");
        WebSearch.Hit gdansk = new WebSearch.Hit("Gdańsk", "https://b.pl", "Port nad morzem, dzisiaj");
        // "Krakow" matches "Kraków" with diacritics ignored, while "dzisiaj" in the other snippet
        // does not count because it is a stop word.
        assertEquals(List.of(krakow), WebSearch.onlyRelated("Krakow dzisiaj", List.of(krakow, gdansk)));
        // A question made only of stop words filters nothing, so both hits stay.
        assertEquals(List.of(krakow, gdansk), WebSearch.onlyRelated("Jakie są teraz?", List.of(krakow, gdansk)));
    }

    @Test
    public void directUrlAcceptsOnlyPublicHttpsHosts() {
        assertEquals("https://pl.wikipedia.org/wiki/A", WebSearch.directUrl("https://pl.wikipedia.org/wiki/A"));
        // Refused: plain http, localhost, a .local name, an IP literal, user info in the address,
        // and a non-web scheme.
        for (String bad : new String[]{"http://a.pl/", "https://localhost/", "https://drukarka.local/", "https://127.0.0.1/", "https://jan@a.pl/", "javascript:alert(1)"})
            assertNull(bad, WebSearch.directUrl(bad));
    }
}
