package app.request;

import app.core.AppUtil;
import app.core.SearchCipher;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.LinkedList;

/**
 * Backend for suggestions that the user gets shown when she starts typing.
 *
 * This history list is appended/truncated on ({@link #add(String, boolean)})
 * and cleared manually (by calling {@link #clear()}).
 */
public final class SearchHistory {

    /** Raw data that suggestions get generated from. */
    public final LinkedList<String> entries;

    /** Number of suggestions to store and hint. */
    public int maxSize;

    /** Container with suggestions that has been attached to the UI auto-completion. */
    public ArrayAdapter<String> adapter;

    public SearchHistory() {
        this.entries = new LinkedList<>();
        this.maxSize = 100;
    }



    /**
     * Puts a new entry at the beginning or end of the suggestion list,
     * dropping entries from the other end while the number of entries reaches {@code maxSize}.
     * <br/><br/>
     *
     * <b>Important:</b><br/><i>
     * When the entry already exists in the list, then <b>position of the existing entry will not be adopted
     * </b>, but just the entry itself. The existing entry will be removed before getting added
     * again.</i>
     *
     * @param entry The suggestion entry to be displayed.
     * @param greedyScroll <b>Indicates where the new entry (and the other dropdown entries) should go:</b>
     *                     <ul>
     *                       <li>{@code true}:  {@link #entries} is a stack with the newest entry
     *                                          at the top.</li>
     *                       <li>{@code false}: {@link #entries} behaves like a queue with the
     *                                          newest entry at the bottom.</li>
     *                     </ul>
     */
    public final void add(final String entry, final boolean greedyScroll) {
        if (this.maxSize > 0) {
            // A duplicate entry is removed first, so re-adding it moves it to the new end instead
            // of keeping two copies.
            if (this.entries.remove(entry) && this.adapter != null) this.adapter.remove(entry);
            // Trims the list until there is room for one more entry, dropping from the end
            // opposite the one that is added to. With maxSize 3 and three entries, one is dropped.
            while (!this.entries.isEmpty() && this.entries.size() >= this.maxSize) {
                final String lru = greedyScroll ? this.entries.removeLast() : this.entries.removeFirst();
                if (lru != null && this.adapter != null) this.adapter.remove(lru);
            }

            if (greedyScroll) this.entries.addFirst(entry);
            else              this.entries.addLast(entry);
            // ArrayAdapter.add always appends, so in stack mode the adapter order can differ from
            // the order of entries.
            if (this.adapter != null) this.adapter.add(entry);
        }
    }

    /**
     * Empties the suggestions list.
     *
     * @return Number of had entries.
     */
    public int clear() {
        final int size = this.entries.size();
        this.entries.clear();
        if (this.adapter != null) this.adapter.clear();
        return size;
    }

    /**
     * Serializes the current history list-entries as string and encrypts them.
     *
     * @param context Device env. with ciphers for encrypting the queries.
     * @return Encrypted and encoded string.
     */
    public String serialize(final Context context) {
        final StringBuilder plain = new StringBuilder(this.entries.size() * 32);
        for (final String entry : this.entries) {
            plain.append(START_ENTRY).append(entry).append(END_ENTRY);
        }
        final String s = plain.toString();
        // An empty history gives "", not an encrypted empty string.
        return AppUtil.isBlank(s) ? "" : SearchCipher.getInstance(context).encrypt(s, context);
    }

    /**
     * @param size The new maximum number of queries to store. Clears the list when 0 or less.
     */
    public void setMaxSize(final int size) {
        // Zero or a negative size clears everything, and maxSize is still set to it, so add then
        // does nothing.
        if (size <= 0) clear();
        else if (size < this.maxSize) {
            // Shrinking always drops from the end, whatever mode add used.
            while (size < this.entries.size()) {
                final String lru = this.entries.removeLast();
                if (this.adapter != null) this.adapter.remove(lru);
            }
        }
        this.maxSize = size;
    }

    /** Signals head of an encoded history entry. */
    public static final String START_ENTRY = "-{([";

    /** Signals end of an encoded history entry. */
    public static final String END_ENTRY = "])}-";
}
