package com.zalsatra.etools.ui;

import app.core.AppUtil;
import app.core.KeyboardUtil;
import app.core.TextChangeListener;
import app.ui.listeners.ClearIconWatcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

/**
 * Custom widget that adds a delete icon to the {@link AutoCompleteTextView} widget that is able to clear the input.
 * 
 * <p>Additionally, the listener that observes changes to input when it is changed while the widget is focused is
 * listened to and the clear icon is displayed or hidden.
 */
public final class ClearableAutocompleteEditText extends AutoCompleteTextView implements View.OnTouchListener,
      View.OnFocusChangeListener, TextChangeListener
{
  public final Drawable              clearIcon;
  public View.OnFocusChangeListener  focusListener;
  public View.OnTouchListener        touchListener;
  
  /**
   * @see AutoCompleteTextView#AutoCompleteTextView(android.content.Context, AttributeSet)
   */
  public ClearableAutocompleteEditText(final Context context, final AttributeSet attributes) {
    super(context, attributes);
    
    // Index 2 is the end (right) drawable; one set in the layout is used in place of the default
    // icon.
    Drawable icon = getCompoundDrawables()[2];
    if (icon == null) {
      icon = getResources().getDrawable(getDefaultClearIconId());
    }
    // Bounds must be set, because setCompoundDrawables does not measure the drawable itself.
    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    
    clearIcon = icon;
    setClearIconVisible(false);
    
    // The superclass setters register this view itself; the overrides below only store client
    // listeners to be called later.
    super.setOnTouchListener(this);
    super.setOnFocusChangeListener(this);
    addTextChangedListener(new ClearIconWatcher(this, this));
    
    // Enable auto-text without capitalization
    final KeyListener keyListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.NONE);
    setKeyListener(keyListener);
  }
  
  private int getDefaultClearIconId() {
    final int res = getResources().getIdentifier("ic_clear", "drawable", "android");
    // Falls back to a built-in drawable when the platform has no "ic_clear" resource.
    return res != 0 ? res : android.R.drawable.presence_offline;
  }
  
  @Override
  public final void setOnTouchListener(final View.OnTouchListener onTouchListener) {
    this.touchListener = onTouchListener;
  }
  
  @Override
  public final void setOnFocusChangeListener(final View.OnFocusChangeListener onFocusChangeListener) {
    this.focusListener = onFocusChangeListener;
  }
  
  private void setClearIconVisible(final boolean visible) {
    final Drawable clearIcn = visible ? clearIcon : null;
    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                         clearIcn, getCompoundDrawables()[3]);
  }
  
  @Override
  public void onTextChanged(final EditText v, final String text) {
    if (isFocused()) {
      // The icon only changes while focused, so text set programmatically on an unfocused field
      // leaves it hidden.
      setClearIconVisible(!AppUtil.isBlank(getText()));
    }
  }
  
  @Override
  public void onFocusChange(final View v, final boolean hasFocus) {
    // Losing focus always hides the icon.
    setClearIconVisible(hasFocus ? !AppUtil.isBlank(getText()) : false);
    
    // Clients may add their own listener.
    if (focusListener != null) {
      focusListener.onFocusChange(v, hasFocus);
    }
  }
  
  /**
   * Get the gesture to know when the user clicks on icon.
   */
  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    // A touch counts as hitting the icon when it lands within the icon's width from the right
    // padding edge.
    if ((getCompoundDrawables()[2] != null)
        && (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()))
    {
      // Clear the text and hide the keyboard
      if (event.getAction() == MotionEvent.ACTION_UP) {
        setText("");
        KeyboardUtil.hideKeyboard(getContext(), ClearableAutocompleteEditText.this);
      }
      return true;
    }
    
    // Manage the other listeners of touching the component
    return touchListener != null ? touchListener.onTouch(v, event) : false;
  }
}
