// Stand-in for the camera library's CameraFinder, of which Fdu07aISensor only declares an unused field.
package com.alcorlink.alcorlinkfingerprint;

public class CameraFinder {
}
