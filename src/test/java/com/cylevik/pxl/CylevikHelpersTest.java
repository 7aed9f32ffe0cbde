/*
 * Checks two helpers under Robolectric: the per-type text validation that CylevikUtils attaches to
 * an EditText, and FileHandler's write and read back of a serialized object. The validator is
 * observed by overriding validateOk in an anonymous subclass, which records each verdict in a list
 * instead of acting on the field.
 */
package com.cylevik.pxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CylevikHelpersTest {

    private static List<Boolean> verdicts(CylevikUtils.Validator_Type type, String... texts) {
        final List<Boolean> verdicts = new ArrayList<>();
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        new CylevikUtils(RuntimeEnvironment.getApplication()) {
            @Override
            protected void validateOk(EditText editText, boolean isValid) {
                verdicts.add(isValid);
            }
        }.addTextVerifaction(field, type);

        // Each setText is expected to trigger exactly one check, so the list holds one verdict per
        // text, in the same order.
        for (String text : texts)
            field.setText(text);
        return verdicts;
    }

    @Test
    public void eachTextChangeIsValidatedByType() {
        assertEquals(Arrays.asList(true, false, false), verdicts(CylevikUtils.Validator_Type.Numeric, "42", "4x", ""));
        assertEquals(Arrays.asList(true, false, false),
                verdicts(CylevikUtils.Validator_Type.Email, "ann.lee@mail.example.com", "ann@", "ann.example.com"));
        // An empty text is rejected for both Numeric and String.
        assertEquals(Arrays.asList(true, false), verdicts(CylevikUtils.Validator_Type.String, "x", ""));
    }

    @Test
    public void fileHandlerReadsBackWhatItWrote() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "objects");
        FileHandler handler = new FileHandler(RuntimeEnvironment.getApplication());

        handler.createFile(new ArrayList<>(Arrays.asList("a", "b")), folder, "list.bin");
        assertEquals(Arrays.asList("a", "b"), handler.getObjectFromFile(folder, "list.bin"));
        // A name that was never written reads back as null rather than throwing.
        assertNull(handler.getObjectFromFile(folder, "missing.bin"));
    }
}
