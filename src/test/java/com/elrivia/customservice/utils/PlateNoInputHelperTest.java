/*
 * Checks the on-screen plate keyboard served by the PlateNoInputHelper singleton. The helper picks
 * one of three key layouts according to how much of the plate has been typed. Its hide key and its
 * hide and show methods switch the keyboard's visibility and enabled state together. Because the
 * helper is static, tests either reset it or rely on it binding to a new context.
 */
package com.elrivia.customservice.utils;

import static com.elrivia.customservice.activity.BindCarActivityTest.press;
import static com.elrivia.customservice.activity.BindCarActivityTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import com.elrivia.customservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlateNoInputHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyboardSwitchesAsPlateGrowsAndHides() {
        // the helper is a static singleton: start from a fresh one bound to this test's application
        ReflectionHelpers.setStaticField(PlateNoInputHelper.class, "instance", null);
        PlateNoInputHelper helper = PlateNoInputHelper.getInstance(context);
        // init returns the keyboard view already shown, starting on the zone layout.
        KeyboardView keyboard = helper.init();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_zone));
        // The layout follows length: nothing typed shows the zone layout, one character shows the
        // city-letter layout, and two or more show the plate-number layout.
        press(keyboard, '浙');
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_city_letter));
        press(keyboard, 'A');
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_plate_no));
        press(keyboard, '1');
        // Key -1 deletes one character. Going from three characters back to two keeps the
        // plate-number layout, one character returns to city letters, and none returns to the zone
        // layout.
        press(keyboard, -1);
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_plate_no));
        press(keyboard, -1);
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_city_letter));
        press(keyboard, -1);
        assertTrue(showing(context, keyboard, R.xml.plate_no_keyboard_zone));
        // The mode-change key hides the keyboard and also disables it, so it takes no input while
        // gone.
        press(keyboard, Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals(View.GONE, keyboard.getVisibility());
        assertFalse(keyboard.isEnabled());

        // Calling init again shows the keyboard from the zone layout once more.
        KeyboardView again = helper.init();
        assertEquals(View.VISIBLE, again.getVisibility());
        assertTrue(showing(context, again, R.xml.plate_no_keyboard_zone));
        helper.hideKeyboard();
        assertEquals(View.GONE, again.getVisibility());
        assertFalse(again.isEnabled());
        // show undoes hideKeyboard by making the view visible and enabled again.
        helper.show();
        assertEquals(View.VISIBLE, again.getVisibility());
        assertTrue(again.isEnabled());
    }

    @Test
    public void aNewScreenGetsAKeyboardOfItsOwnContext() {
        // The first screen leaves the singleton bound to its own activity. Asking with a second
        // activity must give a keyboard created in that activity's context, not the earlier one.
        PlateNoInputHelper.getInstance(Robolectric.buildActivity(Activity.class).setup().get()).init();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, PlateNoInputHelper.getInstance(second).init().getContext());
    }

    @Test
    public void everyKeyCodeHasOneLabelAndEveryKeyboardDeletesAndHides() {
        Map<Integer, String> labels = new HashMap<>();
        for (int xml : new int[]{R.xml.plate_no_keyboard_zone, R.xml.plate_no_keyboard_city_letter, R.xml.plate_no_keyboard_plate_no}) {
            Set<Integer> codes = new HashSet<>();
            // Builds each layout from its XML and records, across all three layouts, which label
            // each key code carries.
            for (Keyboard.Key key : new Keyboard(context, xml).getKeys()) {
                int code = key.codes[0];
                codes.add(code);
                // Keys without a label count as the empty string. Only negative codes, the action
                // keys, may be unlabelled.
                String label = key.label == null ? "" : key.label.toString();
                if (code >= 0) {
                    assertFalse("key " + code + " has no label", label.isEmpty());
                }
                String before = labels.put(code, label);
                // A code reused in another layout must keep the same label, so a code means the
                // same character whichever layout is up.
                assertTrue("code " + code + " means " + before + " and " + label, before == null || before.equals(label));
            }
            // Every layout needs delete (-1) and hide (mode change), so the user can always
            // correct the plate or close the keyboard.
            assertTrue(codes.contains(-1) && codes.contains(Keyboard.KEYCODE_MODE_CHANGE));
        }
    }
}
