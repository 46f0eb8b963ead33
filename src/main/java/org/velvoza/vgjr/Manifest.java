/*
 * Constant names of the app's custom settings read and write permissions.
 */
package org.velvoza.vgjr;

public final class Manifest {
    public static final class permission {
        public static final String SETTINGS_READ="org.velvoza.vgjr.SETTINGS_READ";
        public static final String SETTINGS_WRITE="org.velvoza.vgjr.SETTINGS_WRITE";
    }
}
