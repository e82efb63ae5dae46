/*
 * Names which camera to use, the front one or the back one.
 */
package com.pelnenor.ncheck.logging;

public enum CameraFacing {
    FrontCamera,
    BackCamera
}
