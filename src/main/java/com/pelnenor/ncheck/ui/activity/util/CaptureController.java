/*
 * Streams fingerprint or iris captures from one biometric device to a CaptureCallback listener.
 * The constructor fixes the capture type from the device type. bind moves to READY, startCapture
 * moves to CAPTURING and launches a CaptureThread, stopCapture returns to READY and cancels the
 * device, and unbind ends in DISCONECTED. The worker loops while the state is CAPTURING and the
 * device is available, building a template each round and passing the JPEG-decoded image and
 * template bytes to deliverImage. State changes go through synchronized methods shared by the
 * caller's thread and the worker.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.pelnenor.biometrics.NBiometricCaptureOption;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.devices.NBiometricDevice;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NFScanner;
import com.pelnenor.devices.NIrisScanner;
import com.pelnenor.images.NImageFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.ncheck.capture.CaptureCallback;
import com.pelnenor.ncheck.capture.CaptureType;
import com.pelnenor.ncheck.capture.DeviceStatus;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@SuppressWarnings("unused")
public class CaptureController implements com.pelnenor.ncheck.capture.CaptureController {

    private NBiometricClient client = null;
    private CaptureCallback listener = null;
    private NBiometricDevice device = null;
    private DeviceStatus state = DeviceStatus.DISCONECTED;
    /**
     * Stays null for a device that is neither a fingerprint nor an iris scanner.
     */
    private CaptureType type;

    public CaptureController(NBiometricClient client, NBiometricDevice device) {
        this.client = client;
        this.device = device;
        if (device.getDeviceType().contains(NDeviceType.FSCANNER)) {
            type = CaptureType.FINGERPRINT;
        } else if (device.getDeviceType().contains(NDeviceType.IRIS_SCANNER)) {
            type = CaptureType.IRIS;
        }
    }

    @Override
    public void bind() {
        setState(DeviceStatus.READY);
    }

    /**
     * Checked under the lock, so a result that finishes after stopCapture or unbind is dropped
     * rather than reported.
     */
    private synchronized void deliverImage(Bitmap image, byte[] template) {
        if (state == DeviceStatus.CAPTURING && listener != null) {
            listener.onCaptured(type, image, null, template);
        }
    }

    private synchronized void setState(DeviceStatus state) {
        this.state = state;
    }

    /**
     * Starts only from READY, so a repeated start while capturing, or a start before bind or after
     * unbind, creates no second thread.
     */
    private synchronized void startCapture() {
        if (state == DeviceStatus.READY) {
            state = DeviceStatus.CAPTURING;
            new CaptureThread().start();
        }
    }

    /**
     * The device is cancelled only while capturing and only if it is available; from any other
     * state this does nothing.
     */
    private synchronized void stopCapture() {
        if (state == DeviceStatus.CAPTURING) {
            state = DeviceStatus.READY;
            if (device.isAvailable()) {
                device.cancel();
            }
        }
    }

    @Override
    public void stopCapture(CaptureType type) {
        stopCapture();
    }

    /**
     * The type and layoutParams are ignored; the type fixed in the constructor decides what is
     * captured.
     */
    @Override
    public void startCapture(CaptureType type, Point layoutParams) {
        startCapture();
    }

    public void setListener(CaptureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void unbind() {
        // Stopping first cancels an active capture; leaving CAPTURING also ends the worker loop.
        stopCapture();
        setState(DeviceStatus.DISCONECTED);
    }

    private class CaptureThread extends Thread {
        @Override
        public void run() {
            switch (type) {
                case FINGERPRINT:
                    client.setFingerScanner((NFScanner) device);
                    while (state == DeviceStatus.CAPTURING && device.isAvailable()) {
                        try {
                            // The subject and finger are rebuilt on each round, so every result
                            // comes from a fresh createTemplate call with the STREAM option.
                            NSubject subject = new NSubject();
                            NFinger finger = new NFinger();

                            finger.setCaptureOptions(EnumSet.of(NBiometricCaptureOption.STREAM));
                            subject.getFingers().add(finger);
                            NBiometricStatus capturingStatus = client.createTemplate(subject);
                            if (capturingStatus == NBiometricStatus.OK) {
                                // Only the first record and image are used; the image is saved as
                                // JPEG and decoded into a Bitmap for the listener.
                                NBuffer template = subject.getTemplate().getFingers().getRecords().get(0).save();
                                byte[] b = subject.getFingers().get(0).getImage().save(NImageFormat.getJPEG()).toByteArray();
                                deliverImage(BitmapFactory.decodeByteArray(b, 0, b.length), template.toByteArray());
                            }
                        } catch (Exception e) {
                            // A failed round waits two seconds before the loop re-checks state and
                            // device, so repeated errors do not spin the loop.
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    break;
                case IRIS:
                    client.setIrisScanner((NIrisScanner) device);
                    while (state == DeviceStatus.CAPTURING && device.isAvailable()) {
                        try {
                            NSubject subject = new NSubject();
                            NIris iris = new NIris();
                            iris.setCaptureOptions(EnumSet.of(NBiometricCaptureOption.STREAM));
                            // Prefers UNKNOWN, then BOTH; if the scanner lists neither or returns
                            // null, the iris keeps its default position.
                            NEPosition[] positions = ((NIrisScanner)device).getSupportedPositions();
                            if (positions != null) {
                                List<NEPosition> positionsList = Arrays.asList(positions);
                                if (positionsList.contains(NEPosition.UNKNOWN)) {
                                    iris.setPosition(NEPosition.UNKNOWN);
                                } else if (positionsList.contains(NEPosition.BOTH)) {
                                    iris.setPosition(NEPosition.BOTH);
                                }
                            }
                            subject.getIrises().add(iris);

                            NBiometricStatus capturingStatus = client.createTemplate(subject);
                            if (capturingStatus == NBiometricStatus.OK) {
                                NBuffer template = subject.getTemplate().getIrises().getRecords().get(0).save();
                                byte[] b = subject.getIrises().get(0).getImage().save(NImageFormat.getJPEG()).toByteArray();
                                deliverImage(BitmapFactory.decodeByteArray(b, 0, b.length), template.toByteArray());
                            }
                        } catch (Exception e) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
