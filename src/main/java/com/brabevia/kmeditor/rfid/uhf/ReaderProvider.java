package com.brabevia.kmeditor.rfid.uhf;

import lib.rfid.uhf.api.reader.UhfReader;

class ReaderProvider {

    public static UhfReader getReader() {
        return ReaderHolder.INSTANCE.getReader();
    }

    private enum ReaderHolder {
        INSTANCE;

        private final UhfReader reader;

        ReaderHolder() {
            reader = new UhfReader();
        }

        private UhfReader getReader() {
            return reader;
        }

    }

}
