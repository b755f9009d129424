/*
 * Event types and id constants, plus the callback LscmsController uses to report category
 * refreshes and single-row inserts and deletes.
 */
package com.lanvobex.lib.lscms;

/**
 * Interface for listening about lscms events.
 */
public interface ILscmsEventListener {
    public static final int ID_NOT_SET = -1;
    public static final int TYPE_BEGIN_CATEGORY_UPDATE = 2;
    public static final int TYPE_END_CATEGORY_UPDATE = 3;
    public static final int TYPE_ELEMENT_INSERT = 10;
    public static final int TYPE_ELEMENT_DELETE = 11;

    public void onLscmsEvent(String iCategory, int iId, int iType);
}
