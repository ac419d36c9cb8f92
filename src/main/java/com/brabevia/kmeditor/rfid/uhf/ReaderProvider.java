/*
 * Holds one SingletonReader for this package. The enum constant is built when ReaderHolder is
 * first used, which the JVM does once, so every getReader() call returns the same cached instance.
 */
package com.brabevia.kmeditor.rfid.uhf;

import reader.SingletonReader;

class ReaderProvider {

    public static SingletonReader getReader() {
        return ReaderHolder.INSTANCE.getReader();
    }

    private enum ReaderHolder {
        INSTANCE;

        private final SingletonReader reader;

        ReaderHolder() {
            reader = SingletonReader.getInstance();
        }

        private SingletonReader getReader() {
            return reader;
        }

    }

}
