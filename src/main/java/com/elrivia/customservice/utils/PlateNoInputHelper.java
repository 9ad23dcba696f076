/*
 * Builds a custom on-screen keyboard for typing a plate number, switching between three key
 * layouts as characters are typed. One helper is cached per Context. `init` must run before `show`
 * or `hideKeyboard`, because it creates the `KeyboardView` those methods touch. Key presses reach
 * `onKey`, which edits `inputBuffer` from the labels gathered in `keyLabels`. The buffer length
 * after each edit then picks the layout: empty shows the zone keys, one character shows the
 * city-letter keys, and anything longer shows the plate-number keys.
 */
package com.elrivia.customservice.utils;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.R;

import java.util.HashMap;
import java.util.Map;

public class PlateNoInputHelper {

    private KeyboardView keyboardView;

    private Context context;
    private Keyboard zoneKeyboard;
    private Keyboard cityLetterKeyboard;
    private Keyboard plateNoKeyboard;

    /**
     * Maps each key's primary code to its label across all three layouts. If two layouts share a
     * code, the later loop in `init` wins, so plate-number labels override city-letter labels,
     * which override zone labels.
     */
    private Map<Integer, CharSequence> keyLabels = new HashMap<>();

    /**
     * The initial capacity of 8 doubles as the length limit in `onKey`. Since appends happen only
     * while length is below capacity, the buffer never grows past 8 characters.
     */
    private StringBuffer inputBuffer = new StringBuffer(8);

    /**
     * Holds the single cached helper. Asking for a different Context, compared by identity,
     * replaces it and drops the old view and buffer contents.
     */
    private static PlateNoInputHelper instance;

    private PlateNoInputHelper(Context context) {
        this.context = context;
    }

    public static PlateNoInputHelper getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new PlateNoInputHelper(context);
        }
        return instance;
    }

    /**
     * Each call builds a fresh view and fresh layouts and re-registers labels into the same map,
     * but leaves `inputBuffer` as it was. The returned view must be attached by the caller.
     */
    public KeyboardView init() {

        keyboardView = new KeyboardView(context, null);
        zoneKeyboard = new Keyboard(context, R.xml.plate_no_keyboard_zone);
        cityLetterKeyboard = new Keyboard(context, R.xml.plate_no_keyboard_city_letter);
        plateNoKeyboard = new Keyboard(context, R.xml.plate_no_keyboard_plate_no);

        for(Keyboard.Key key : zoneKeyboard.getKeys()){
            keyLabels.put(key.codes[0], key.label);
        }
        for(Keyboard.Key key : cityLetterKeyboard.getKeys()){
            keyLabels.put(key.codes[0], key.label);
        }
        for(Keyboard.Key key : plateNoKeyboard.getKeys()){
            keyLabels.put(key.codes[0], key.label);
        }

        keyboardView.setKeyboard(zoneKeyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
                Logger.d("onPress====" + primaryCode);
            }

            @Override
            public void onRelease(int primaryCode) {
                Logger.d("onRelease====" + primaryCode);
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                Logger.d("You just pressed 1 button====" + primaryCode + "  keyCodes " + JSON.toJSONString(keyCodes));

                // The mode-change key acts as "close": it hides and disables the view and keeps
                // the typed text.
                if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
                    keyboardView.setVisibility(View.GONE);
                    keyboardView.setEnabled(false);
                } else if (primaryCode == -1) {// 回退
                    if (inputBuffer.length() > 0) {
                        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    }
                } else if (keyLabels.containsKey(primaryCode) && inputBuffer.length() < inputBuffer.capacity()) {
                    inputBuffer.append(keyLabels.get(primaryCode));
                }

                // The layout follows the length after the edit. For example, typing the first
                // character gives length 1 and the city-letter keys, and backspacing to 0 brings
                // the zone keys back.
                if (inputBuffer.length() == 0) {
                    keyboardView.setKeyboard(zoneKeyboard);
                } else if (inputBuffer.length() == 1) {
                    keyboardView.setKeyboard(cityLetterKeyboard);
                } else {
                    keyboardView.setKeyboard(plateNoKeyboard);
                }
            }

            @Override
            public void onText(CharSequence charSequence) {
                Logger.d("onText==CharSequence==" + charSequence);
            }

            @Override
            public void swipeLeft() {
                Logger.d("swipeLeft====");
            }

            @Override
            public void swipeRight() {
                Logger.d("swipeRight====");
            }

            @Override
            public void swipeDown() {
                Logger.d("swipeDown====");
            }

            @Override
            public void swipeUp() {
                Logger.d("swipeUp====");
            }
        });

        // The hardware back key hides the keyboard and consumes the event by returning true. All
        // other keys return false so they reach other handlers.
        keyboardView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keyboardView.setVisibility(View.GONE);
                    keyboardView.setEnabled(false);
                    return true;
                }
                return false;
            }
        });

        return keyboardView;
    }

    /**
     * Needs `init` to have run first, since `keyboardView` is only assigned there.
     */
    public void hideKeyboard(){
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }
    public void show(){
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
    }

}
