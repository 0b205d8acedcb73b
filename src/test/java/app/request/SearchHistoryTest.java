/*
 * Tests how SearchHistory orders, moves and drops entries under a size limit and how its optional
 * adapter mirrors them.
 */
package app.request;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /**
     * Reads the adapter's items in display order to compare with the entries list.
     */
    private static String adapter(SearchHistory history) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < history.adapter.getCount(); i++) {
            items.add(history.adapter.getItem(i));
        }
        return items.toString();
    }

    @Test
    public void addMovesADuplicateAndDropsFromTheOtherEndAtTheLimit() {
        SearchHistory history = new SearchHistory();
        // With an adapter set, add also updates the adapter; the second test runs without one.
        history.adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        history.setMaxSize(3);
        history.add("a", true);
        history.add("b", true);
        history.add("c", true);
        // Adding a again moves it to the front instead of duplicating it: [c, b, a] becomes [a, c,
        // b].
        history.add("a", true);
        assertEquals("[a, c, b]", history.entries.toString());
        // At the limit of 3, d goes in front and b falls off the end.
        history.add("d", true);
        assertEquals("[d, a, c]", history.entries.toString());
        // With false, e is appended at the end and the front entry d is dropped instead.
        history.add("e", false);
        assertEquals("[a, c, e]", history.entries.toString());
        assertEquals("[c, a, e]", adapter(history));
    }

    @Test
    public void smallerMaxSizeDropsTheLastAndZeroClearsAndStopsAdding() {
        SearchHistory history = new SearchHistory();
        history.add("a", true);
        history.add("b", true);
        history.add("c", true);
        // Shrinking to 2 drops the oldest entry a from the end of [c, b, a].
        history.setMaxSize(2);
        assertEquals("[c, b]", history.entries.toString());
        // A limit of 0 empties the history and later adds store nothing.
        history.setMaxSize(0);
        history.add("d", true);
        assertEquals("[]", history.entries.toString());
    }
}
