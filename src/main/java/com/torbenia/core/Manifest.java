/*
 * Holds the custom permission string for writing the app's data.
 */
package com.torbenia.core;

public final class Manifest {
    public static final class permission {
        public static final String WRITE_DATA ="com.raltefen.permission.WRITE_DATA";
    }
}
