/*
 * Checks deletion against the storage test server. A stored object is removed with success, and
 * deleting it again gives e_server_not_have_file.
 */
package com.yy.yycloud.bs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.yycloud.bs2.delete.IDeleter;

import org.junit.Test;

import storage.StorageServer.StoredObject;

public class DeleterTest extends StorageTestBase {
    @Test
    public void deletesFile() {
        server.put(BUCKET, "g.bin", new StoredObject(randomBytes(10), null));
        IDeleter deleter = BS2Factory.getInstance().createDeleter(context);
        assertEquals(BS2Consts.RES.success, deleter.delete(BUCKET, "g.bin", "token"));
        assertNull(server.get(BUCKET, "g.bin"));
        assertEquals(BS2Consts.RES.e_server_not_have_file, deleter.delete(BUCKET, "g.bin", "token"));
    }
}
