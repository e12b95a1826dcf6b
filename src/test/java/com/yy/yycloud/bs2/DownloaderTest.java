/*
 * Runs real downloads against the storage test server. It checks the listener callbacks, the
 * written file, resuming from an existing partial file, failure reporting through a stub HiidoSDK,
 * and the parameter checks. Each download creates a downloader, registers an Events recorder,
 * starts it and waits until either onComplete or onError has fired. The tests assume the partial
 * file is the target path plus ".tmp" and that it is removed after success.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.yycloud.bs2.downloader.IDownloader;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import storage.StorageServer.StoredObject;

public class DownloaderTest extends StorageTestBase {
    /**
     * Records which callbacks fired; a non-null fileName or error is what download waits for.
     */
    static class Events implements IDownloader.IDownloaderEventListener {
        boolean started;
        boolean processed;
        String fileName;
        Integer error;

        public void onStart(IDownloader sender) { started = true; }
        public void onProcess(IDownloader sender, float percent, long total_size, long transfered_size) { processed = true; }
        public void onComplete(IDownloader sender, String file_name) { fileName = file_name; }
        public void onError(IDownloader sender, int error_code) { error = error_code; }
    }

    private Events download(String key, File file, String token) throws Exception {
        IDownloader downloader = BS2Factory.getInstance().createDownloader(context);
        Events events = new Events();
        // init must succeed before the listener is added and the download starts. Callers pass an
        // empty token to provoke a refusal.
        assertEquals(BS2Consts.RES.success, downloader.init(BUCKET, key, file.getPath(), token));
        downloader.addEventListener(events);
        downloader.start();
        // This returns on the first terminal callback, success or error, so callers check
        // whichever field is set.
        waitFor(() -> events.fileName != null || events.error != null);
        return events;
    }

    @Test
    public void downloadsCheckedFile() throws Exception {
        byte[] data = randomBytes(100000);
        server.put(BUCKET, "d.bin", new StoredObject(data, "application/octet-stream"));
        File file = new File(Files.createTempDirectory("download").toFile(), "d.bin");
        Events events = download("d.bin", file, "token");
        // A successful run must report both a start and at least one progress event.
        assertTrue(events.started && events.processed);
        assertEquals(file.getPath(), events.fileName);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // After success, the temporary file must be gone and only the final file remains.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void goesOnFromTmpFile() throws Exception {
        byte[] data = randomBytes(50000);
        server.put(BUCKET, "e.bin", new StoredObject(data, "application/octet-stream"));
        File file = new File(Files.createTempDirectory("download").toFile(), "e.bin");
        // Seeds a partial file with the first 20000 of 50000 bytes, as a paused download would
        // leave it.
        Files.write(new File(file.getPath() + ".tmp").toPath(), Arrays.copyOf(data, 20000));
        // A refused token fails the resume and keeps the bytes already held.
        assertEquals(BS2Consts.RES.e_token_is_invalid, (int) download("e.bin", file, "").error);
        assertEquals(20000, new File(file.getPath() + ".tmp").length());
        // The retry with a valid token must finish from the kept partial file and produce exactly
        // the original 50000 bytes.
        assertEquals(file.getPath(), download("e.bin", file, "token").fileName);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingFileIsReported() throws Exception {
        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        // The stub records every reported field map. The list is thread-safe because reports may
        // arrive on a thread other than the test's.
        BS2Factory.getInstance().setHidoInstance(new HiidoSDK() {
            @Override
            public void reportEvent(String event, Map<String, String> fields) {
                reports.add(fields);
            }
        });
        // Nothing is stored under none.bin, so the download must fail with e_server_not_have_file.
        File file = new File(Files.createTempDirectory("download").toFile(), "none.bin");
        assertEquals(BS2Consts.RES.e_server_not_have_file, (int) download("none.bin", file, "token").error);
        // The report can arrive after onError, so the test waits for it separately.
        waitFor(() -> !reports.isEmpty());
        // The code field is the decimal string of the result code, here "7".
        assertEquals(String.valueOf(BS2Consts.RES.e_server_not_have_file), reports.get(0).get("code"));
        assertEquals("none.bin", reports.get(0).get("key"));
    }

    @Test
    public void emptyTokenIsInvalid() throws Exception {
        server.put(BUCKET, "f.bin", new StoredObject(randomBytes(10), null));
        File file = new File(Files.createTempDirectory("download").toFile(), "f.bin");
        // An empty token is refused and reported as e_token_is_invalid.
        assertEquals(BS2Consts.RES.e_token_is_invalid, (int) download("f.bin", file, "").error);
    }

    @Test
    public void initRejectsMissingKey() {
        IDownloader downloader = BS2Factory.getInstance().createDownloader(context);
        // init rejects a null key before any network work, whatever the other arguments are.
        assertEquals(BS2Consts.RES.e_param_error, downloader.init(BUCKET, null, "x", "token"));
    }
}
