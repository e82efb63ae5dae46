package com.alcorlink.alcorlinkfingerprint;

/**
 * Stand-in for the Alcorlink camera SDK class CameraFinder (not available); the drivers only declare fields of it.
 */
public class CameraFinder {
}
