/*
 * Lets the user pick a fingerprint source from a spinner, capture prints, and collect each one as
 * a fingerprint identification record in the shared static list ExportRecords.records. onStart
 * rebuilds the thumbnails from that list, listens for device changes and builds one capture
 * controller per fingerprint scanner device, plus an optional external capture service client read
 * from settings. onStop unbinds them all. Local scanners hand over a ready template in onCaptured.
 * The external client hands over only a bitmap, which a CREATE_TEMPLATE task turns into a template
 * that comes back through completed to onTaskCompleted. Both paths append a record with a JPEG
 * thumbnail on the UI thread.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricTask;
import com.pelnenor.biometrics.NFinger;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.devices.NBiometricDevice;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.capture.CaptureCallback;
import com.pelnenor.ncheck.capture.CaptureController;
import com.pelnenor.ncheck.capture.CaptureServiceClient;
import com.pelnenor.ncheck.capture.CaptureType;
import com.pelnenor.ncheck.capture.DeviceStatus;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.SettingsManager;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ExportRecords;
import com.pelnenor.util.concurrent.CompletionHandler;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Implements CompletionHandler so the activity itself can be passed to performTask, with the
 * operation as the attachment.
 */
public class FingerCaptureActivity extends Activity implements CompletionHandler {

    private static final String TAG = "FingerCaptureActivity";
    private ImageView fingerView;
    private NBiometricClient biometricClient;
    private Spinner scannerSpinner;
    private RelativeLayout templateView;
    private FrameLayout scrollContainer;
    private TextView fingerTextView;
    /**
     * Created at most once per activity instance and kept across device refreshes; it stays null
     * when settings give no external service.
     */
    private CaptureServiceClient externalScanner = null;
    /**
     * Parallel to sourceNames: entry i here belongs to spinner position i, because both lists are
     * filled together and the spinner adapter is built from sourceNames.
     */
    private List<CaptureController> captureSources = new ArrayList<CaptureController>();
    private List<String> sourceNames = new ArrayList<String>();
    /**
     * The single source currently bound through the spinner, or null when none is selected or it
     * was released.
     */
    private CaptureController activeSource = null;
    /**
     * No method in this class assigns it, so every record built here carries -1.
     */
    private long userId = -1;

    @Override
    public void completed(Object result, Object attachment) {
        // The result is the task and the attachment is the CREATE_TEMPLATE operation given to
        // performTask in the external scanner callback.
        onTaskCompleted((NBiometricTask) result, (NBiometricOperation) attachment);
    }

    @Override
    public void failed(Throwable exc, Object attachment) {
        onTaskFailed(exc, (NBiometricOperation) attachment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_fingercapture);
        setTitle(getString(R.string.capture_finger));
        // The layout offers either a horizontal or a vertical container; its type later decides
        // whether thumbnails are chained to the right of or below each other.
        scrollContainer = (FrameLayout) findViewById(R.id.horizontalScrollView);
        if (scrollContainer == null) {
            scrollContainer = (FrameLayout) findViewById(R.id.scrollView);
        }
        templateView = (RelativeLayout) findViewById(R.id.template_view);
        Button okButton = (Button) findViewById(R.id.button_ok);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        scannerSpinner = (Spinner) findViewById(R.id.scanner_spinner);
        fingerView = (ImageView) findViewById(R.id.finger_view);
        fingerTextView = (TextView) findViewById(R.id.finger_text_view);
        biometricClient = MainController.getInstance().getBiometricClient();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast only informs the user; the activity still finishes with RESULT_OK when
                // the list is empty.
                if (ExportRecords.records.size() == 0) {
                    Toast.makeText(FingerCaptureActivity.this, R.string.no_fingers_captured, Toast.LENGTH_LONG).show();
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        scannerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // The selected position indexes captureSources directly, relying on it staying
                // parallel to the adapter's sourceNames.
                if (captureSources.size() > 0) {
                    releaseActiveSource();
                    CaptureController toActivate = captureSources.get(scannerSpinner.getSelectedItemPosition());
                    activeSource = toActivate;
                    if (toActivate != null) {
                        toActivate.bind();
                        // Only local device controllers start capturing right after bind; the
                        // external service client starts capture in its own onConnected callback
                        // once binding connects.
                        if (toActivate instanceof com.pelnenor.ncheck.ui.activity.util.CaptureController) {
                            toActivate.startCapture(null, null);
                            updateHint();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                releaseActiveSource();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Thumbnails are rebuilt from the shared list first, so records kept from an earlier visit
        // show again before any new capture arrives.
        reloadRecordViews();
        onCaptureChanged();
        // Balanced by the removal in releaseScanners, which onStop calls.
        biometricClient.getDeviceManager().getDevices().addCollectionChangeListener(deviceListener);
        refreshScanners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseScanners();
    }

    /**
     * Appends the record to ExportRecords.records and adds its thumbnail view to templateView, so
     * callers must pass a record not already in the list.
     */
    private void addRecordView(final IdentificationRecord record) {
        LayoutInflater inflater = LayoutInflater.from(this);
        ImageView.ScaleType scaleType;
        View recordView = inflater.inflate(R.layout.item_image_with_delete, null, false);
        ImageView imageView = (ImageView) recordView.findViewById(R.id.image);
        ImageButton imageButton = (ImageButton) recordView.findViewById(R.id.delete_image);
        byte[] imageBytes = record.getImage();
        Bitmap bitmap = null;
        if (imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageView.setImageBitmap(bitmap);
            scaleType = ImageView.ScaleType.FIT_CENTER;

        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
            scaleType = ImageView.ScaleType.FIT_XY;
        }
        imageView.setScaleType(scaleType);
        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
        // Height is fixed at 200 and width follows the aspect ratio: a 300 by 400 bitmap gets
        // width 200 * 300 / 400 = 150; without an image the view stays 200 square.
        imageLayoutParams.height = 200;
        imageLayoutParams.width = 200;
        if (bitmap != null) {
            imageLayoutParams.width = 200 * bitmap.getWidth() / bitmap.getHeight();
        }
        imageView.setLayoutParams(imageLayoutParams);
        // The index is the record's list position before it is appended; its view gets id index +
        // 1, and it is anchored to id index, the previous record's view. For example, record 2
        // gets id 3 and sits next to id 2.
        final int index = ExportRecords.records.size();
        ExportRecords.records.add(record);
        recordView.setId(index + 1);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After removal, all views are rebuilt from the list, which gives the remaining
                // records new ids and new delete handlers.
                ExportRecords.records.remove(index);
                reloadRecordViews();
                onCaptureChanged();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        // The first record also adds an extra empty image view to templateView ahead of its own
        // view.
        if (index == 0) {
            // placeholder view ahead of the first item
            templateView.addView(new ImageView(FingerCaptureActivity.this));
        }
        if (scrollContainer instanceof HorizontalScrollView) {
            params.addRule(RelativeLayout.RIGHT_OF, index);
        } else {
            params.addRule(RelativeLayout.BELOW, index);
        }
        templateView.addView(recordView, params);
    }

    /**
     * There are three states: a bound source, no sources at all, or sources present but none
     * selected.
     */
    private void updateHint() {
        if (activeSource != null) {
            fingerTextView.setText(R.string.finger_view_text);
        } else if (captureSources.size() == 0) {
            fingerTextView.setText(R.string.no_finger_view_text);
        } else {
            fingerTextView.setText(R.string.select_finger_view_text);
        }
    }

    /**
     * When devices are added or removed, the bound source is released and the spinner list is
     * rebuilt from the current device set.
     */
    NCollectionChangeListener deviceListener = new NCollectionChangeListener() {

        @Override
        public void collectionChanged(NCollectionChangeEvent arg0) {
            releaseActiveSource();
            refreshScanners();
        }
    };

    /**
     * Synchronizes on the activity, as releaseScanners does, so rebuilding and releasing the two
     * parallel lists do not interleave.
     */
    private void refreshScanners() {
        synchronized (this) {
            captureSources.clear();
            sourceNames.clear();

            for (NDevice device : biometricClient.getDeviceManager().getDevices()) {
                // The device type is a set of flags; any device whose set includes a fingerprint
                // scanner gets a controller.
                if (device.getDeviceType().contains(NDeviceType.FSCANNER)) {
                    com.pelnenor.ncheck.ui.activity.util.CaptureController controller = new com.pelnenor.ncheck.ui.activity.util.CaptureController(biometricClient, (NBiometricDevice) device);
                    controller.setListener(new CaptureCallback() {
                        @Override
                        public void onConnected() {
                            AppLogger.logInfo(TAG, "Scanner connected");
                        }

                        @Override
                        public void onDisconnected() {

                        }

                        @Override
                        public void onStatusChanged(DeviceStatus status) {

                        }

                        @Override
                        public void onDeviceReady(String deviceName, List<CaptureType> captureTypes, List<Point> scannerCaptureAreas) {

                        }

                        @Override
                        public void onCaptured(CaptureType type, final Bitmap image, String deviceName, byte[] template) {
                            final IdentificationRecord record = new IdentificationRecord();
                            // The thumbnail is 300 pixels wide with the height scaled to keep the
                            // aspect ratio, e.g. 600 by 800 becomes 300 by 400, then it is stored
                            // as JPEG at quality 50.
                            final Bitmap imageThumbnail = Bitmap.createScaledBitmap(image, 300, (300 * image.getHeight()) / image.getWidth(), true);
                            final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                            imageThumbnail.compress(Bitmap.CompressFormat.JPEG, 50, imageStream);
                            byte[] imageBytes = imageStream.toByteArray();
                            record.setIdentificationValue(template);
                            record.setImage(imageBytes);
                            record.setIdType(IdentificationType.Fp);
                            record.setUserId(userId);
                            // Views are changed and the record is added only inside runOnUiThread,
                            // while the record itself is built on the calling thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fingerView.setImageBitmap(imageThumbnail);
                                    addRecordView(record);
                                    onCaptureChanged();
                                }
                            });
                        }
                    });
                    captureSources.add(controller);
                    sourceNames.add(device.getDisplayName());
                }
            }
            if (externalScanner == null) {
                String[] externalService = SettingsManager.getInstance().getExternalService();
                if (externalService != null) {
                    // The settings array needs at least two entries, and they are passed to the
                    // constructor in reverse order.
                    externalScanner = new CaptureServiceClient(this, externalService[1], externalService[0]);
                    externalScanner.setListener(new CaptureCallback() {
                        @Override
                        public void onConnected() {
                            AppLogger.logInfo(TAG, "External scanner connected");
                            // Capture begins as soon as the service connects, which follows the
                            // bind() made when the spinner selects this entry.
                            externalScanner.startCapture(CaptureType.FINGERPRINT, null);
                            updateHint();
                        }

                        @Override
                        public void onDisconnected() {
                            AppLogger.logInfo(TAG, "External scanner disconnected");
                        }

                        @Override
                        public void onStatusChanged(DeviceStatus status) {

                        }

                        @Override
                        public void onDeviceReady(String deviceName, List<CaptureType> captureTypes, List<Point> scannerCaptureAreas) {
                            if (captureTypes.contains(CaptureType.FINGERPRINT)) {

                            }
                        }

                        @Override
                        public void onCaptured(CaptureType type, Bitmap image, String deviceName, byte[] template) {
                            // A null image is only logged; no task or record is created.
                            if (image != null) {
                                fingerView.setImageBitmap(image);
                                NSubject subject = new NSubject();
                                NFinger finger = new NFinger();
                                finger.setImage(NImage.fromBitmap(image));
                                subject.getFingers().add(finger);
                                // Both resolutions are set to 500 on the finger's image after it
                                // has been added to the subject and before template extraction
                                // runs.
                                finger.getImage().setHorzResolution(500f);
                                finger.getImage().setVertResolution(500f);
                                final NBiometricTask task = biometricClient.createTask(EnumSet.of(NBiometricOperation.CREATE_TEMPLATE), subject);
                                AppLogger.logInfo(TAG, "Task Status Before Capture: " + task.getStatus());
                                // Runs asynchronously; the outcome arrives in completed or failed
                                // with CREATE_TEMPLATE as the attachment.
                                biometricClient.performTask(task, NBiometricOperation.CREATE_TEMPLATE, FingerCaptureActivity.this);
                            } else {
                                AppLogger.logInfo(TAG, "Invalid fingerprint.");
                            }
                            AppLogger.logInfo(TAG, "Fingerprint Data received");
                        }
                    });
                }
            }
            // Added after the local devices, so the external scanner is always the last spinner
            // entry.
            if (externalScanner != null) {
                captureSources.add(externalScanner);
                sourceNames.add("External scanner");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sourceNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scannerSpinner.setAdapter(adapter);
            updateHint();
        }
    }

    private void releaseScanners() {
        synchronized (this) {
            // Removes the device listener registered in onStart before unbinding, so no refresh is
            // triggered for this stopped activity.
            biometricClient.getDeviceManager().getDevices().removeCollectionChangeListener(deviceListener);
            for (CaptureController s : captureSources) {
                s.unbind();
            }
            sourceNames.clear();
            captureSources.clear();
        }
    }

    private void releaseActiveSource() {
        if (activeSource != null) {
            // Capture is stopped before unbinding, and the field is cleared so a later release
            // does nothing for this source.
            activeSource.stopCapture(null);
            activeSource.unbind();
            activeSource = null;
        }
        updateHint();
    }

    private void onCaptureChanged() {
    }

    /**
     * The shared list is swapped for an empty one before the records are re-added, because
     * addRecordView appends each record again; without the swap every record would be listed
     * twice.
     */
    private void reloadRecordViews() {
        templateView.removeAllViews();
        List<IdentificationRecord> tempRecords = ExportRecords.records;
        ExportRecords.records = new ArrayList<IdentificationRecord>();
        for (int i = 0; i < tempRecords.size(); i++) {
            addRecordView(tempRecords.get(i));
        }
    }

    /**
     * Accepts a template only when the task succeeded and produced exactly one finger record. The
     * thumbnail is then built the same way as for local scanners, and the record gets the image
     * taken from the subject.
     */
    public void onTaskCompleted(NBiometricTask task, NBiometricOperation operation) {
        NBiometricStatus status = task.getStatus();
        // The subject at position 0 is the single subject created for the task in the external
        // scanner's onCaptured.
        NSubject subject = task.getSubjects().get(0);

        AppLogger.logInfo(TAG, String.format("Finger Capture Completed: %s", status));
        if ((status == NBiometricStatus.OK) && subject != null) {
            if (subject.getTemplate().getFingers().getRecords() != null) {
                if (subject.getTemplate().getFingers().getRecords().size() == 1) {
                    AppLogger.logInfo(TAG, String.format("Template Quality: %d", subject.getTemplate().getFingers().getRecords().get(0).getQuality()));
                    NImage image = subject.getFingers().get(0).getImage();
                    byte[] template = subject.getTemplate().getFingers().getRecords().get(0).save().toByteArray();
                    final IdentificationRecord record = new IdentificationRecord();
                    Bitmap fullImage = image.toBitmap();
                    final Bitmap imageThumbnail = Bitmap.createScaledBitmap(fullImage, 300, (300 * fullImage.getHeight()) / fullImage.getWidth(), true);
                    final ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                    imageThumbnail.compress(Bitmap.CompressFormat.JPEG, 50, imageStream);
                    byte[] imageBytes = imageStream.toByteArray();
                    record.setIdentificationValue(template);
                    record.setImage(imageBytes);
                    record.setIdType(IdentificationType.Fp);
                    record.setUserId(userId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addRecordView(record);
                            onCaptureChanged();
                        }
                    });
                }
            }
        }
        switch (status) {
            case CANCELED:
                AppLogger.logInfo(TAG, "Extraction cancelled");
            case CAPTURE_ERROR:
                Throwable th = task.getError();
                if (th != null) {
                    AppLogger.logInfo(TAG, "Capture Error" + th.toString());
                }
            default:
                break;
        }
    }

    public void onTaskFailed(Throwable th, NBiometricOperation operation) {

    }
}
