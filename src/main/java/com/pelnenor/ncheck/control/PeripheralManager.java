/*
 * Holds one Peripheral for each identification device kind (camera, fingerprint, keyboard, iris,
 * barcode, RFID) and the master-to-slave pairings that combine them. The constructor builds local
 * defaults tied to this device. updatePeripherals replaces them with server copies by capability,
 * and attachEnabledPeripherals saves and attaches each kind enabled in settings. reloadPairs
 * rebuilds the pair list and the per-device linked flags from the server, which isPaired,
 * isMasterLinked and isSlaveLinked then read. Masters are keyboard, barcode and RFID; slaves are
 * camera, fingerprint and iris.
 */
package com.pelnenor.ncheck.control;

import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.PeripheralStatus;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PeripheralManager {
    private static final String logTag = "g";
    private static PeripheralManager instance;
    /**
     * Each reloadPairs call clears these flags and rebuilds them from the fetched pairs.
     */
    private boolean keyBoardLinked = false;
    private boolean barcodeLinked = false;
    private boolean rfidLinked = false;
    private boolean cameraLinked = false;
    private boolean fingerprintLinked = false;
    private boolean irisLinked = false;
    /**
     * Pairings from the last successful reloadPairs; empty after a failed fetch.
     */
    private List<PairKey> pairs = new ArrayList<>();
    /**
     * Public, and also readable through getLastUpdateTime. reloadPairs sets it to the caller's
     * timestamp even when the fetch fails.
     */
    public Date lastUpdateTime = DateUtils.EPOCH;
    private Peripheral cameraPeripheral;
    private Peripheral fingerprintPeripheral;
    private Peripheral keyBoardPeripheral;
    /**
     * Latest modifiedDate among the server peripherals seen by updatePeripherals.
     */
    private Date latestModifiedDate;
    private Peripheral irisPeripheral;
    private Peripheral barcodePeripheral;
    private Peripheral rfidPeripheral;

    /**
     * Identifies a pairing by the combined identification type that its two peripheral names map
     * to.
     */
    public class PairKey {

        private String fromName;
        private String toName;
        private IdentificationType pairType;


        /**
         * Names are matched ignoring case. A master other than keyboard, barcode or RFID, or a
         * slave other than camera, fingerprint or iris, leaves pairType null. For example,
         * ("barcode", "iris") gives BarcodeThenIris.
         */
        public PairKey(String fromName, String toName) {
            this.fromName = fromName;
            this.toName = toName;
            if (fromName.equalsIgnoreCase("Key board")) {
                if (toName.equalsIgnoreCase("Camera")) {
                    pairType = IdentificationType.LoginNameThenFace;
                } else if (toName.equalsIgnoreCase("Fingerprint")) {
                    pairType = IdentificationType.LoginNameThenFinger;
                } else if (toName.equalsIgnoreCase("Iris")) {
                    pairType = IdentificationType.LoginNameThenIris;
                } else {
                    return;
                }
            } else if (fromName.equalsIgnoreCase("Barcode")) {
                if (toName.equalsIgnoreCase("Camera")) {
                    pairType = IdentificationType.BarcodeThenFace;
                } else if (toName.equalsIgnoreCase("Fingerprint")) {
                    pairType = IdentificationType.BarcodeThenFinger;
                } else if (toName.equalsIgnoreCase("Iris")) {
                    pairType = IdentificationType.BarcodeThenIris;
                } else {
                    return;
                }
            } else if (fromName.equalsIgnoreCase("RFID")) {
                if (toName.equalsIgnoreCase("Camera")) {
                    pairType = IdentificationType.RfidThenFace;
                } else if (toName.equalsIgnoreCase("Fingerprint")) {
                    pairType = IdentificationType.RfidThenFinger;
                } else if (toName.equalsIgnoreCase("Iris")) {
                    pairType = IdentificationType.RfidThenIris;
                } else {
                    return;
                }
            }
        }

        // Two pairs are equal when they resolve to the same identification type
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PairKey)) {
                return false;
            }
            // Only pairType is compared, so spellings that differ only in case match. Any two
            // unrecognised pairs, both with a null type, also match.
            if (((PairKey) obj).pairType == this.pairType) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Shows the names as given, for example "RFID + Camera".
            return fromName + " + " + toName;
        }
    }

    /**
     * Builds six local defaults that share one creation time. Hardware ids join the Android id,
     * "1" and a suffix for the kind, and codes join the device name and the same suffix.
     * MainController.getInstance() is called here, so it must already be usable.
     */
    private PeripheralManager() {
        Date d = new Date(System.currentTimeMillis());
        cameraPeripheral = new Peripheral();
        cameraPeripheral.setCapability(IdentificationType.Face);
        cameraPeripheral.setName("Camera");
        cameraPeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_CAM");
        cameraPeripheral.setCode(MainController.getInstance().getDeviceName() + "_CAM");
        cameraPeripheral.setModifiedDate(d);
        cameraPeripheral.setDisabled(false);

        fingerprintPeripheral = new Peripheral();
        fingerprintPeripheral.setCapability(IdentificationType.Fp);
        fingerprintPeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_FP");
        fingerprintPeripheral.setName("Fingerprint");
        fingerprintPeripheral.setCode(MainController.getInstance().getDeviceName() + "_FP");
        fingerprintPeripheral.setModifiedDate(d);
        fingerprintPeripheral.setDisabled(false);

        keyBoardPeripheral = new Peripheral();
        keyBoardPeripheral.setCapability(IdentificationType.Password);
        keyBoardPeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_KB");
        keyBoardPeripheral.setName("Key board");
        keyBoardPeripheral.setCode(MainController.getInstance().getDeviceName() + "_KB");
        keyBoardPeripheral.setModifiedDate(d);
        keyBoardPeripheral.setDisabled(false);

        // latestModifiedDate starts at EPOCH rather than the creation time, so the first server
        // peripheral with a later modified date raises it.
        latestModifiedDate = DateUtils.EPOCH;

        irisPeripheral = new Peripheral();
        irisPeripheral.setCapability(IdentificationType.Iris);
        irisPeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_IR");
        irisPeripheral.setName("Iris");
        irisPeripheral.setCode(MainController.getInstance().getDeviceName() + "_IR");
        irisPeripheral.setModifiedDate(d);
        irisPeripheral.setDisabled(false);

        barcodePeripheral = new Peripheral();
        barcodePeripheral.setCapability(IdentificationType.Barcode);
        barcodePeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_BR");
        barcodePeripheral.setName("Barcode");
        barcodePeripheral.setCode(MainController.getInstance().getDeviceName() + "_BR");
        barcodePeripheral.setModifiedDate(d);
        barcodePeripheral.setDisabled(false);

        rfidPeripheral = new Peripheral();
        rfidPeripheral.setCapability(IdentificationType.RfidTag);
        rfidPeripheral.setHardwareId(MainController.getInstance().getAndroidId()
                + "1"
                + "_RFID");
        rfidPeripheral.setName("RFID");
        rfidPeripheral.setCode(MainController.getInstance().getDeviceName() + "_RFID");
        rfidPeripheral.setModifiedDate(d);
        rfidPeripheral.setDisabled(false);
    }

    /**
     * Creates the manager on the first call and returns that same one afterwards.
     */
    public static PeripheralManager getInstance() {
        if (instance == null) {
            instance = new PeripheralManager();
        }
        return instance;
    }

    /**
     * Maps a master name, ignoring case, and a slave capability to a combined type; for example
     * ("Key board", Fp) gives LoginNameThenFinger. Every other combination, including a known
     * master with an unlisted slave, throws InvalidParameterException.
     */
    public static IdentificationType toPairType(String masterPeripheral, IdentificationType slavePeripheral) {
        if (masterPeripheral.equalsIgnoreCase("Key board")) {
            if (slavePeripheral == IdentificationType.Face) {
                return IdentificationType.LoginNameThenFace;
            } else if (slavePeripheral == IdentificationType.Fp) {
                return IdentificationType.LoginNameThenFinger;
            } else if (slavePeripheral == IdentificationType.Iris) {
                return IdentificationType.LoginNameThenIris;
            }
        } else if (masterPeripheral.equalsIgnoreCase("Barcode")) {
            if (slavePeripheral == IdentificationType.Face) {
                return IdentificationType.BarcodeThenFace;
            } else if (slavePeripheral == IdentificationType.Fp) {
                return IdentificationType.BarcodeThenFinger;
            } else if (slavePeripheral == IdentificationType.Iris) {
                return IdentificationType.BarcodeThenIris;
            }
        } else if (masterPeripheral.equalsIgnoreCase("RFID")) {
            if (slavePeripheral == IdentificationType.Face) {
                return IdentificationType.RfidThenFace;
            } else if (slavePeripheral == IdentificationType.Fp) {
                return IdentificationType.RfidThenFinger;
            } else if (slavePeripheral == IdentificationType.Iris) {
                return IdentificationType.RfidThenIris;
            }
        }
        throw new InvalidParameterException("Unknown master slave pairMaster:" + masterPeripheral + "Slave" + slavePeripheral);

    }

    /**
     * Looks up this hardware id on the server for the current device, saves either a new record or
     * the server's copy, then attaches it to the device.
     */
    private void registerPeripheral(Peripheral peripheral) {
        try {
            NCheckServiceObject<Peripheral> serviceObject = MainController.getInstance().getDataService()
                    .getPeripheral(String.valueOf(DeviceSettings.getDevice().getDeviceId()),
                            peripheral.getHardwareId());
            // No record, or one without a hardware id, means a new registration: the local object
            // is stamped Connected and given peripheral id -1.
            if (serviceObject.ReturnValue == null || serviceObject.ReturnValue.getHardwareId() == null) {
                peripheral.setModifiedDate(new Date(System.currentTimeMillis()));
                peripheral.setRegisteredDate(new Date(System.currentTimeMillis()));
                peripheral.setStatus(PeripheralStatus.Connected);
                peripheral.setPeripheralId(-1L);
                peripheral.setConnectedDate(new Date(System.currentTimeMillis()));
            } else {
                // Reassigning the parameter changes only this call's local reference; the field
                // that was passed in keeps its own object.
                peripheral = serviceObject.ReturnValue;
                peripheral.setModifiedDate(new Date(System.currentTimeMillis()));
                peripheral.setStatus(PeripheralStatus.Connected);
            }
            NCheckServiceObject<Long> pResult =
                    MainController.getInstance().getDataService().savePeripheral(String.valueOf(peripheral.getPeripheralId()),
                            DeviceSettings.getDevice().getDeviceId(), peripheral);

            // Attach runs only after a successful save, using the id the save returned.
            if (pResult.Code == ReturnCode.Ok) {
                peripheral.setPeripheralId(pResult.getValue());
                NCheckServiceObject<Object> attachResult = MainController.getInstance().getDataService().
                        attachPeripheral(String.valueOf(DeviceSettings.getDevice().getDeviceId()), String.valueOf(peripheral.getPeripheralId()));
                if (attachResult == null || attachResult.getCode() != ReturnCode.Ok) {
                    AppLogger.logInfo(logTag, "Attach peripheral to device failed!");
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the call returns normally, so callers never see a
            // registration failure.
            AppLogger.logInfo(logTag, e.toString());
            return;
        }
    }

    /**
     * Matches names ignoring case and returns the manager's current object for that kind, or null
     * for an unknown name.
     */
    public Peripheral getPeripheralByName(String name) {
        if (name.equalsIgnoreCase("Camera")) {
            return cameraPeripheral;
        } else if (name.equalsIgnoreCase("Fingerprint")) {
            return fingerprintPeripheral;
        } else if (name.equalsIgnoreCase("Key board")) {
            return keyBoardPeripheral;
        } else if (name.equalsIgnoreCase("Iris")) {
            return irisPeripheral;
        } else if (name.equalsIgnoreCase("Barcode")) {
            return barcodePeripheral;
        } else if (name.equalsIgnoreCase("RFID")) {
            return rfidPeripheral;
        }
        return null;
    }

    /**
     * Flags and list are cleared before the fetch, so a failed fetch leaves nothing paired and no
     * device linked.
     */
    public void reloadPairs(Date timeStamp) {
        fingerprintLinked = false;
        keyBoardLinked = false;
        rfidLinked = false;
        cameraLinked = false;
        irisLinked = false;
        barcodeLinked = false;
        pairs.clear();
        NCheckServiceObject<List<PeripheralPair>> sv = ServerCalls.getPeripheralPairs();
        if (sv != null && sv.getCode() == ReturnCode.Ok && sv.getValue() != null) {
            List<PeripheralPair> pList = sv.getValue();
            pairs = new ArrayList<>();
            for (PeripheralPair pair : pList) {
                // Each pair's names are expected to be among the six kinds; getPeripheralByName
                // returns null for any other name.
                Peripheral master = getPeripheralByName(
                        pair.getFromPeripheralName());
                Peripheral slave = getPeripheralByName(
                        pair.getToPeripheralName());
                // These flag checks compare the peripheral's own name with case-sensitive equals,
                // while the lookup above ignores case.
                if (master.getName().equals("Key board")) {
                    this.keyBoardLinked = true;
                }
                if (master.getName().equals("Barcode")) {
                    this.barcodeLinked = true;
                }
                if (master.getName().equals("RFID")) {
                    this.rfidLinked = true;
                }
                if (slave.getName().equals("Camera")) {
                    this.cameraLinked = true;
                }
                if (slave.getName().equals("Fingerprint")) {
                    this.fingerprintLinked = true;
                }
                if (slave.getName().equals("Iris")) {
                    this.irisLinked = true;
                }
                // The key is built from the server's names, so its type follows PairKey's
                // case-insensitive mapping.
                PairKey key = new PairKey(pair.getFromPeripheralName(), pair.getToPeripheralName());
                pairs.add(key);

            }
        }
        lastUpdateTime = timeStamp;
    }

    /**
     * Matches by pair type: isPaired("rfid", "Camera") is true when the list holds an RFID +
     * Camera pair. An unrecognised name pair maps to null and matches any unrecognised key in the
     * list.
     */
    public boolean isPaired(String fromName, String toName) {
        if (pairs != null) {
            PairKey key = new PairKey(fromName, toName);
            return pairs.contains(key);
        }
        return false;
    }

    public void resetLastUpdateTime() {
        // Sets time 0 without touching the pairs or linked flags.
        lastUpdateTime = new Date(0);
    }

    /**
     * Case-sensitive, unlike getPeripheralByName; only the three master names can return true.
     */
    public boolean isMasterLinked(String name) {
        if (name.equals("Key board")) {
            return keyBoardLinked;
        } else if (name.equals("RFID")) {
            return rfidLinked;
        } else if (name.equals("Barcode")) {
            return barcodeLinked;
        }
        return false;
    }

    public Peripheral getCameraPeripheral() {
        return cameraPeripheral;
    }

    /**
     * Case-sensitive; only camera, fingerprint and iris can return true.
     */
    public boolean isSlaveLinked(String name) {
        if (name.equals("Camera")) {
            return cameraLinked;
        } else if (name.equals("Fingerprint")) {
            return fingerprintLinked;
        } else if (name.equals("Iris")) {
            return irisLinked;
        }
        return false;
    }

    public Peripheral getFingerprintPeripheral() {
        return fingerprintPeripheral;
    }

    public Peripheral getKeyBoardPeripheral() {
        return keyBoardPeripheral;
    }


    public Peripheral getIrisPeripheral() {
        return irisPeripheral;
    }

    public Peripheral getBarcodePeripheral() {
        return barcodePeripheral;
    }

    public Peripheral getRfidPeripheral() {
        return rfidPeripheral;
    }


    public Date getLatestModifiedDate() {
        return latestModifiedDate;
    }

    /**
     * On a failed fetch nothing changes. Otherwise each returned peripheral replaces the field for
     * its capability, the last one winning when several share a capability, and kinds not returned
     * keep their current object.
     */
    public void updatePeripherals() {
        NCheckServiceObject<List<Peripheral>> serviceObject =
                ServerCalls.getPeripherals();
        if (serviceObject != null && serviceObject.getCode() == ReturnCode.Ok
                && serviceObject.getValue() != null) {
            List<Peripheral> peripheralList = serviceObject.getValue();
            AppLogger.logInfo(logTag, "Updating peripherals");
            for (Peripheral peripheral : peripheralList) {
                if (peripheral.getCapability() == IdentificationType.Face) {
                    cameraPeripheral = peripheral;
                } else if (peripheral.getCapability() == IdentificationType.Fp) {
                    fingerprintPeripheral = peripheral;
                } else if (peripheral.getCapability() == IdentificationType.Password) {
                    keyBoardPeripheral = peripheral;
                } else if (peripheral.getCapability() == IdentificationType.Iris) {
                    irisPeripheral = peripheral;
                } else if (peripheral.getCapability() == IdentificationType.Barcode) {
                    barcodePeripheral = peripheral;
                } else if (peripheral.getCapability() == IdentificationType.RfidTag) {
                    rfidPeripheral = peripheral;
                }
                // Tracks the maximum modified date over every returned peripheral, including ones
                // whose capability matches no field.
                if (latestModifiedDate.getTime() < peripheral.getModifiedDate().getTime()) {
                    latestModifiedDate = peripheral.getModifiedDate();
                }
            }

        }

    }

    /**
     * Registers each kind whose identification type is enabled in settings, in the order below.
     * registerPeripheral handles its own failures, so one failure does not stop the rest.
     */
    public void attachEnabledPeripherals() {
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Face)) {
            registerPeripheral(cameraPeripheral);
        }
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Fp)) {
            registerPeripheral(fingerprintPeripheral);
        }
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Iris)) {
            registerPeripheral(irisPeripheral);
        }
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Password)) {
            registerPeripheral(keyBoardPeripheral);
        }
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.Barcode)) {
            registerPeripheral(barcodePeripheral);
        }
        if (SettingsManager.getInstance().isIdentificationEnabled(IdentificationType.RfidTag)) {
            registerPeripheral(rfidPeripheral);
        }
    }

    /**
     * reloadPairs clears this list and, on a successful fetch, fills a new one, so a list obtained
     * earlier ends up empty.
     */
    public List<PairKey> getPairs() {
        return pairs;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }
}
