/*
 * Static helpers for the system soft keyboard. One wires an EditText's done action to an event
 * sent through SpaceShip.hail; the others show or hide the input method through the application's
 * InputMethodManager.
 */
package com.melnerio.app.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.app.FitApp;

public class KeyboardHelper {

    private KeyboardHelper() {
    }

    /**
     *  Sets the provided event to be hailed when "done" pressed
     */
    public static void setDone(EditText editText, final boolean consumeKeyEvent, final Object ottoEvent) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;
                // Fires for the IME done action or for a hardware Enter key-down; event can be
                // null for IME actions, hence the null check. The listener returns consumeKeyEvent
                // only when it fired, and false otherwise.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {
                    SpaceShip.hail(ottoEvent);
                    consume = consumeKeyEvent;
                }

                return consume;
            }
        });
    }

    public static void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) FitApp.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is shown
        // hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    public static void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) FitApp.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must belong to the window that holds the
        // keyboard.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
