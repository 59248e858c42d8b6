package com.melnelio.interfaces;

/**
 * Action run when the button of a simple dialog is pressed (e.g. "repeat" after a connection error).
 */
public interface SimpleDialogBtnClickListener {
    void click();
}
