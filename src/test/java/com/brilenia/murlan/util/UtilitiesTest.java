/*
 * Tests two file helpers of Utilities under Robolectric: the class directory must equal the app
 * directory plus the package path, and decoding a picture repeatedly must not leave file
 * descriptors open.
 */
package com.brilenia.murlan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The file helpers of Utilities: the folder of the app's classes, and decoding a picture file.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void appDirectoryIsTheFolderHoldingThePackages() {
        // The expected value appends the package path with a trailing slash, so getAppDirectory
        // must itself end with a separator.
        assertEquals(Utilities.getThisClassDirectory(Utilities.class),
                Utilities.getAppDirectory(Utilities.class) + "com/brilenia/murlan/util/");
    }

    @Test
    public void decodeFileClosesTheFile() {
        File picture = new File("src/main/res/drawable/b1fh.png");
        assertNotNull(Utilities.decodeFile(picture));
        // Counting /proc/self/fd entries gives the open descriptors; elsewhere list() returns null
        // and the test throws. The count is taken after one decode, so one-time opens are not
        // counted.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            Utilities.decodeFile(picture);
        }
        // two files a call stay open when they are not closed
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }
}
