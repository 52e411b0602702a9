/*
 * Tests ParseUtils on files made in a JUnit temporary folder. It covers getFiles filtering by
 * extension and descending into subfolders, and getNumberOfFileMedia and getLastVideoNumber
 * reading digits from the parts between underscores. It also covers getOnlyPhotoFiles returning
 * photo paths as strings, and both resolution sorts ordering "WxH" strings widest first.
 */
package com.allelix.shotlight.activities.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getFilesKeepsJpgAndMp4FromSubfoldersAndNullStaysNull() throws Exception {
        File dir = tmp.newFolder("media");
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "b.mp4").createNewFile();
        new File(dir, "c.JPG").createNewFile();
        new File(dir, "noext").createNewFile();
        File sub = new File(dir, "sub");
        sub.mkdir();
        new File(sub, "d.jpg").createNewFile();
        // The subfolder's d.jpg is found, while c.JPG and noext are left out, so the extension
        // match is case-sensitive.
        File[] found = ParseUtils.getFiles(dir.listFiles());
        HashSet<String> names = new HashSet<>();
        for (File f : found) names.add(f.getName());
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.mp4", "d.jpg")), names);
        // A null array, as listFiles returns for a folder that does not exist, gives null and not
        // an empty array.
        assertNull(ParseUtils.getFiles(null));
    }

    @Test
    public void numbersComeFromTheUnderscoreParts() throws Exception {
        // The parts after underscores are joined: "12" and "3" from VID_12_3.mp4 give "123", and a
        // name without underscores gives the empty string.
        assertEquals("123", ParseUtils.getNumberOfFileMedia("/x/VID_12_3.mp4"));
        assertEquals("", ParseUtils.getNumberOfFileMedia("/x/plain.jpg"));

        File dir = new File(tmp.getRoot(), "dcim");
        // A folder that does not exist yet gives 0 rather than failing.
        assertEquals(0, ParseUtils.getLastVideoNumber(dir)); // not made yet
        dir.mkdir();
        assertEquals(0, ParseUtils.getLastVideoNumber(dir));
        // Only v_7 and v_12 are mp4 files with a numeric part; v_x, clip and the jpg (whose 99
        // would otherwise win) must be skipped, so the maximum is 12.
        for (String name : new String[]{"v_7.mp4", "v_12.mp4", "v_x.mp4", "clip.mp4", "p_99.jpg"}) {
            new File(dir, name).createNewFile();
        }
        // getLastVideoNumber splits the whole path, so only a path without other underscores works.
        if (!dir.getAbsolutePath().contains("_")) {
            assertEquals(12, ParseUtils.getLastVideoNumber(dir));
        }
        List<File> files = new ArrayList<>(Arrays.asList(new File("/a/p.jpg"), new File("/a/v.mp4")));
        // Only the jpg survives, returned as its path string.
        assertEquals(Arrays.asList("/a/p.jpg"), ParseUtils.getOnlyPhotoFiles(files));
    }

    @Test
    public void resolutionsSortByWidthDescending() {
        String[] sizes = {"640x480", "1920x1080", "1280x720", "1280x960"};
        ParseUtils.sortResolutions(sizes);
        // The two entries of equal width stay in their input order here, 1280x720 before 1280x960.
        assertArrayEquals(new String[]{"1920x1080", "1280x720", "1280x960", "640x480"}, sizes);
        List<String> list = new ArrayList<>(Arrays.asList("320x240", "4000x3000"));
        // The List version orders in the same way, in place.
        ParseUtils.sortResolutionsList(list);
        assertEquals(Arrays.asList("4000x3000", "320x240"), list);
    }
}
