/*
 * Runs one upload, one download and one delete against an in-process StorageServer, in that order,
 * and prints each step to standard output. The server is started first and the three domains are
 * pointed at its port, so every request the library makes reaches it. Each transfer reports
 * through listener callbacks: either onComplete or onError sets the shared done flag, and
 * idleUntilDone pumps the main looper until that happens, then clears the flag for the next
 * transfer. The source file comes from the example.file system property, and the downloaded copy
 * is compared with it byte for byte.
 */
package com.yy.yycloud.bs2;

import android.content.Context;

import com.yy.yycloud.bs2.conf.ConfigYYDomain;
import com.yy.yycloud.bs2.delete.IDeleter;
import com.yy.yycloud.bs2.downloader.IDownloader;
import com.yy.yycloud.bs2.uploader.IUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import storage.StorageServer;

/**
 * What an app does with the library: upload a file, download it back, delete it, against the
 * storage stand-in. Run: mvn test -Dtest=Example -Dexample.file=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Returns the same token whatever bucket, key or method the uploader asks about.
     */
    private static final IUploader.IUploaderTokenDelegate TOKEN = (bucket, key, method) -> "app-token";
    /**
     * Both listeners' onComplete and onError set this, and idleUntilDone resets it. It is volatile
     * so the polling loop sees a write made from whichever thread runs the callback.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        // If example.file is unset, getProperty returns null and the File constructor throws
        // NullPointerException.
        File file = new File(System.getProperty("example.file"));
        StorageServer server = new StorageServer();
        int port = server.start();
        // The server takes the bucket from the first label of the Host header. A host such as
        // demo.ul.storage.example:port therefore maps to bucket demo.
        ConfigYYDomain.setBs2Domain(".ul.storage.example:" + port);
        ConfigYYDomain.setBs2UploadDomain(".ul.storage.example:" + port);
        ConfigYYDomain.setBs2DownloadDomain(".dl.storage.example:" + port);
        Context context = RuntimeEnvironment.getApplication();

        IUploader uploader = BS2Factory.getInstance().createUploader(context);
        uploader.init("demo", file.getName(), file.getPath(), null, TOKEN);
        uploader.setUploadBlockSize(16 * 1024);
        uploader.addUploadIdListener(id -> System.out.println("upload id: " + id));
        uploader.addEventListener(new IUploader.IUploaderEventListener() {
            public void onStart(IUploader sender) { System.out.println("upload started"); }
            public void onProcess(IUploader sender, float percent, long total_size, long transfered_size) {
                System.out.printf("upload %.1f%% (%d of %d bytes)%n", percent, transfered_size, total_size);
            }
            // The result string is the address at which the uploaded object can be fetched.
            public void onComplete(IUploader sender, String result) { System.out.println("uploaded, download address: " + result); done = true; }
            public void onError(IUploader sender, int error_code) { System.out.println("upload error " + error_code); done = true; }
        });
        uploader.start();
        // There is no timeout here: if neither callback fires, this waits forever.
        idleUntilDone();

        File target = new File("target", "example-" + file.getName());
        IDownloader downloader = BS2Factory.getInstance().createDownloader(context);
        // Unlike the uploader, the downloader takes the token as a plain string rather than
        // through a delegate. It writes to target/example-<name>.
        downloader.init("demo", file.getName(), target.getPath(), "app-token");
        downloader.addEventListener(new IDownloader.IDownloaderEventListener() {
            public void onStart(IDownloader sender) { System.out.println("download started"); }
            public void onProcess(IDownloader sender, float percent, long total_size, long transfered_size) {
                System.out.printf("download %.1f%% (%d of %d bytes)%n", percent, transfered_size, total_size);
            }
            public void onComplete(IDownloader sender, String file_name) { System.out.println("downloaded to " + file_name); done = true; }
            public void onError(IDownloader sender, int error_code) { System.out.println("download error " + error_code); done = true; }
        });
        downloader.start();
        idleUntilDone();
        // Both files are read whole into memory. If the download failed and left no target file,
        // readAllBytes throws instead of printing false.
        System.out.println("bytes match: " + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(target.toPath())));

        IDeleter deleter = BS2Factory.getInstance().createDeleter(context);
        // The printed code is whatever the deleter returns for the request. The server answers 200
        // when it removes the object and 404 when the key is missing.
        System.out.println("delete code: " + deleter.delete("demo", file.getName(), "app-token"));
        server.stop();
    }

    /**
     * idleMainLooper runs the tasks queued on the Robolectric main looper, so callbacks posted
     * there get delivered. The loop polls every 10 ms, and the flag is cleared afterwards so the
     * next transfer waits afresh.
     */
    private void idleUntilDone() throws InterruptedException {
        while (!done) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        done = false;
    }
}
