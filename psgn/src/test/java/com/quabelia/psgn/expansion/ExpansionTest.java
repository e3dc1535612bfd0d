/*
 * Exercises ExpansionUtils with the Host catalog. The tests list server expansions by type,
 * download by type and name or by id, list and read local copies, place an OBB in the standard
 * location, delete, find updates, fetch icons and resume downloads with URLDownloader. Got turns
 * ExpansionReceiver callbacks into a queue that the tests read in arrival order. setUp empties
 * storage and clears ExpansionUtils.myUsage, so each test starts with nothing local; for example,
 * getExpansionsToUpdate first reports nothing.
 */
package com.quabelia.psgn.expansion;

import static com.quabelia.psgn.Host.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.quabelia.psgn.Host;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** Keeps what an ExpansionReceiver hears: the expansions, or null for cantReceiveExpansions */
    static class Got implements ExpansionReceiver {
        /**
         * LinkedBlockingQueue rejects null, so cantReceiveExpansions stores a marker string, which
         * next turns back into null.
         */
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        /**
         * Only the number of onProgress calls is kept, and the tests check only that it grew.
         */
        final AtomicInteger progress = new AtomicInteger();

        public void receiveExpansions(PSGNExpansion[] expansions) {
            results.add(expansions);
        }

        public void cantReceiveExpansions() {
            results.add("none");
        }

        public void onProgress(long total, long left) {
            progress.incrementAndGet();
        }

        PSGNExpansion[] next() throws Exception {
            Object result = Host.next(results);
            return result instanceof PSGNExpansion[] ? (PSGNExpansion[]) result : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.emptyStorage();
        ExpansionUtils.myUsage.clear();
        Host.init(activity);
    }

    /**
     * Pairs each name with its version and sorts the results, so forest version 2 gives "forest2"
     * and the result does not depend on arrival order.
     */
    private static String names(PSGNExpansion[] expansions) {
        String[] names = new String[expansions.length];
        for (int i = 0; i < expansions.length; i++) {
            names[i] = expansions[i].getName() + expansions[i].getVersion();
        }
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /** Downloads type/name at the version (-1: newest) and waits for it */
    private PSGNExpansion fetch(String type, String name, int version) throws Exception {
        // A requested download returns null and delivers the expansion through the receiver. fetch
        // asserts the null and takes the first expansion received.
        Got got = new Got();
        assertNull(ExpansionUtils.getExpansion(activity, type, name, version, true, false, got));
        return got.next()[0];
    }

    @Test
    public void serverExpansionsOfAType() throws Exception {
        Got got = new Got();
        // With false every server version is listed, forest1 and forest2 included. With true only
        // the newest of each name is kept, which leaves forest2.
        ExpansionUtils.getServerExpansions(activity, "maps", false, got);
        assertEquals("[desert1, forest1, forest2]", names(got.next()));
        ExpansionUtils.getServerExpansions(activity, "maps", true, got);
        assertEquals("[desert1, forest2]", names(got.next()));
        // An empty type gives cantReceiveExpansions.
        ExpansionUtils.getServerExpansions(activity, "", true, got);
        assertNull(got.next());

        // a server whose answer is no catalog
        new PSGN() {
            {
                // The anonymous PSGN becomes the current server from its own initializer. Its
                // getData answers with text that is not a catalog, so the listing ends in
                // cantReceiveExpansions.
                getInstance().setCurrentServer(this);
            }

            @Override
            protected void getDataImpl(String type, HashMap<String, Object> values, PSGNHandler handler) {
                handler.onComplete(Host.values("expansions", "<html>"));
            }
        };
        ExpansionUtils.getServerExpansions(activity, "maps", false, got);
        assertNull(got.next());
    }

    @Test
    public void expansionByTypeAndNameIsDownloadedOnceThenLocal() throws Exception {
        Got got = new Got();
        // With -1 the newest version is fetched: forest arrives as version 2, not server side,
        // with progress reported. The lookup without download then finds it locally.
        assertNull(ExpansionUtils.getExpansion(activity, "maps", "forest", -1, true, false, got));
        PSGNExpansion forest = got.next()[0];
        assertEquals(2, forest.getVersion());
        assertFalse(forest.isServerSide());
        assertTrue(got.progress.get() > 0);
        assertEquals(2, ExpansionUtils.getExpansion(activity, "maps", "forest", false).getVersion());

        // A version the server lacks, 7 here, gives cantReceiveExpansions. Version 1 can still be
        // fetched next to the local version 2, and an unknown name found locally gives null.
        assertNull(ExpansionUtils.getExpansion(activity, "maps", "forest", 7, true, false, got));
        assertNull(got.next());
        assertEquals(1, fetch("maps", "forest", 1).getVersion());
        assertNull(ExpansionUtils.getExpansion(activity, "maps", "nowhere", false));
    }

    @Test
    public void expansionByIdIsFetchedThenLocal() throws Exception {
        Got got = new Got();
        // Even with myPackageName cleared, the fetched expansion records the activity's package as
        // its installer.
        ExpansionUtils.myPackageName = null; // the game's first expansion call
        // Id 4 arrives by callback as birds and is later found locally with no receiver. Id 99
        // gives cantReceiveExpansions.
        assertNull(ExpansionUtils.getExpansion(activity, 4, true, got));
        PSGNExpansion birds = got.next()[0];
        assertEquals("birds", birds.getName());
        assertEquals(activity.getPackageName(), birds.getInstallerPackageName());
        assertEquals("birds", ExpansionUtils.getExpansion(activity, 4, false, null).getName());
        ExpansionUtils.getExpansion(activity, 99, true, got);
        assertNull(got.next());
    }

    @Test
    public void localExpansionsLeaveOutIncompleteOnes() throws Exception {
        fetch("maps", "forest", 1);
        fetch("maps", "forest", 2);
        PSGNExpansion birds = fetch("sounds", "birds", -1);
        // Two versions of forest and one of birds are local. A type limits the list to maps, and
        // true keeps only the newest version of each name.
        assertEquals("[birds1, forest1, forest2]", names(ExpansionUtils.getLocalExpansions(activity, null, false)));
        assertEquals("[forest1, forest2]", names(ExpansionUtils.getLocalExpansions(activity, "maps", false)));
        assertEquals("[birds1, forest2]", names(ExpansionUtils.getLocalExpansions(activity, null, true)));
        assertEquals(1, ExpansionUtils.getLocalExpansion(activity, "maps", "forest", 1).getVersion());

        // Cutting birds' zip to 100 bytes makes it incomplete, so the local listing leaves birds
        // out.
        File zip = new File(ExpansionUtils.getBinaryFileName(birds));
        zip.setWritable(true);
        RandomAccessFile file = new RandomAccessFile(zip, "rw");
        file.setLength(100);
        file.close();
        assertEquals("[forest1, forest2]", names(ExpansionUtils.getLocalExpansions(activity, null, false)));
    }

    @Test
    public void contentIsReadAndItsUsageRecorded() throws Exception {
        PSGNExpansion forest = fetch("maps", "forest", -1);
        // getContentList gives the zip's entries in order. getInputStream returns a stream for a
        // present entry (b.txt, 2048 bytes available) and null for a missing one.
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, forest.getContentList());
        assertEquals(2048, forest.getInputStream("b.txt").available());
        assertNull(forest.getInputStream("c.txt"));
        // The local copy carries a usage that names this package and expansion id 2.
        Usage usage = ExpansionUtils.getLocalExpansion(activity, "maps", "forest", 2).getUsages()[0];
        assertEquals(activity.getPackageName(), usage.getPackageName());
        assertEquals(2, usage.getExpansion().getExpansionID());
    }

    @Test
    public void unpackedObbLandsInTheStandardLocationAndDeleteRemovesAll() throws Exception {
        Got got = new Got();
        // With the last flag true, desert lands as this package's main OBB, main.0.<package>.obb
        // under Android/obb/<package>. Its description records movedToStandardLocation, its zip is
        // gone, and one usage is recorded.
        ExpansionUtils.getExpansion(activity, "maps", "desert", -1, true, true, got);
        PSGNExpansion desert = got.next()[0];
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName()
                + "/main.0." + activity.getPackageName() + ".obb");
        assertEquals(2048, obb.length());
        assertTrue(new JSONObject(new String(Files.readAllBytes(new File(ExpansionUtils.getDescFileName(desert)).toPath())))
                .getBoolean("movedToStandardLocation"));
        assertFalse(new File(ExpansionUtils.getBinaryFileName(desert)).exists());
        assertEquals(1, ExpansionUtils.getLocalExpansion(activity, "maps", "desert", -1).getUsages().length);

        // Waits up to five seconds (100 × 50 ms) for the icon file, which is written in the
        // background, so that it exists before deleting.
        for (int i = 0; i < 100 && !new File(ExpansionUtils.getImageFileName(desert)).exists(); i++) {
            Thread.sleep(50);
        }
        // Deleting removes the OBB and leaves only this package's usage file in PSGNShared. That
        // file no longer holds "3_v1".
        assertTrue(ExpansionUtils.deleteExpansion(desert));
        assertFalse(obb.exists());
        File usages = new File(Host.storage, "PSGNShared/" + activity.getPackageName() + ".usage");
        assertArrayEquals(new String[] {usages.getName()}, usages.getParentFile().list());
        assertFalse(new String(Files.readAllBytes(usages.toPath())).contains("3_v1"));
    }

    @Test
    public void expansionsToUpdateComeInPairs() throws Exception {
        Got got = new Got();
        // With nothing local there is nothing to update. Once forest and birds version 1 are
        // local, only forest has a newer version, so one pair comes: the server's version 2 first,
        // then the local version 1.
        ExpansionUtils.getExpansionsToUpdate(activity, new String[] {"maps", "sounds"}, got);
        assertNull(got.next());
        fetch("maps", "forest", 1);
        fetch("sounds", "birds", 1);
        ExpansionUtils.getExpansionsToUpdate(activity, new String[] {"maps", "sounds"}, got);
        PSGNExpansion[] pair = got.next();
        assertEquals(2, pair.length);
        assertTrue(pair[0].isServerSide() && pair[0].getVersion() == 2);
        assertTrue(!pair[1].isServerSide() && pair[1].getVersion() == 1);
    }

    @Test
    public void iconIsDownloadedOnFirstCallAndDecodedLater() throws Exception {
        Got got = new Got();
        ExpansionUtils.getServerExpansions(activity, "sounds", false, got);
        PSGNExpansion birds = got.next()[0];
        // The first getIcon returns null. The loop waits until the image file reaches the size of
        // the host's icon.png, and the next call decodes it at 4 pixels wide.
        assertNull(birds.getIcon());
        File icon = new File(ExpansionUtils.getImageFileName(birds));
        for (int i = 0; i < 100 && icon.length() < new File(Host.folder, "icon.png").length(); i++) {
            Thread.sleep(50);
        }
        assertEquals(4, birds.getIcon().getIntrinsicWidth());
    }

    @Test
    public void downloaderResumesStopsAndCompletesOnce() throws Exception {
        final LinkedBlockingQueue<Boolean> completions = new LinkedBlockingQueue<Boolean>();
        final AtomicInteger progress = new AtomicInteger();
        URLDownloader.Listener listener = new URLDownloader.Listener() {
            public void onProgress(long done, long left) {
                progress.incrementAndGet();
            }

            public void onDownloadComplete(boolean success) {
                completions.add(success);
            }
        };
        // A 100-byte prefix of 2.zip is already on disk, so threadProc, called directly, has to
        // complete it to the whole file and return true.
        byte[] whole = Files.readAllBytes(new File(Host.folder, "2.zip").toPath());
        File out = new File(Host.storage, "part.zip");
        Files.write(out.toPath(), Arrays.copyOf(whole, 100));
        URLDownloader downloader = new URLDownloader(null, new URL(Host.URL + "2.zip"), out.getPath(), listener);
        assertTrue(downloader.threadProc());
        assertArrayEquals(whole, Files.readAllBytes(out.toPath()));
        assertTrue(progress.get() > 0);

        // a host that ignores Range sends the whole file: the part on disk is replaced
        Files.write(out.toPath(), Arrays.copyOf(whole, 100));
        Host.acceptRanges(false);
        try {
            assertTrue(new URLDownloader(null, new URL(Host.URL + "2.zip"), out.getPath(), listener).threadProc());
        } finally {
            Host.acceptRanges(true);
        }
        assertArrayEquals(whole, Files.readAllBytes(out.toPath()));

        out.delete();
        downloader = new URLDownloader(null, new URL(Host.URL + "2.zip"), out.getPath(), listener);
        // A downloader stopped before it runs returns false, reports a failed completion and keeps
        // a stop reason. Across the three runs the completions are true, true, false, one per run.
        downloader.stop("test");
        assertFalse(downloader.threadProc());
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(completions.toArray()));
        assertNotNull(downloader.getStopReason());
    }
}
