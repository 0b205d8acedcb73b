/*
 * Callback that receives an edited EditText together with its current text as a String.
 */
package app.core;

import android.widget.EditText;

public interface TextChangeListener {
    void onTextChanged(EditText v, String text);
}
