// Stand-in for the storage server (outside server): HTTPS on a free port of this machine, objects
// kept in memory by bucket (the first label of the Host header) and key. Protocol:
//   POST /key?uploads                      -> a new upload id
//   PUT  /key?uploadId=ID&partNumber=N     -> stores part N (from 1)
//   GET  /key?uploadId=ID                  -> how many parts it holds (404 for an unknown id)
//   POST /key?uploadId=ID                  -> joins the parts in order, with the Content-Type
//   GET  /key (Range: bytes=N-), HEAD /key -> the object, with Content-Length and its SHA-1 as ETag;
//                                             404 with a short body when missing
//   DELETE /key                            -> 200, or 404 when missing
// A request without a non-empty Authorization header gets 403.
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class StorageServer {
    /** A stored object. */
    public static class StoredObject {
        public final byte[] data;
        public final String contentType;

        public StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private static final byte[] NOT_FOUND = "not found".getBytes();

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Starts the server on a free port of 127.0.0.1 and returns that port. */
    public int start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void put(String bucket, String key, StoredObject object) {
        objects.put(bucket + "/" + key, object);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isEmpty()) {
            respond(exchange, 403, new byte[0]);
            return;
        }
        String bucket = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
        String name = bucket + "/" + exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        TreeMap<Integer, byte[]> parts = uploadId == null ? null : uploads.get(uploadId);
        if (query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new TreeMap<>());
            respond(exchange, 200, uploadId.getBytes());
        } else if (uploadId != null && parts == null) {
            respond(exchange, 404, NOT_FOUND);
        } else if (uploadId != null && method.equals("PUT")) {
            synchronized (parts) {
                parts.put(Integer.parseInt(query.get("partNumber")), body);
            }
            respond(exchange, 200, new byte[0]);
        } else if (uploadId != null && method.equals("GET")) {
            synchronized (parts) {
                respond(exchange, 200, String.valueOf(parts.size()).getBytes());
            }
        } else if (uploadId != null && method.equals("POST")) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            synchronized (parts) {
                for (byte[] part : parts.values()) {
                    joined.write(part);
                }
            }
            objects.put(name, new StoredObject(joined.toByteArray(), exchange.getRequestHeaders().getFirst("Content-Type")));
            uploads.remove(uploadId);
            respond(exchange, 200, new byte[0]);
        } else if (method.equals("DELETE")) {
            if (objects.remove(name) == null) {
                respond(exchange, 404, NOT_FOUND);
            } else {
                respond(exchange, 200, new byte[0]);
            }
        } else if (!objects.containsKey(name)) {
            respond(exchange, 404, NOT_FOUND);
        } else {
            StoredObject object = objects.get(name);
            String etag = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(object.data)));
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            if (object.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", object.contentType);
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Math.min(Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1")), object.data.length);
            respond(exchange, range == null ? 200 : 206, Arrays.copyOfRange(object.data, from, object.data.length));
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            // HEAD gets the headers that GET would, Content-Length included, and no body.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
