package com.brabevia.kmeditor.rfid.uhf;

import app.ble.BleService;

class ReaderProvider {

    public static BleService getReader() {
        return ReaderHolder.INSTANCE.getReader();
    }

    private enum ReaderHolder {
        INSTANCE;

        private final BleService reader;

        ReaderHolder() {
            reader = new BleService();
        }

        private BleService getReader() {
            return reader;
        }

    }

}
