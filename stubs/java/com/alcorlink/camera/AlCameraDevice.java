package com.alcorlink.camera;

/**
 * Stand-in for the Alcorlink camera SDK class AlCameraDevice (not available); the drivers only declare fields of it.
 */
public class AlCameraDevice {
}
