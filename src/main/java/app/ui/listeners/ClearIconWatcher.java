/*
 * Forwards every text change of one EditText to a TextChangeListener, passing the view along so
 * the listener can tell which field changed; the before and after callbacks do nothing.
 */
package app.ui.listeners;

import app.core.TextChangeListener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Hands the new text of a field to a TextChangeListener.
 */
public class ClearIconWatcher implements TextWatcher
{
    private final EditText view;
    private final TextChangeListener listener;

    public ClearIconWatcher(EditText view, TextChangeListener listener)
    {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Runs after the edit is applied, so s already holds the whole new text.
        listener.onTextChanged(view, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
