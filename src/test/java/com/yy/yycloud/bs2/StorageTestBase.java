/*
 * Base for the Robolectric storage tests. Before each test it starts a new StorageServer on a free
 * port and points the upload and download domains at it, and after each test it stops the server.
 * Subclasses use waitFor to pump the main looper until a listener has recorded an outcome, and
 * randomBytes for repeatable test data.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yy.yycloud.bs2.conf.ConfigYYDomain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.function.BooleanSupplier;

import storage.StorageServer;

/**
 * Starts the storage stand-in and points the library's domains at it, as an app's setup would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StorageTestBase {
    protected static final String BUCKET = "demo";
    protected StorageServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new StorageServer();
        int port = server.start();
        ConfigYYDomain.setBs2Domain(".ul.storage.example:" + port);
        ConfigYYDomain.setBs2UploadDomain(".ul.storage.example:" + port);
        ConfigYYDomain.setBs2DownloadDomain(".dl.storage.example:" + port);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 seconds from the call. Once it passes, assertTrue fails the test with
        // "timed out" instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    protected static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so the same size always gives the same bytes. For
        // example, two calls with 10000 return equal arrays.
        new Random(size).nextBytes(data);
        return data;
    }
}
