package org.brinodex.programmer.extraclass;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils
{

    /**
     *  Method lets you hide keyboard from particular View (container)
     * */
    public static void hideSoftKeyboard(InputMethodManager inputManager, View rootView)
    {
                // Uses the view's window token. Flags 0 requests no special hide behaviour.
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
