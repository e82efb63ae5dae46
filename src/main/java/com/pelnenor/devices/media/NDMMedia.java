/*
 * Adapts the platform's microphone and cameras, plus user-connected file or URL media sources, to
 * the device-module interface. Every handle-based entry point resolves the native pointer to an
 * NDMMediaDevice through NDMDevice.fromHandle and delegates to that device. Most capture calls act
 * only when the device is capturing and the caller's capture pointer matches the one stored at
 * start. plugInternal must run first: it checks the context, API level and permissions, picks the
 * camera API from a shared preference and creates the device list that connectToDevice,
 * updateDeviceListInternal and unplugInternal share.
 */
package com.pelnenor.devices.media;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NDMMedia extends NDMModuleV1Impl {

    private static final int COMPONENT_VERSION_MAJOR = 10;
    private static final int COMPONENT_VERSION_MINOR = 0;
    private static final int MODULE_VERSION_REVISION = 0;
    private static final int MODULE_VERSION_BUILD = 0;

    private static final String MODULE_COPYRIGHT_YEARS = "2014-2018";

    private static final String MODULE_NAME = "NdmMedia";
    private static final String PLUGIN_NAME = "Media";
    private static final String PLUGIN_COMPONENT_CATEGORY = "Media";
    private static final boolean DEBUG = false;

    private static final String TAG = "NDMMedia";
    private static List<NParameterDescriptor> connectToDeviceParameters;

    /**
     * Flag names offered as standard values for the Flags connect parameter; each value is a
     * distinct power of two, so several can be combined into one set.
     */
    private static final Map<String, Integer> ndmMediaFlagsStdValues = new HashMap<String, Integer>();

    /**
     * Holds both the built-in devices and those added by connectToDevice; it is null until
     * plugInternal and again after unplugInternal.
     */
    private List<NDMDevice> ndmMediaUserDevices = null;

    private static NDMMedia instance;

    /**
     * True only when the preference asks for the newer camera API and the platform supports it; it
     * decides which camera classes are listed and whether the start and stop calls here fire the
     * capturing-changed callback themselves.
     */
    boolean mUseNewApi = false;

    private static final String NEW_CAMERA_API = "use-camera2-api";

    static {
        ndmMediaFlagsStdValues.put("DoNotUseDirectShow", 1);
        ndmMediaFlagsStdValues.put("DoNotUseWindowsMediaFoundation", 2);
        ndmMediaFlagsStdValues.put("PreferDirectShow", 4);
        ndmMediaFlagsStdValues.put("AllowDuplicateDevices", 8);
    }

    private NDMMedia() {
    }

    /**
     * Records t through NError.setLast and hands the resulting code to NResult.check, so Java
     * exceptions reach callers through the module's error channel.
     */
    private static void check(Throwable t) {
        NResult.check(NError.setLast(t));
    }

    /**
     * Builds one connect parameter descriptor by converting the class to a native type and
     * converting the default and each standard value to NValue. The temporary type and default
     * value are disposed in finally blocks whether or not construction succeeds, and a null
     * default is not disposed.
     */
    private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls,
            EnumSet<NAttribute> attributes, E defaultValue, Map<String, E> stdValues) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (cls == null) {
            throw new NullPointerException("cls");
        }

        NType type = NType.toNativeType(cls, attributes, false);
        try {
            NValue value = NValue.fromClass(cls, defaultValue, attributes);
            try {
                Map.Entry<String, Object>[] stdValuesNPValue = null;
                if (stdValues != null) {
                    Map<String, NValue> map = new HashMap<String, NValue>();
                    for (Map.Entry<String, E> entry : stdValues.entrySet()) {
                        map.put(entry.getKey(), NValue.fromClass(cls, entry.getValue(), attributes));
                    }
                    // Raw array because Java cannot create a generic Map.Entry<String, Object>[].
                    stdValuesNPValue = new Map.Entry[map.entrySet().size()];
                    stdValuesNPValue = map.entrySet().toArray(stdValuesNPValue);
                }
                return new NCustomParameterDescriptor(name, type, attributes, null, value,
                        null, null, stdValuesNPValue, null);
            } finally {
                if (value != null) {
                    value.dispose();
                }
            }
        } finally {
            type.dispose();
        }
    }

    /**
     * Builds the six connect descriptors once and caches them in a static field, so later calls
     * return the same list. MediaType defaults to VIDEO, Flags defaults to 0 with the flag map as
     * standard values, and the string parameters are optional with no default.
     */
    private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
        NMediaType mediaType = NMediaType.VIDEO;
        if (connectToDeviceParameters == null) {
            connectToDeviceParameters = new ArrayList<com.pelnenor.beans.NParameterDescriptor>();
            connectToDeviceParameters.add(createDeviceCreateParameter("MediaType", NMediaType.class,
                    EnumSet.of(NAttribute.SINGLE_VALUE, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES_EXCLUSIVE), mediaType, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("FileName", String.class,
                    EnumSet.of(NAttribute.OPTIONAL), null, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("Flags", Integer.class,
                    EnumSet.of(NAttribute.SET, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES, NAttribute.STD_VALUES_EXCLUSIVE, NAttribute.OPTIONAL), 0, ndmMediaFlagsStdValues));
            connectToDeviceParameters.add(createDeviceCreateParameter("URL", String.class,
                    EnumSet.of(NAttribute.OPTIONAL), null, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class,
                    EnumSet.of(NAttribute.OPTIONAL), null, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class,
                    EnumSet.of(NAttribute.OPTIONAL), null, null));
        }
        return connectToDeviceParameters;
    }

    /**
     * Creates the singleton lazily under the class lock, so concurrent callers share one instance
     * and one module.
     */
    public synchronized static NModule moduleOf() {
        if (instance == null) {
            instance = new NDMMedia();
        }
        return instance.getModule();
    }

    @Override
    public void cancelBiometricDevice(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            device.stopCapturing();
        }
    }

    @Override
    public NCameraStatus captureCameraStill(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            return device.captureCameraStill();
        }
        return NCameraStatus.NONE;
    }

    @Override
    public NDMDevice connectToDevice(NPropertyBag obj, Pointer pConnectParam) throws IOException {
        // Validates the caller's property bag against the connect descriptors, so defaults such as
        // VIDEO and flags 0 apply when keys are absent.
        NParameterBag pb = new NParameterBag(getConnectToDeviceParameters());
        // Stays true until the device is stored in the list; if anything throws before then, the
        // finally block frees the half-built device.
        boolean isOwned = true;
        pb.apply(obj, true);
        NDMMediaUserDevice device = null;

        try {
            NMediaType mediaType = (NMediaType) pb.get("MediaType");
            device = new NDMMediaUserDevice(mediaType);
            String fileName = (String) pb.get("FileName");
            String url = (String) pb.get("URL");
            int flags = (Integer) pb.get("Flags");
            device.id = (String) pb.get("Id");
            device.displayName = (String) pb.get("DisplayName");

            // Only AUDIO and VIDEO are accepted, because getDeviceType maps every device to either
            // a microphone or a camera.
            if (device.getMediaType() != NMediaType.AUDIO && device.getMediaType() != NMediaType.VIDEO) {
                throw new IllegalArgumentException("Invalid MediaType specified in the parameters");
            }

            // A non-empty URL takes precedence over FileName. For example, with both set, only the
            // URL source is opened, and with neither set, the connection fails.
            if (url != null && !url.isEmpty()) {
                device.source = NMediaSource.fromUrl(url, flags);
            } else {
                if (fileName != null && !fileName.isEmpty()) {
                    device.source = NMediaSource.fromFile(fileName, flags);
                } else {
                    throw new IllegalArgumentException("Neither FileName nor Url specified in the parameters");
                }
            }

            device.isDisconnectable = true;
            device.pConnectParam = pConnectParam;

            // The reader is opened on the chosen source for just the requested media type.
            device.reader = new NMediaReader(device.source, EnumSet.of(device.getMediaType()), true);
            ndmMediaUserDevices.add(device);
            // From here the list owns the device, so a later failure does not free it in the
            // finally block.
            isOwned = false;
            addDevice(device);

            return device;
        } finally {
            if (isOwned && device != null) {
                free(device);
            }
        }
    }

    @Override
    public void disconnectFromDevice(Pointer pDevice, Pointer pConnectParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device != null) {
            // Only devices made by connectToDevice are disconnectable, and the caller must pass
            // the same connect pointer it used to connect.
            if (!device.isDisconnectable || !device.pConnectParam.equals(pConnectParam)) {
                throw new IllegalArgumentException("Can not disconnect from the specified device");
            }
            // The device is reported lost and unregistered before it is freed, so nothing still
            // holds a registered device that has been disposed.
            loseDevice(device);
            removeDevice(device);
            ndmMediaUserDevices.remove(device);
            free(device);
        }
    }

    @Override
    public NCameraStatus focusCamera(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            return device.focusCamera();
        }
        return NCameraStatus.AUTO_FOCUS_FAILURE;
    }

    @Override
    protected void free(NDMDevice ptr) {
        if (ptr == null) {
            throw new NullPointerException("value");
        }

        NDMMediaDevice value = (NDMMediaDevice) ptr;
        // Capture is stopped before disposal so no capture work runs against a disposed device.
        value.stopCapturing();

        value.dispose();
    }

    @Override
    public NVideoFormat getCameraCurrentStillFormat(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getCameraCurrentStillFormat();
    }

    @Override
    public RectF getCameraFocusRegion(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getFocusRegion();
    }

    @Override
    public NImage getCameraFrame(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getCameraFrame();
    }

    @Override
    public NVideoFormat[] getCameraStillFormats(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getCameraStillFormats();
    }

    @Override
    public NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getCurrentFormat();
    }

    @Override
    public NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getFormats();
    }

    @Override
    public NMediaType getCaptureDeviceMediaType(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getMediaType();
    }

    @Override
    protected int getComponentVersionMajor() {
        return COMPONENT_VERSION_MAJOR;
    }

    @Override
    protected int getComponentVersionMinor() {
        return COMPONENT_VERSION_MINOR;
    }

    @Override
    public NParameterDescriptor[] getConnectToDeviceParameters() {
        // Returns a new array on each call, while the descriptors themselves are the shared cached
        // instances.
        List<NParameterDescriptor> params = getConnectToDeviceParametersInternal();
        return params.toArray(new NParameterDescriptor[params.size()]);
    }

    @Override
    public String getDeviceDisplayName(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getDisplayName();
    }

    @Override
    public String getDeviceId(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getId();
    }

    @Override
    public String getDeviceMake(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.getMake();
    }

    @Override
    public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Any non-audio device is reported as a camera, which matches the two media types
        // connectToDevice accepts.
        return EnumSet.of(value.getMediaType() == NMediaType.AUDIO ? NDeviceType.MICROPHONE : NDeviceType.CAMERA);
    }

    @Override
    public NSoundBuffer getMicrophoneSoundSample(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            return device.getMicrophoneSoundSample();
        }
        return null;
    }

    @Override
    protected String getModuleCopyrightYears() {
        return MODULE_COPYRIGHT_YEARS;
    }

    @Override
    protected String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    protected int getModuleVersionBuild() {
        return MODULE_VERSION_BUILD;
    }

    @Override
    protected int getModuleVersionRevision() {
        return MODULE_VERSION_REVISION;
    }

    @Override
    protected String getPluginComponentCategory() {
        return PLUGIN_COMPONENT_CATEGORY;
    }

    @Override
    protected String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public EnumSet<NDeviceType> getSupportedDeviceTypes() {
        return EnumSet.of(NDeviceType.CAMERA, NDeviceType.MICROPHONE);
    }

    @Override
    public boolean isCameraFocusRegionSupported(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.isFocusRegionSupported();
    }

    @Override
    public boolean isCameraFocusSupported(Pointer pDevice) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return value.isFocusSupported();
    }

    @Override
    public boolean isCameraStillCaptureSupported(Pointer pDevice) {
        // Reported as supported for every device without looking up the handle.
        return true;
    }

    @Override
    public boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice value = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // A null check is done first because the capture pointer stays null until capturing has
        // been started at least once; a mismatched pointer reads as not capturing.
        if (value.pCaptureParam != null && value.pCaptureParam.equals(pCaptureParam)) {
            return value.isCapturing();
        }
        return false;
    }

    @Override
    public boolean isConnectToDeviceSupported() {
        return true;
    }

    @Override
    protected void plugInternal(String parameter) {

        // Preferences and permission checks below need the context, so plugging fails early
        // without it.
        if (NCore.getContext() == null) {
            throw new NullPointerException("Android context is not set. Use NCore.setContext()");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
        }

        NCore.checkPermission("android.permission.CAMERA");
        NCore.checkPermission("android.permission.RECORD_AUDIO");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
        // Example: with the preference true on API 19 the older API is still used, because both
        // conditions must hold.
        mUseNewApi = preferences.getBoolean(NEW_CAMERA_API, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // The list must exist before updateDeviceList, which fills it through
        // updateDeviceListInternal.
        ndmMediaUserDevices = new ArrayList<NDMDevice>();
        updateDeviceList();
    }

    @Override
    public void resetCameraFocus(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            device.resetFocus();
        }
    }

    @Override
    public void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat format, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            device.setCameraCurrentStillFormat(format);
        }
    }

    @Override
    public void setCameraFocusRegion(Pointer pDevice, RectF focusRegion, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Focus-region support is also required, so the call is silently ignored on devices that
        // do not support it.
        if (device.isCapturing() && device.isFocusRegionSupported() && device.pCaptureParam.equals(pCaptureParam)) {
            device.seFocusRegion(focusRegion);
        }
    }

    @Override
    public void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat value, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Unlike most calls, this does not require active capture, only a capture pointer matching
        // the one stored at the last start.
        if (device.pCaptureParam != null && device.pCaptureParam.equals(pCaptureParam)) {
            device.setFormat(value);
        }
    }

    @Override
    public void startCameraCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged isCaptureDeviceCapturingChanged, NDMInterfaceV1.CameraStillCaptured cameraStillCaptured, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);

        // check reports the error through the module's error channel; the code below still runs if
        // that call returns.
        if (device.isCapturing()) {
            check(new IllegalStateException("Device is already capturing"));
        }
        // The capture pointer and callbacks are stored before startCapturing so the device can use
        // them as soon as capture begins.
        device.pCaptureParam = pCaptureParam;
        device.isCaptureDeviceCapturingChanged = isCaptureDeviceCapturingChanged;
        device.stillCapturedCallback = cameraStillCaptured;
        device.startCapturing();
        // With the older API this method fires the capturing-changed callback itself; with the
        // newer API it does not.
        if (!mUseNewApi) {
            device.capturingChanged();
        }
    }

    @Override
    public void startCaptureDeviceCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged isCaptureDeviceCapturingChanged, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing()) {
            check(new IllegalStateException("Device is already capturing"));
        }
        device.pCaptureParam = pCaptureParam;
        device.isCaptureDeviceCapturingChanged = isCaptureDeviceCapturingChanged;
        device.startCapturing();
        if (!mUseNewApi) {
            device.capturingChanged();
        }
    }

    @Override
    public void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pCaptureParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // A stop with a different capture pointer, or on an idle device, does nothing.
        if (device.isCapturing() && device.pCaptureParam.equals(pCaptureParam)) {
            device.stopCapturing();
            if (!mUseNewApi) {
                device.capturingChanged();
            }
        }
    }

    @Override
    protected void unplugInternal() {

        // Disposes every listed device, including user-connected ones, then drops the list, so
        // plugging again rebuilds it from scratch.
        for (NDMDevice device : ndmMediaUserDevices) {
            device.dispose();
        }
        ndmMediaUserDevices = null;

    }

    @Override
    public List<NDMDevice> updateDeviceListInternal() {
        // The list is filled only when it is empty, so repeated updates return the same list,
        // together with any devices added by connectToDevice. Example: with two cameras on the
        // older API, the list becomes the microphone, camera 0 and camera 1.
        if (ndmMediaUserDevices.isEmpty()) {
            ndmMediaUserDevices.add(new NDMAndroidMicrophoneDevice());

            if (!mUseNewApi) {
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    NDMAndroidCameraDevice camera = new NDMAndroidCameraDevice(i);
                    // Only older-API cameras get an explicit initialize call here; newer-API
                    // cameras are listed by identifier as soon as they are constructed.
                    camera.initialize();
                    ndmMediaUserDevices.add(camera);
                }
            } else {
                String[] ids = NDMAndroid21ApiCameraManager.getCameraIdList();
                for (String id : ids) {
                    NDMAndroid21ApiCameraDevice camera = new NDMAndroid21ApiCameraDevice(id);
                    ndmMediaUserDevices.add(camera);
                }
            }
        }
        return ndmMediaUserDevices;
    }
}
