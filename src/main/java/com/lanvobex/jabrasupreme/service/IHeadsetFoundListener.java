package com.lanvobex.jabrasupreme.service;

/**
 * Notified when a headset is found
 */
public interface IHeadsetFoundListener {
    /**
     * Called with the address of a found headset; the implementer decides
     * what to do with it.
     *
     * @param headset device address
     */
    public void onHeadsetFound(String headset);
}
