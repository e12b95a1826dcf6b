/*
 * Exercises the uploader against StorageServer in four cases: a block upload from a file with a
 * content type, a pause and resume from a stream, a failed upload carried on by its upload id, and
 * init rejecting a null bucket. Each Events listener records its callbacks. The tests wait on its
 * result or error field, then check the bytes and content type the server stored under the key.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.yycloud.bs2.uploader.IUploader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UploaderTest extends StorageTestBase {
    private static final IUploader.IUploaderTokenDelegate TOKEN = (bucket, key, method) -> "token";

    /**
     * result stays null until onComplete and error stays null until onError, so a test waits on
     * whichever outcome it expects.
     */
    static class Events implements IUploader.IUploaderEventListener {
        boolean started;
        boolean processed;
        String result;
        Integer error;

        public void onStart(IUploader sender) { started = true; }
        public void onComplete(IUploader sender, String result) { this.result = result; }
        public void onProcess(IUploader sender, float percent, long total_size, long transfered_size) { processed = true; }
        public void onError(IUploader sender, int error_code) { error = error_code; }
    }

    /**
     * The upload's onComplete result must equal the address the factory builds for the same bucket
     * and key.
     */
    private String expectedUrl(String key) {
        return BS2Factory.getInstance().getDownLoadUrl(BUCKET, key, null);
    }

    @Test
    public void uploadsFileInBlocks() throws Exception {
        // 10000 bytes in blocks of 4096 come to 4096, 4096 and 1808.
        byte[] data = randomBytes(10000);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        IUploader uploader = BS2Factory.getInstance().createUploader(context);
        List<String> ids = new CopyOnWriteArrayList<>();
        Events events = new Events();
        assertEquals(BS2Consts.RES.success, uploader.init(BUCKET, "a.bin", file.getPath(), null, TOKEN));
        uploader.setContentType("image/png");
        assertEquals(BS2Consts.RES.success, uploader.setUploadBlockSize(4096));
        uploader.addEventListener(events);
        uploader.addUploadIdListener(ids::add);
        uploader.start();
        waitFor(() -> events.result != null);
        assertTrue(events.started && events.processed);
        assertEquals(expectedUrl("a.bin"), events.result);
        // The whole upload reports exactly one upload id.
        assertEquals(1, ids.size());
        // The server joins the parts in part-number order, so equal arrays show that every block
        // arrived in its place.
        assertArrayEquals(data, server.get(BUCKET, "a.bin").data);
        // The content type set before start must reach the stored object.
        assertEquals("image/png", server.get(BUCKET, "a.bin").contentType);
    }

    @Test
    public void pausedUploadResumes() throws Exception {
        byte[] data = randomBytes(10000);
        IUploader uploader = BS2Factory.getInstance().createUploader(context);
        Events events = new Events();
        uploader.init(BUCKET, "b.bin", new ByteArrayInputStream(data), TOKEN);
        uploader.setUploadBlockSize(1024);
        uploader.addEventListener(events);
        uploader.start();
        // Pause is called straight after start. A null object afterwards means no join of the
        // parts has happened yet.
        assertEquals(BS2Consts.RES.success, uploader.pause());
        assertNull(server.get(BUCKET, "b.bin"));
        // 10000 bytes at 1024 per block is nine full blocks and one of 784.
        assertEquals(BS2Consts.RES.success, uploader.resume());
        waitFor(() -> events.result != null);
        assertEquals(expectedUrl("b.bin"), events.result);
        assertArrayEquals(data, server.get(BUCKET, "b.bin").data);
    }

    @Test
    public void failedUploadGoesOnByItsId() throws Exception {
        byte[] data = randomBytes(10000);
        // The token runs out after the id and two parts, so the first upload fails half way.
        AtomicInteger calls = new AtomicInteger();
        IUploader first = BS2Factory.getInstance().createUploader(context);
        List<String> ids = new CopyOnWriteArrayList<>();
        Events failed = new Events();
        first.init(BUCKET, "c.bin", new ByteArrayInputStream(data),
                (bucket, key, method) -> calls.incrementAndGet() <= 3 ? "token" : null);
        first.setUploadBlockSize(1024);
        first.addEventListener(failed);
        first.addUploadIdListener(ids::add);
        first.start();
        // An exhausted token ends this attempt through onError, not onComplete.
        waitFor(() -> failed.error != null);
        assertEquals(BS2Consts.RES.e_upload_error, (int) failed.error);
        // Nothing is stored under the key because the parts were never joined. The server keeps
        // them under the upload id until a join request arrives.
        assertNull(server.get(BUCKET, "c.bin"));

        // A start with the stream closed is refused; given the stream again, the same uploader goes on.
        assertEquals(BS2Consts.RES.e_param_error, first.start());
        Events events = new Events();
        // This init overload takes the id reported by the first attempt, so the uploader continues
        // under the same upload id.
        first.init(BUCKET, "c.bin", new ByteArrayInputStream(data), ids.get(0), TOKEN);
        // A fresh Events is used because the old one already holds an error and has no result to
        // wait on.
        first.addEventListener(events);
        first.start();
        waitFor(() -> events.result != null);
        // A full match shows that the parts sent in both attempts joined into the original bytes.
        assertArrayEquals(data, server.get(BUCKET, "c.bin").data);
    }

    @Test
    public void initRejectsMissingBucket() {
        IUploader uploader = BS2Factory.getInstance().createUploader(context);
        // A null bucket makes init return e_param_error, even though the one-byte stream is valid.
        assertEquals(BS2Consts.RES.e_param_error, uploader.init(null, "k", new ByteArrayInputStream(new byte[1]), TOKEN));
    }
}
