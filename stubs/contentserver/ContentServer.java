// Stand-in for the content server that LscmsController and ImageCache talk to (not to be had):
// an HTTP server on 127.0.0.1, on a port the system picks, serving categories of items and plain
// files from the data its caller gives it.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ContentServer implements HttpHandler {
    /**
     * Category -> item id -> the item's fields, "revision" and "status" among them.
     */
    private final Map<String, Map<Integer, JSONObject>> mCategories = new HashMap<String, Map<Integer, JSONObject>>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final HttpServer mServer;

    public ContentServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void putItem(String cat, int id, int revision, int status, Map<String, String> fields) {
        JSONObject item = new JSONObject(fields);
        try {
            item.put("revision", revision);
            item.put("status", status);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (!mCategories.containsKey(cat)) mCategories.put(cat, new HashMap<Integer, JSONObject>());
        mCategories.get(cat).put(id, item);
    }

    public synchronized void removeItem(String cat, int id) {
        mCategories.get(cat).remove(id);
    }

    public synchronized void putFile(String path, byte[] data) {
        mFiles.put(path, data);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private byte[] answer(String path, String query) throws IOException {
        if (query == null) return mFiles.get(path);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<Integer, JSONObject> items = mCategories.get(params.get("cat"));
        if (!"content".equals(params.get("get")) || items == null) return null;
        JSONObject result = new JSONObject();
        try {
            if ("all".equals(params.get("type")) && params.containsKey("id")) {
                int id = Integer.parseInt(params.get("id"));
                if (!items.containsKey(id)) return null;
                result.put("" + id, items.get(id));
            } else if ("revision,status".equals(params.get("type"))) {
                for (Map.Entry<Integer, JSONObject> e : items.entrySet()) {
                    result.put("" + e.getKey(), new JSONObject()
                            .put("revision", e.getValue().getInt("revision"))
                            .put("status", e.getValue().getInt("status")));
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        return result.toString().getBytes("UTF-8");
    }
}
