/*
 * Calls App's static helpers directly, without the UI or a server, and pins their rules with
 * worked cases.
 */
package torravio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the update check and the changelog pages rest on. */
class RulesTest {

    @Test
    void compareVersionsTakesPartsAsNumbersAndMissingPartsAsZero() {
        // Parts compare as numbers: 10 beats 2, though "10" sorts before "2" as text.
        assertTrue(App.compareVersions("2.0.10", "2.0.2") > 0);
        assertTrue(App.compareVersions("2.0.2", "2.1") < 0);
        assertEquals(0, App.compareVersions("2.0", "2.0.0"));
        // Leading space and a non-digit suffix are dropped, and a part with no digits, like "rc",
        // counts as 0.
        assertEquals(0, App.compareVersions(" 2.1-beta", "2.1"));
        assertEquals(0, App.compareVersions("2.rc", "2.0"));
    }

    @Test
    void jsonStringUnescapesStringsReadsNumbersAndGivesEmptyForNull() {
        assertEquals("a \"q\" b\\c/d\n\u00e9", App.jsonString("{\"t\": \"a \\\"q\\\" b\\\\c\\/d\\n\\u00e9\"}", "t"));
        assertEquals("", App.jsonString("{\"next_page\": null}", "next_page"));
        assertEquals("", App.jsonString("{\"title\": \"x\"}", "id"));
        // Only the first "id" key counts; an unquoted number comes back as its digits.
        assertEquals("7", App.jsonString("{\"id\": 7, \"o\": {\"id\": \"later\"}}", "id"));
        assertEquals("\\u12", App.jsonString("{\"t\": \"\\u12\"}", "t"));
    }

    @Test
    void extractJsonObjectsSkipsBracesInStringsAndStopsAtTheArrayEnd() {
        // Braces and an escaped quote inside strings do not end an object, and the search stops at
        // the end of the articles array.
        String json = "{\"articles\": [{\"title\": \"a } { b\", \"inner\": {\"x\": 1}}, {\"title\": \"c\\\"}\"}],"
                + " \"other\": [{\"title\": \"d\"}]}";
        assertEquals(List.of("{\"title\": \"a } { b\", \"inner\": {\"x\": 1}}", "{\"title\": \"c\\\"}\"}"),
                App.extractJsonObjects(json, "articles"));
        assertEquals(List.of(), App.extractJsonObjects(json, "missing"));
    }
}
