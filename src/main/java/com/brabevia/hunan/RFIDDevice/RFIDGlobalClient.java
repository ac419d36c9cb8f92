/*
 * Gives the package one shared GClient, created on the first getClient call through a holder class
 * the JVM initializes once.
 */
package com.brabevia.hunan.RFIDDevice;

import com.gg.reader.api.dal.GClient;

class RFIDGlobalClient {

    private static class Singleton {
        private static final GClient client = new GClient();
    }


    private RFIDGlobalClient (){}


    public static GClient getClient() {
        return Singleton.client;
    }

}
