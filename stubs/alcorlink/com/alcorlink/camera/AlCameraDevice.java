// Stand-in for the camera library's AlCameraDevice, of which Fdu07aISensor only declares an unused field.
package com.alcorlink.camera;

public class AlCameraDevice {
}
