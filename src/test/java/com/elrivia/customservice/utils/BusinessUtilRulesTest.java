/*
 * Checks BusinessUtil's static input rules for passwords and phone numbers. Only the Robolectric
 * runner is needed, with no server.
 */
package com.elrivia.customservice.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessUtilRulesTest {

    @Test
    public void passwordNeeds8To16LettersAndDigitsWithoutSpecialCharacters() {
        // Accepted passwords are 8 to 16 characters and mix letters with digits. The rejected
        // cases cover null, empty, 7 or 17 characters, letters alone, digits alone, and any other
        // character, including underscore, ASCII punctuation and a full-width comma.
        assertTrue(BusinessUtil.isPasswordValid("abc12345"));
        assertTrue(BusinessUtil.isPasswordValid("ABCD1234abcd1234"));
        assertFalse(BusinessUtil.isPasswordValid(null));
        assertFalse(BusinessUtil.isPasswordValid(""));
        assertFalse(BusinessUtil.isPasswordValid("abc1234"));
        assertFalse(BusinessUtil.isPasswordValid("abcd1234abcd12345"));
        assertFalse(BusinessUtil.isPasswordValid("abcdefgh"));
        assertFalse(BusinessUtil.isPasswordValid("12345678"));
        assertFalse(BusinessUtil.isPasswordValid("12345678_"));
        assertFalse(BusinessUtil.isPasswordValid("abc12345!"));
        assertFalse(BusinessUtil.isPasswordValid("abc12345，"));
    }

    @Test
    public void phoneNumberNeedsElevenCharacters() {
        // Only length is probed: eleven digits pass, ten fail, and null or empty fail.
        assertTrue(BusinessUtil.isPhoneNumberValid("13800000000"));
        assertFalse(BusinessUtil.isPhoneNumberValid(null));
        assertFalse(BusinessUtil.isPhoneNumberValid(""));
        assertFalse(BusinessUtil.isPhoneNumberValid("1380000000"));
    }
}
