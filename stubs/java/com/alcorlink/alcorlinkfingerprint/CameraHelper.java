package com.alcorlink.alcorlinkfingerprint;

/**
 * Stand-in for the Alcorlink camera SDK class CameraHelper (not available); the drivers only declare fields of it.
 */
public class CameraHelper {
}
