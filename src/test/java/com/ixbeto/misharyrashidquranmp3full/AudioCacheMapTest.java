/*
 * Checks three rules of AudioCacheMap on their own, each on a fresh map: which item is dropped
 * when the map is full, which status wins when two maps are merged, and how file names for
 * downloads are picked. The last test builds real files, so it points the temporary directory at a
 * JUnit folder first.
 */
package com.ixbeto.misharyrashidquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

// the rules of the cache map that the service rests on
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLeastRecentlyUsedItemIsDroppedFirst()
    {
        // The first argument allows two items here, so adding a third must drop one.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // The lookup counts as a use, so b becomes the least recently used item; without it, a
        // would be dropped.
        map.lookup("a");

        map.setStatus("c", CacheItem.Status.READY);

        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
    }

    @Test
    public void theMergedMapsItemsWin()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The key both is in each map with a different status, so merge must pick one; the
        // merged-in map's DOWNLOADED replaces ERROR.
        map.setStatus("both", CacheItem.Status.ERROR);
        map.setStatus("mine", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        other.setStatus("theirs", CacheItem.Status.READY);

        map.merge(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.lookup("both").status);
        assertTrue(map.contains("mine"));
        assertTrue(map.contains("theirs"));
    }

    @Test
    public void downloadPathsAreNamedAfterTheUriAndHeldByNoFileOrItem() throws IOException
    {
        // Set before the map is built, so the directory the map reports sits inside the rule's
        // folder, which JUnit removes after the test.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The directory must exist so that createNewFile below can make a file in it.
        new File(map.getDirectory()).mkdirs();
        String first = map.createDownloadPath("http://host/a/001.mp3");
        assertEquals(new File(map.getDirectory(), "001.mp3").getAbsolutePath(), first);

        // Once an item holds 001.mp3, a second URI with the same last segment must get another
        // name, 001-1.mp3.
        map.setPath("http://host/a/001.mp3", first);
        String second = map.createDownloadPath("http://host/b/001.mp3");
        // This file is on disk but held by no item, and the next path must still avoid it; the
        // path is returned without creating the file, so the third file does not exist yet.
        assertTrue(new File(second).createNewFile());
        String third = map.createDownloadPath("http://host/c/001.mp3");

        assertEquals("001-1.mp3", new File(second).getName());
        assertNotEquals(second, third);
        assertFalse(new File(third).exists());
    }
}
