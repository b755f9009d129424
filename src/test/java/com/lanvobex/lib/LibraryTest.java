/*
 * Checks four parts of the library under Robolectric against local servers. The LscmsController
 * content cache follows a ContentServer across updates, and ImageCache downloads a PNG once and
 * serves it later without the server. ExceptionHandler logs a crash and kills the process, and the
 * NetCommManager queue reports results in the order requests were added, reports failures and
 * honors cancels. The singletons reached through getInstance keep their state between calls within
 * a test. The waits rely on addSentinel, a Runnable queued behind earlier requests that counts
 * down a latch when the queue reaches it.
 */
package com.lanvobex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Process;

import com.lanvobex.jabrasupreme.Host;
import com.lanvobex.lib.caches.images.ImageCache;
import com.lanvobex.lib.caches.images.ImageCacheNetParser;
import com.lanvobex.lib.caches.images.ImageCacheNetRequest;
import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.log.ExceptionHandler;
import com.lanvobex.lib.lscms.ILscmsEventListener;
import com.lanvobex.lib.lscms.LscmsController;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommFailure;
import com.lanvobex.lib.net.NetCommManager;
import com.lanvobex.lib.net.NetCommRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Collects the current update's events as short strings; the list is synchronized because the
     * listener adds to it while the test thread polls and copies it.
     */
    final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    final ILscmsEventListener mListener = new ILscmsEventListener() {
        @Override
        public void onLscmsEvent(String category, int id, int type) {
            // BEGIN and END bracket a category update. Any other type prints as INSERT or DELETE
            // with the element id, so an insert of id 5 gives "INSERT 5" and an unknown type
            // counts as DELETE.
            mEvents.add(type == TYPE_BEGIN_CATEGORY_UPDATE ? "BEGIN" : type == TYPE_END_CATEGORY_UPDATE ? "END"
                    : (type == TYPE_ELEMENT_INSERT ? "INSERT " : "DELETE ") + id);
        }
    };

    static java.util.Map<String, String> fields(String title) {
        return Collections.singletonMap("title", title);
    }

    /**
     * Updates the category and waits until the queue, END among it, has run.
     */
    List<String> update(String category) throws InterruptedException {
        mEvents.clear();
        LscmsController.getInstance().updateCategory(category);
        final CountDownLatch done = new CountDownLatch(1);
        // The sentinel is queued after the category request, so the latch opens only once that
        // request has been handled.
        NetCommManager.getInstance().addSentinel(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The END sentinel is queued by the first answer, after this one: wait for it too.
        for (int i = 0; i < 200 && !mEvents.isEmpty() && !mEvents.contains("END"); i++) Thread.sleep(20);
        // Returns a copy, so the next update's clear() leaves it intact.
        return new ArrayList<String>(mEvents);
    }

    static String title(int id) {
        return LscmsController.getInstance().getItem("news", id) == null ? null
                : LscmsController.getInstance().getItem("news", id).getAttribute("title");
    }

    @Test
    public void contentCacheFollowsTheServer() throws Exception {
        ContentServer server = new ContentServer();
        // The third and fourth putItem numbers decide what the cache keeps. Item 3, with 0 as the
        // fourth, is never inserted, which title(3) checks.
        server.putItem("news", 1, 1, 1, fields("One"));
        server.putItem("news", 2, 1, 1, fields("Two"));
        server.putItem("news", 3, 1, 0, fields("Hidden"));
        server.putItem("news", 5, 1, 1, fields("Five"));
        LscmsController.init(Host.app(), server.getUrl());
        LscmsController.getInstance().addLscmsEventListener(mListener);

        List<String> events = update("news");
        assertEquals("BEGIN", events.get(0));
        assertEquals("END", events.get(events.size() - 1));
        // Inserts within one update come in no fixed order, so the events between the first BEGIN
        // and the last END are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("INSERT 1", "INSERT 2", "INSERT 5")),
                new HashSet<String>(events.subList(1, events.size() - 1)));
        assertEquals(3, LscmsController.getInstance().getCategory("news").getObjectCount());
        assertEquals("One", title(1));
        assertNull(title(3));

        // Raising item 1's third number from 1 to 2 gives both DELETE 1 and INSERT 1. Item 2 set
        // to 0, item 5 removed and item 4 added give the rest. The size check of 7 rules out
        // duplicates that the set would hide.
        server.putItem("news", 1, 2, 1, fields("One again"));
        server.putItem("news", 2, 1, 0, fields("Two"));
        server.removeItem("news", 5);
        server.putItem("news", 4, 1, 1, fields("Four"));
        events = update("news");
        assertEquals(new HashSet<String>(Arrays.asList("BEGIN", "DELETE 2", "DELETE 5", "DELETE 1", "INSERT 1", "INSERT 4", "END")),
                new HashSet<String>(events));
        assertEquals(7, events.size());
        assertEquals("One again", title(1));
        assertNull(title(2));
        assertEquals("Four", title(4));

        // Unchanged, unknown to the server, or the server down: nothing happens.
        assertEquals(Collections.emptyList(), update("news"));
        assertEquals(Collections.emptyList(), update("sports"));
        server.stop();
        assertEquals(Collections.emptyList(), update("news"));
        // Items 1 and 4 remain from the second update, so none of the three empty updates removed
        // anything.
        assertEquals(2, LscmsController.getInstance().getCategory("news").getObjectCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageCacheDownloadsOnceAndKeepsTheImage() throws Exception {
        // The native graphics mode makes compress write a real PNG and decoding return real
        // pixels, so the 7 by 5 size survives the round trip.
        Bitmap picture = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentServer server = new ContentServer();
        server.putFile("/logo.png", png.toByteArray());
        String url = server.getUrl() + "logo.png";

        ImageCache.init(Host.app());
        assertFalse(ImageCache.getInstance().hasLocalImage(url));
        final CountDownLatch ready = new CountDownLatch(1);
        ImageCache.getInstance().requestImage(url, new Runnable() {
            public void run() {
                ready.countDown();
            }
        });
        assertTrue(ready.await(20, TimeUnit.SECONDS));
        assertTrue(ImageCache.getInstance().hasLocalImage(url));
        Bitmap image = ImageCache.getInstance().getLocalImage(url);
        assertEquals(7, image.getWidth());
        assertEquals(5, image.getHeight());

        // The second time needs no server.
        server.stop();
        final boolean[] ran = {false};
        ImageCache.getInstance().requestImage(url, new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        // ran[0] is checked right after the call with no wait, so for a cached image requestImage
        // must run the callback before it returns.
        assertTrue(ran[0]);
    }

    @Test
    public void crashHandlerLogsAndEndsTheProcess() {
        // The process-wide default handler is saved here and restored in finally, so later tests
        // get it back.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            final List<Throwable> passedOn = new ArrayList<Throwable>();
            // A recording handler is installed first. registerThis replaces the default, and the
            // empty passedOn list shows the crash is not handed on to this earlier handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            AppLog.init("LibraryTest", true, false);
            ExceptionHandler.registerThis(Host.app(), "Crashed");
            RuntimeException boom = new RuntimeException("boom");
            // The crash is raised by calling the installed default handler directly, since a real
            // uncaught throw would end the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // ShadowProcess records the kill instead of ending the JVM, and the first log line
            // under the AppLog tag must carry the crash message.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(ShadowLog.getLogsForTag("LibraryTest").get(0).msg.contains("We are crashing now"));
            assertTrue(passedOn.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            AppLog.init("LibraryTest", false, false);
        }
    }

    /**
     * Requests to a server that answers each path with the status it names, /slow slowly.
     */
    @Test
    public void queueRunsInOrderReportsFailuresAndCancels() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) Host.sleep(300);
            // Path /N is answered with status N and no body, since -1 means no response length.
            // /slow waits 300 ms and then answers 404.
            exchange.sendResponseHeaders(path.equals("/slow") ? 404 : Integer.parseInt(path.substring(1)), -1);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        INetCommManagerListener listener = new INetCommManagerListener() {
            public void onRequestStarted(NetCommRequest request) {
            }

            public void onRequestSuccess(NetCommRequest request, Object result) {
                log.add("success");
            }

            public void onRequestFailure(NetCommRequest request, Failure failure) {
                // Logs each failure as the path without the base, the HTTP status and the failure
                // code. Success is logged too, so its absence below shows /200 never ran.
                log.add(((ImageCacheNetRequest) request).getUriPath().replace(base, "") + " " + failure.getResponseStatusCode()
                        + " " + failure.getCode());
            }
        };
        NetCommManager manager = NetCommManager.getInstance();
        manager.addRequest(new ImageCacheNetRequest(base + "/slow"), new ImageCacheNetParser(), listener);
        NetCommRequest cancelled = new ImageCacheNetRequest(base + "/200");
        manager.addRequest(cancelled, new ImageCacheNetParser(), listener);
        // The same request object is added twice and cancelled once; neither copy runs.
        manager.addRequest(cancelled, new ImageCacheNetParser(), listener);
        manager.addRequest(new ImageCacheNetRequest(base + "/500"), new ImageCacheNetParser(), listener);
        manager.addRequest(new ImageCacheNetRequest(base + "/403"), new ImageCacheNetParser(), listener);
        // Nothing listens on port 1, so this request fails without an HTTP status. It is logged
        // with -1 and NETWORK_PROBLEM, and in full because its URL lacks the base.
        manager.addRequest(new ImageCacheNetRequest("http://127.0.0.1:1/down"), new ImageCacheNetParser(), listener);
        manager.cancelRequest(cancelled);
        final CountDownLatch done = new CountDownLatch(1);
        manager.addSentinel(new Runnable() {
            public void run() {
                log.add("sentinel");
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Results come in the order the requests were added, even though /slow takes 300 ms. 404
        // maps to NOT_FOUND and 500 to INTERNAL_SERVER_ERROR, but 403 maps to NETWORK_PROBLEM.
        assertEquals(Arrays.asList("/slow 404 " + NetCommFailure.NOT_FOUND, "/500 500 " + NetCommFailure.INTERNAL_SERVER_ERROR,
                "/403 403 " + NetCommFailure.NETWORK_PROBLEM, "http://127.0.0.1:1/down -1 " + NetCommFailure.NETWORK_PROBLEM,
                "sentinel"), log);

        // Requests added while a cancelled one still runs each run once.
        log.clear();
        manager.addRequest(new ImageCacheNetRequest(base + "/slow"), new ImageCacheNetParser(), listener);
        // The 100 ms wait is shorter than the 300 ms hold on /slow, so the cancel comes while that
        // request is in flight. It reports nothing, and only the second /slow shows in the log.
        Host.sleep(100);
        manager.cancelAllRequestsInQueue();
        manager.addRequest(new ImageCacheNetRequest(base + "/slow"), new ImageCacheNetParser(), listener);
        manager.addRequest(new ImageCacheNetRequest(base + "/500"), new ImageCacheNetParser(), listener);
        final CountDownLatch again = new CountDownLatch(1);
        manager.addSentinel(new Runnable() {
            public void run() {
                log.add("sentinel");
                again.countDown();
            }
        });
        assertTrue(again.await(20, TimeUnit.SECONDS));
        // The server stops with no delay, but only after the sentinel has run behind every request
        // above.
        server.stop(0);
        assertEquals(Arrays.asList("/slow 404 " + NetCommFailure.NOT_FOUND, "/500 500 " + NetCommFailure.INTERNAL_SERVER_ERROR,
                "sentinel"), log);
    }
}
