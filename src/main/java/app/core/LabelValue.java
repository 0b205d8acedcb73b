package app.core;

/** A struct-like class for labels and values. */
public final class LabelValue {
    public final CharSequence label;
    public final CharSequence value;

    /**
     * Either field may hold styled text; KeyValueRow shows both.
     */
    public LabelValue(CharSequence label, CharSequence value) {
        this.label = label;
        this.value = value;
    }
}
