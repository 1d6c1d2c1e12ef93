/*
 * Checks, under Robolectric's application context, that AndroidStorage's Load returns exactly the
 * text Save stored under the same name, with \n and \r\n endings mixed in one string.
 */
package com.pribetec.konnect.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidStorageTest {

    @Test
    public void loadGivesBackWhatWasSavedLineBreaksIncluded() {
        AndroidStorage storage = new AndroidStorage(RuntimeEnvironment.getApplication());
        storage.Save("lines.txt", "a\nb\r\nc\n");
        assertEquals("a\nb\r\nc\n", storage.Load("lines.txt"));
    }
}
