/*
 * Holds the shared log tag and debug switch for the camera library.
 */
package com.eltenex.ECCameraLib;

public final class Constants {

    public static final String TAG = "ECCamera";
    public static final boolean DEBUG = false;

}
