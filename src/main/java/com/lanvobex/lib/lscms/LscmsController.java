/*
 * Keeps a local SQLite cache of a remote content service in step with the server, category by
 * category, and tells registered listeners what changed. init binds the singleton to one service
 * URL and opens a database named after it, and getInstance refuses to work before that.
 * updateCategory fetches a light id/revision list, compares it with the local rows, deletes stale
 * rows and queues a full download for each new or newer item. getCategory and getItem read only
 * the local cache.
 */
package com.lanvobex.lib.lscms;

import android.app.Application;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.lscms.networking.LscommObjectInsertListener;
import com.lanvobex.lib.lscms.networking.LscommObjectParser;
import com.lanvobex.lib.lscms.networking.LscommQuickListParser;
import com.lanvobex.lib.lscms.networking.LscommRequest;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommManager;
import com.lanvobex.lib.net.NetCommParser;
import com.lanvobex.lib.net.NetCommRequest;
import com.lanvobex.lib.utils.Hashes;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Controller class for LSCMS purposes.
 * Use static INIT method with Application as context to initialize this singleton class.
 * Call method getInstance to get reference to this singleton class.
 */
public class LscmsController {
    public static final String CLASS_NAME = "LscmsController";

    private static final LscmsController sSelf = new LscmsController();
    private static String sUrl = null;

    /**
     * Listeners are held through SoftReference, so registering does not keep a listener alive;
     * cleared entries are pruned in sendEvent.
     */
    ArrayList<SoftReference<ILscmsEventListener>> mReceivers = new ArrayList<SoftReference<ILscmsEventListener>>();

    private LscmsController() {
    }

    /**
     * Initialises Lscms module (must be called statically before any use with GetInstance!)
     * @param iContext
     * @param iUrl
     */
    public static void init(Application iContext, String iUrl) {
        sUrl = iUrl;
        // The database name is derived from the URL, so each service gets its own cache file; if
        // the MD5 helper returns null, the decimal String.hashCode of the URL is used instead.
        String md5 = Hashes.MD5(iUrl);
        if (md5 != null) {
            LscmsDatabase.init(iContext, md5);
        } else {
            LscmsDatabase.init(iContext, ""+iUrl.hashCode());
        }
    }

    public static LscmsController getInstance() {
        if (sUrl == null) {
            // init hasn't been called yet
            throw new IllegalStateException("Init not called, URL not set");
        }
        return sSelf;
    }

    /**
     * Downloads quick-update for the category
     * @param iCategory
     */
    public void updateCategory(final String iCategory) {
        NetCommManager nc = NetCommManager.getInstance();
        // Quick-list request: only the revision and status fields of the category are asked for,
        // which is all the comparison below needs.
        NetCommRequest request = new LscommRequest(sUrl, "content", iCategory, "revision,status", ILscmsEventListener.ID_NOT_SET, 0);
        NetCommParser parser = new LscommQuickListParser(iCategory);
        INetCommManagerListener listener = new INetCommManagerListener() {
            @Override
            public void onRequestStarted(NetCommRequest request) {
            }

            @Override
            public void onRequestSuccess(NetCommRequest iRequest, Object iResult) {
                // Set at the first difference found in any of the three passes; the begin event is
                // sent only then, so a category with no changes produces no events.
                boolean changed = false;

                LscommRequest request = (LscommRequest)iRequest;
                LscmsObjectList result = ((LscmsObjectList)iResult);
                final String category = request.getCategory();

                AppLog.msg(LscmsController.CLASS_NAME, "Category update for category:" + category );

                HashMap<Integer, Integer> localData = LscmsDatabase.getInstance().getIdRevisionMap(category);
                // The remote map keeps only objects with status 1, so a row whose remote status is
                // anything else counts as absent and is deleted locally.
                HashMap<Integer, Integer> remoteData = result.getIdRevisionMap();
                AppLog.msg(LscmsController.CLASS_NAME, "Local data count: " + localData.size() );
                AppLog.msg(LscmsController.CLASS_NAME, "Remotedata count: " + remoteData.size() );

                ArrayList<Integer> deleted = new ArrayList<Integer>();
                ArrayList<Integer> created = new ArrayList<Integer>();
                ArrayList<Integer> updated = new ArrayList<Integer>();

                // Deleted entries (that exist locally but not remotely)
                Iterator<Integer> iter = localData.keySet().iterator();
                Integer iId;
                // Example: local {1:3, 2:5, 3:1} and remote {2:6, 3:1, 4:1} give deleted [1] here,
                // then created [4] and updated [2] below; id 3 matches and is left alone.
                while(iter.hasNext()) {
                    iId = iter.next();
                    if (!remoteData.containsKey(iId)) {
                        if (!changed) {
                            sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
                        }
                        changed = true;
                        deleted.add(iId);
                    }
                }

                // Created entries (that exist remotely but not locally)
                iter = remoteData.keySet().iterator();
                while(iter.hasNext()) {
                    iId = iter.next();
                    if (!localData.containsKey(iId)) {
                        if (!changed) {
                            sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
                        }

                        changed = true;
                        created.add(iId);
                    } else {
                        // Hm, we have this locally, is the revision better?
                        Integer r = remoteData.get(iId);
                        // Only a strictly higher remote revision counts; an equal or lower one
                        // keeps the local row.
                        if (localData.get(iId) < r) {
                            if (!changed) {
                                sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_BEGIN_CATEGORY_UPDATE);
                            }
                            changed = true;
                            updated.add(iId);
                        }
                    }
                }

                AppLog.msg(LscmsController.CLASS_NAME, "Created: " + created);
                AppLog.msg(LscmsController.CLASS_NAME, "Updated: " + updated);
                AppLog.msg(LscmsController.CLASS_NAME, "Deleted: " + deleted);

                // Delete records
                for (Integer i:deleted) {
                    LscmsDatabase.getInstance().delete(i, category);
                }
                // Now we delete updated ones too (because they will be reinserted down there)
                for (Integer i:updated) {
                    // Updated rows are removed first because insertObject adds a row without
                    // checking for an existing one; keeping the old row would leave two copies of
                    // the id.
                    LscmsDatabase.getInstance().delete(i, category);
                }

                // Now we load new and updated ones
                created.addAll(updated);

                // One full-object request per id; in the example this queues ids 4 and 2, each
                // with its own parser and insert listener.
                for (Integer cr:created) {
                    NetCommRequest nrequest = new LscommRequest(sUrl, "content", category, "all", cr, ILscmsEventListener.ID_NOT_SET);
                    NetCommParser nparser = new LscommObjectParser(category);
                    INetCommManagerListener nlistener = new LscommObjectInsertListener();
                    NetCommManager.getInstance().addRequest(nrequest, nparser, nlistener);
                }
                if (changed) {
                    // The end event is not sent here but from a Runnable given to addSentinel
                    // after every object request has been added, pairing with the begin event
                    // above.
                    NetCommManager.getInstance().addSentinel(new Runnable() {
                        public void run() {
                            sendEvent(category, ILscmsEventListener.ID_NOT_SET, ILscmsEventListener.TYPE_END_CATEGORY_UPDATE);
                        }
                    });
                }
            }

            @Override
            public void onRequestFailure(NetCommRequest request, Failure failure) {
            }
        };
        // Only the quick-list request is queued now; the comparison runs later in
        // onRequestSuccess, and a failure leaves the cache untouched and sends no event.
        nc.addRequest(request, parser, listener);
    }

    /**
     * Returns list of all Lscms objects for category from local cache
     * @param iCategory
     * @return List of objects
     */
    public LscmsObjectList getCategory(String iCategory) {
        LscmsDatabase db = LscmsDatabase.getInstance();
        return db.getCategory(iCategory);
    }

    /**
     * Gets lscms object of category by id
     * @param iCategory
     * @param iId
     * @return Lscms object or NULL
     */
    public LscmsObject getItem(String iCategory, int iId) {
        LscmsDatabase db = LscmsDatabase.getInstance();
        return db.getItem(iCategory, iId);
    }

    /**
     * Adds LSCMS event listener
     * @param iListener
     */
    public synchronized void addLscmsEventListener(ILscmsEventListener iListener) {
        // Duplicates are not filtered, so adding the same listener twice delivers each event
        // twice.
        mReceivers.add(new SoftReference<ILscmsEventListener>(iListener));
    }

    /**
     * Sends event to all listeners
     */
    protected synchronized void sendEvent(String iCategory, int iId, int iType) {
        AppLog.msg(CLASS_NAME, "Event! Cat:" + iCategory + ",id:" + iId + ",type:" + iType);
        // Cleared references are collected and removed after the loop, because removing from
        // mReceivers during the for-each would throw ConcurrentModificationException.
        ArrayList<SoftReference<ILscmsEventListener>> died = new ArrayList<SoftReference<ILscmsEventListener>>();
        for (SoftReference<ILscmsEventListener> ref:mReceivers) {
            ILscmsEventListener l = ref.get();
            if (l != null) {
                // Listeners run on the calling thread while this object's lock is held; when
                // called from LscmsDatabase, the database lock is held as well.
                l.onLscmsEvent(iCategory, iId, iType);
            } else {
                died.add(ref);
            }
        }
        AppLog.msg(CLASS_NAME, "Listeners died: " + died.size());
        mReceivers.removeAll(died);
    }
}
