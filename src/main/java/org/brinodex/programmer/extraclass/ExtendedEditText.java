package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ExtendedEditText extends EditText {
    public int lastAction;

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastAction = 0;
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Recorded before the default handling runs, so the last IME action code stays readable
        // even though DONE also drops focus.
        lastAction = actionCode;
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            //make done button to remove cursor and close keyboard
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //back key closes keyboard and removes cursor
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
            // Returning true consumes BACK before the keyboard sees it, so hiding and clearing
            // focus happen in one press.
            handled = true;
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }
        return handled;
    }

    public String getString() {
        return getText().toString();
    }
    public String getSafeString() {
        String tempString = getText().toString();
        tempString = tempString.replace("+", "");//strip "+" sign from number string
        // A leading minus is removed only when nothing but minus signs remain, so "+-" gives ""
        // while "-5" keeps "-5".
        if (tempString.replace("-", "").isEmpty()) {
            tempString = tempString.replace("-", "");
        }
        return tempString;
    }

    /**
     * A safe string as an int. A number too long for an int gives the int limit of its sign, which
     * the callers' range checks then clamp.
     */
    public static int parseSafeInt(String safeString) {
        try {
            return Integer.parseInt(safeString);
        } catch (NumberFormatException e) {
            return safeString.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }
}
