/*
 * Checks that ClipboardTools reads back text it has copied, and that it reports the string "null"
 * before anything is copied.
 */
package com.DRALATIA.Activity;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardToolsTest {
    @Test
    public void copiedTextIsReadBackAndNothingCopiedReadsAsNull() throws Exception {
        // clipboard is static and shared by every instance, so it is reset first to keep an
        // earlier copy from leaking in.
        ClipboardTools.clipboard = null;
        ClipboardTools tools = new ClipboardTools();
        assertEquals("null", tools.getTextFromClipboard());
        tools.copyTextToClipboard(RuntimeEnvironment.getApplication(), "ref=42");
        assertEquals("ref=42", tools.getTextFromClipboard());
    }
}
