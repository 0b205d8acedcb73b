/*
 * Tests ResultParser on hand-written XML fed through Xml.parse. One test covers the highlight
 * pattern built from a query; the other reads the rows element's attributes, the source list and
 * the rows, including a row that is dropped and then subtracted from the count the service sent.
 */
package app.search.results;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.util.Xml;

import app.settings.SearchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

    /**
     * The parser gets the query solar and settings read from the app's default preferences; its
     * result is read after parsing ends.
     */
    private static SearchResult parse(String xml) throws Exception {
        ResultParser parser = new ResultParser("solar", new SearchSettings(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())), true);
        Xml.parse(xml, parser);
        return parser.result;
    }

    @Test
    public void highlightPatternDropsOperatorsAndPrefixesAndMakesPunctuationOptional() {
        // Trace: AND and the lone - are dropped, the site: and intitle: prefixes and the quotes
        // are stripped, e-mail becomes e-?mail, each + becomes an optional \+, and each term is
        // wrapped in word boundaries.
        assertEquals("\\bsolar\\b|\\bexample\\b|\\be-?mail\\b|\\bcoffee\\b|\\bc\\+?\\+?\\b",
                ResultParser.buildHighlightPattern("solar AND site:example \"e-mail\" intitle:coffee - c++").pattern());
        // When no term is left, or the query is null, no pattern is built.
        assertNull(ResultParser.buildHighlightPattern("and - \" ++"));
        assertNull(ResultParser.buildHighlightPattern(null));
    }

    @Test
    public void attributesAreReadByPositionAndDroppedRowsComeOffTheExpectedCount() throws Exception {
        // Three rows are sent: the ftp one is dropped, the r value x is not a number, and d lists
        // highlight ids.
        SearchResult result = parse("<rows n=\"3\" s=\"2\" e=\"41\" t=\"7\" q=\" solar \">"
                + "<ds l=\"Encyclopedia\" u=\"https://encyclopedia.example/\"/><ds l=\"News\" u=\"https://news.example/\"/>"
                + "<row t=\" Solar energy \" s=\"\" u=\"https://encyclopedia.example/wiki/Solar.pdf\" r=\"7\" d=\"1,0\"/>"
                + "<row t=\"Panels\" s=\"drawings\" u=\"ftp://files.example/panels\" r=\"3\" d=\"0\"/>"
                + "<row t=\"Farms\" s=\"new solar farms\" u=\"http://news.example/farms/\" r=\"x\" d=\"1\"/></rows>");

        // The q attribute is trimmed; e gives elapsedMs and t gives pageSize.
        assertEquals("solar", result.query);
        assertEquals(41, result.elapsedMs);
        assertEquals(7, result.pageSize);
        assertEquals("News", ((SourceInfo) result.sources.get(1)).label);
        // Three rows sent minus the dropped ftp row leaves 2.
        assertEquals(2, result.getRowCount());
        SearchRow first = (SearchRow) result.rows.get(0);
        // A .pdf URL adds the [PDF] prefix, the title is trimmed, and an empty snippet shows as -.
        assertEquals("[PDF] Solar energy", first.title.toString());
        assertEquals("-", first.snippet.toString());
        assertEquals(7, first.rank);
        assertArrayEquals(new int[] { 1, 0 }, first.highlightIds);
        SearchRow second = (SearchRow) result.rows.get(1);
        // A rank that is not a number becomes -1.
        assertEquals(-1, second.rank);
        assertEquals(2, second.index);
        // The display URL loses its scheme and trailing slash.
        assertEquals("news.example/farms", second.displayUrl.toString());
        // counts stays null because n=3 minus the one dropped row matches the 2 rows kept.
        assertNull(result.counts);

        // a count above the rows sent stays a mismatch after the dropped row comes off it
        assertEquals(1, parse("<rows n=\"2\" s=\"0\" e=\"1\" t=\"1\" q=\"\">"
                + "<row t=\"Panels\" s=\"\" u=\"ftp://files.example/panels\" r=\"3\" d=\"0\"/></rows>").counts.rows);
    }
}
