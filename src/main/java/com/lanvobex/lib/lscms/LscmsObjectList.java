package com.lanvobex.lib.lscms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LscmsObjectList {
    ArrayList<LscmsObject> mObjects = new ArrayList<LscmsObject>();

    public LscmsObjectList() {}

    /**
     * Adds object to list
     * @param iObject
     */
    public synchronized void addObject(LscmsObject iObject) {
        mObjects.add(iObject);
    }

    /**
     * Returns amount of objects in the list
     * @return Integer value of list size
     */
    public synchronized int getObjectCount() {
        return mObjects.size();
    }

    /**
     * Returns object from list
     * @param i integer value in range of 0..getObjectCount()-1;
     * @return
     */
    public synchronized LscmsObject getObject(int i) {
        return mObjects.get(i);
    }

    /**
     * Generates revision/id map of active objects - used for revision checks
     * @return Not-null hashmap of <id>, <revision>
     */
    public synchronized HashMap<Integer, Integer> getIdRevisionMap() {
        // Objects whose status is not 1 are left out; if one id repeats, the last one wins.
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (LscmsObject o:mObjects) {
            if (o.getStatus() == 1) {
                map.put(o.getId(), o.getRevision());
            }
        }
        return map;
    }

    /**
     * Sorts list of objects with given comparator
     * @param iComparator
     */
    @SuppressWarnings({"unchecked"})
    public synchronized void sort(Comparator<? extends LscmsObject> iComparator) {
        // The caller must supply a comparator that accepts any LscmsObject; the unchecked cast
        // fails only when compare is called.
        Collections.sort(mObjects, (Comparator<? super LscmsObject>) iComparator);
    }

    @Override
    public synchronized String toString() {
        return "LscmsObjectList{" +
                "mObjects=" + mObjects +
                '}';
    }

    public synchronized ArrayList<LscmsObject> toArrayList() {
        // Shallow copy: callers may change the returned list, but the objects in it are shared.
        return (ArrayList<LscmsObject>)mObjects.clone();
    }
}
