package com.PrilaTo.davidguettamp3popularsong;

/**
 * Request codes for PendingIntents, a new one each call, so that intents that differ only in their
 * extras do not replace each other.
 */
public class RequestCodes {
    private static int lastCode = 0;

    public static synchronized int next() {
        return ++lastCode;
    }
}
