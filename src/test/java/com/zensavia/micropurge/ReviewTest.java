/*
 * Checks the Review screen over CSV files written straight into its folders, a boot broadcast
 * reaching BootdoneReceiver, and test mode started by a marker file. review() builds a Review
 * activity from an intent and waits until its grid data data2 is filled. write() creates a file,
 * and read() returns a content URI's text. Share tests follow the chooser to the SEND intent and
 * read its stream back through the content resolver, so FileProvider's cached roots are cleared
 * before each test.
 */
package com.zensavia.micropurge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

/** Job 36, the Review screen; 37, the boot receiver; 38, test mode. */
public class ReviewTest extends AppTestBase {
    /** FileProvider keeps its roots in a static cache, and each test has a new storage folder. */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map, and clearing it makes FileProvider build its roots again
        // against this test's storage.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // try-with-resources closes the writer before the file is returned, so the text is on
        // disk.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    private Review review(Intent i) {
        Review r = Robolectric.buildActivity(Review.class, i).setup().get();
        Phone.until(() -> r.data2 != null);
        return r;
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads every byte of the stream and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void gridSpinnerShareAndDelete() throws Exception {
        Phone.phoneOn();
        File dir = Review.getSnapshotDir(RuntimeEnvironment.getApplication());
        File a = write(dir, "A.csv", "\"Date\", \"Temp_deg_C\", \"Annotation\"\n12/17/26, 3.14159, \"x\"\n12/17/26, -2.567\n");
        write(dir, "B.csv", "\"Date\", \"pH_units\"\n12/18/26, 7.1\n");
        // With a PurgeScan log file name set, that file is shown, and the buttons act on the selected one.
        File field7 = write(dir, "field7.csv", "\"Date\", \"ORP_mV\"\n12/16/26, 220\n");
        // The saved name is field7, without the .csv extension.
        RuntimeEnvironment.getApplication().getSharedPreferences("Manta", 0).edit().putString("snapshot_file_name", "field7").commit();
        Review r = review(new Intent().putExtra("devsn", "SN0042"));
        Spinner logs = r.findViewById(R.id.logs);
        assertEquals("field7", logs.getSelectedItem());
        // Grid row 0 holds the headers, where "ORP_mV" shows as "ORP mV".
        assertEquals("ORP mV", r.data2[0][1]);
        // Position 0 of the spinner is A.csv.
        logs.setSelection(0);
        assertTrue(Phone.until(() -> "Temp deg/C".equals(r.data2[0][1])));
        // Numbers are cut to two decimals: 3.14159 shows 3.14, and -2.567 shows -2.56 rather than
        // the rounded -2.57.
        assertEquals("3.14", r.data2[1][1]);
        assertEquals("-2.56", r.data2[2][1]);
        // The second data row has no annotation field, which gives an empty cell.
        assertEquals("", r.data2[2][2]);
        // The header row is the grid's header; the list holds the data rows.
        CustomGrid grid = r.findViewById(R.id.grid2);
        assertEquals(1, grid.getHeaderViewsCount());
        // ListView's count includes header views: 1 header plus 2 data rows gives 3.
        assertEquals(3, grid.getCount());

        // Going to B and back reloads A, checking the switch works both ways.
        logs.setSelection(1);
        Phone.until(() -> "pH units".equals(r.data2[0][1]));
        logs.setSelection(0);
        assertTrue(Phone.until(() -> "Temp deg/C".equals(r.data2[0][1])));

        // Share current wraps a SEND intent in a chooser. Its subject names the serial, and its
        // stream is a content URI whose bytes match A.csv.
        r.findViewById(R.id.share_current).performClick();
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(r.getString(R.string.review_snapshot_for_manta, "SN0042"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(new String(java.nio.file.Files.readAllBytes(a.toPath())), read(uri));

        r.findViewById(R.id.share_all).performClick();
        send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ArrayList<String> entries = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; )
                entries.add(e.getName());
        }
        // All three logs are zipped in name order, and a single zip remains in the zips folder.
        assertEquals(java.util.Arrays.asList("A.csv", "B.csv", "field7.csv"), entries);
        assertEquals(1, Review.getZipsDir(r).list().length);

        // A is still selected, so delete current removes it and leaves field7.
        r.findViewById(R.id.delete_current).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertTrue(field7.exists());
        assertEquals(2, logs.getCount());
        r.findViewById(R.id.delete_all).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("No snapshots saved", ShadowToast.getTextOfLatestToast());
        // With every file gone, the screen toasts and finishes.
        assertTrue(r.isFinishing());
        r.findViewById(R.id.close).performClick();
        // A log whose archive cannot be made, here one listed as C but saved as C.CSV, is not shared.
        write(dir, "C.CSV", "\"Date\"\n12/19/26\n");
        Review c = Robolectric.buildActivity(Review.class, new Intent().putExtra("devsn", "SN0042")).setup().get();
        c.findViewById(R.id.share_all).performClick();
        assertEquals("Failed to zip!", ShadowToast.getTextOfLatestToast());
        // After the zip failure, no chooser is started.
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void calibrationLogModeSharesAndSaves() throws Exception {
        Phone.phoneOn();
        // These lines are handed in through the "callog" extra and also written to CALLOG.csv in
        // the logs folder.
        ArrayList<String> lines = new ArrayList<>(java.util.Arrays.asList("Date,Time,Parameter", "12/01/26,09:12:00,pH_units"));
        File callog = write(Review.getLogsDir(RuntimeEnvironment.getApplication()), "CALLOG.csv", String.join("\n", lines) + "\n");
        Review r = review(new Intent().putStringArrayListExtra("callog", lines).putExtra("devsn", "SN0042"));
        r.findViewById(R.id.share_current).performClick();
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(r.getString(R.string.review_callog_for_manta, "SN0042"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared stream has exactly the bytes of CALLOG.csv.
        assertEquals(new String(java.nio.file.Files.readAllBytes(callog.toPath())), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        r.findViewById(R.id.save).performClick();
        AlertDialog d = alert();
        ((EditText) shadowOf(d).getView()).setText("run1");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The typed name run1 is saved upper-cased as RUN1.csv, holding the same lines.
        assertEquals(lines, Review.loadFile(new File(Review.getLogsDir(r), "RUN1.csv")));
    }

    @Test
    public void bootCompletedReachesTheReceiver() {
        // Clearing the log first makes entry 0 the receiver's own.
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.until(() -> true);
        assertEquals("received BootDone", ShadowLog.getLogsForTag(BootdoneReceiver.TAG).get(0).msg);
    }

    @Test
    public void testModeShowsFakeDataAndSnapshotsWithoutALink() throws Exception {
        Phone.phoneOn();
        File sdcard = new File("/sdcard");
        // made_dir is true only if this test created /sdcard, so cleanup removes only a folder it
        // made.
        boolean made_dir = sdcard.mkdir();
        File marker = new File(sdcard, "mantatest");
        // The marker must exist afterwards, whether created now or left over.
        assertTrue(marker.createNewFile() || marker.exists());
        try {
            start();
            assertTrue(visible(R.id.center_container));
            // Test mode shows six rows with no sonde link, and row 1 is labeled cyanide.
            assertEquals(6, rowCount());
            assertEquals("cyanide", shownLabel(1));
            assertTrue(m.findViewById(R.id.snapshot_btn).isEnabled());
            snapshot();
            // The snapshot goes to the file named for serial 3141592653 and holds the header and
            // one row.
            java.util.List<String> l = lines(Review.getSnapshotFileName(m, "3141592653", false));
            assertEquals(2, l.size());
            assertTrue(l.get(1).startsWith("1.0, Short, 2.91, 3.14, 80, 250, \"\""));
            click(R.id.review);
            // Review opens with that same serial.
            assertEquals("3141592653", started(Review.class).getStringExtra("devsn"));
        } finally {
            marker.delete();
            if (made_dir)
                sdcard.delete();
            // TORPTEST is a static field and outlives this test, so it is set back to false
            // through reflection.
            java.lang.reflect.Field f = MainIntf.class.getDeclaredField("TORPTEST");
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }

    private String shownLabel(int row) {
        android.widget.ListView l = m.findViewById(R.id.center_list);
        // The adapter's items are maps, and the label is read from the "hdr1" key.
        return (String) ((java.util.Map<?, ?>) l.getAdapter().getItem(row)).get("hdr1");
    }
}
