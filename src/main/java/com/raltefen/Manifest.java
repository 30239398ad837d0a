/*
 * Declares the app's custom write-data permission string, built on the package name.
 */
package com.raltefen;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String WRITE_DATA="com.raltefen.permission.WRITE_DATA";
    }
}
