/*
 * Tests the archive helpers on a real folder tree in a temporary folder. A folder named pack,
 * holding a.txt and sub/b.txt, is compressed twice: once without a password and once with one.
 * Each archive is then unpacked through the path, File and stream overloads, and the file contents
 * are checked. The run helper turns the callback reports into one word that the asserts compare.
 * The last part checks that a wrong password, a missing archive and a missing source are each
 * reported as a failure.
 */
package com.talderia.taptap;

import static org.junit.Assert.assertEquals;

import com.ellavex.FileUtils;
import com.ellavex.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** ZipUtils: a folder archived with and without a password, unpacked from a path, a File and a stream. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Own interface instead of Consumer so the lambdas can throw checked exceptions, such as the
     * stream opening in unpacks.
     */
    private interface Call {
        void run(ZipUtils.ZipCallback callback) throws Exception;
    }

    /** "done" (progress, then success), "no progress" or "failed". */
    private static String run(Call call) throws Exception {
        // One-element arrays, because the anonymous callback can only capture effectively final
        // locals but must update these values.
        int[] progress = {0};
        // Stays "nothing reported" unless a report arrives before call.run returns, so a callback
        // made later on another thread is not seen.
        String[] result = {"nothing reported"};
        call.run(new ZipUtils.ZipCallback() {
            @Override public void onProgress(int p) { progress[0]++; }
            // For example, two onProgress calls then onSuccess give "done"; onSuccess with no
            // progress gives "no progress". A later onFail overwrites either result.
            @Override public void onSuccess() { result[0] = progress[0] > 0 ? "done" : "no progress"; }
            @Override public void onFail(String error) { result[0] = "failed"; }
        });
        return result[0];
    }

    /** Unpacks from a path (way 0), a File (1) or a stream (2) and checks both files came out. */
    private void unpacks(File zip, String password, int way) throws Exception {
        // A new folder for each unpack, so files left by an earlier unpack cannot satisfy the
        // checks below.
        String out = tmp.newFolder().getPath();
        assertEquals("done", run(cb -> {
            if (way == 2) {
                // try-with-resources closes the stream once uncompress returns.
                try (InputStream in = new FileInputStream(zip)) {
                    ZipUtils.uncompress(in, out, password, cb);
                }
            } else if (way == 1) {
                ZipUtils.uncompress(zip, out, password, cb);
            } else {
                ZipUtils.uncompress(zip.getPath(), out, password, cb);
            }
        }));
        // Entries start with "pack/" because the archive keeps the source folder itself as its top
        // entry.
        assertEquals("one", FileUtils.readFile(new File(out, "pack/a.txt")));
        assertEquals("two", FileUtils.readFile(new File(out, "pack/sub/b.txt")));
    }

    @Test
    public void compressesAndUncompressesFolders() throws Exception {
        File src = tmp.newFolder("pack");
        new File(src, "sub").mkdir();
        FileUtils.writeFile("one", new File(src, "a.txt").getPath());
        FileUtils.writeFile("two", new File(src, "sub/b.txt").getPath());
        String plainDir = tmp.newFolder().getPath();
        String secretDir = tmp.newFolder().getPath();
        assertEquals("done", run(cb -> ZipUtils.compress(src.getPath(), plainDir, null, cb)));
        assertEquals("done", run(cb -> ZipUtils.compress(src.getPath(), secretDir, "pw1", cb)));
        // compress names the archive after the source folder and places it in the target folder.
        File plain = new File(plainDir, "pack.zip");
        File secret = new File(secretDir, "pack.zip");
        unpacks(plain, null, 0);
        unpacks(secret, "pw1", 1);
        unpacks(plain, null, 2);

        // A wrong password, a missing archive or a missing source fails.
        String out = tmp.newFolder().getPath();
        // The shared out folder is enough here, since none of these calls is expected to write
        // files.
        assertEquals("failed", run(cb -> ZipUtils.uncompress(secret, out, "bad", cb)));
        assertEquals("failed", run(cb -> ZipUtils.uncompress(new File(src, "none.zip").getPath(), out, null, cb)));
        assertEquals("failed", run(cb -> ZipUtils.compress(new File(src, "none").getPath(), plainDir, null, cb)));
    }
}
