/*
 * Captures iris templates from a connected scanner and keeps them in the shared
 * SearchRecords.records list, showing each one as a thumbnail with a delete button. The capture
 * button calls restartCapture, which picks the first iris device, builds a fresh subject and
 * starts an asynchronous CREATE_TEMPLATE task. The client reports back through completed or
 * failed, which route to onCaptureCompleted or onCaptureFailed. A successful single-record
 * template becomes an IdentificationRecord that is added on the UI thread, while a cancellation or
 * capture error rebuilds the biometric client. The capturing flag and the capture button's enabled
 * state keep tasks from overlapping, and onStart redraws the thumbnail strip from the shared list.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricTask;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NIris;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.biometrics.view.NIrisView;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NIrisScanner;
import com.pelnenor.images.NImage;
import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.SearchRecords;
import com.pelnenor.util.concurrent.CompletionHandler;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Acts as its own CompletionHandler for capture tasks and as the listener on the device
 * collection, so the client calls back into this instance.
 */
public class IrisCaptureActivity extends AppCompatActivity implements CompletionHandler, NCollectionChangeListener {
    private static final String logTag = "IrisCaptureActivity";
    private NBiometricClient biometricClient;
    private NSubject subject;
    /**
     * Set to true just before performTask and cleared by either callback; restartCapture refuses
     * to start a new task while it is set.
     */
    private boolean capturing;
    private Button okButton;
    private Button cancelButton;
    private FrameLayout irisContainer;
    private LinearLayout templateContainer;
    private RelativeLayout templateView;
    private FloatingActionButton captureButton;

    private FrameLayout scrollContainer;
    private LinearLayout noIrisLayout;

    /**
     * Never reassigned in this class, so every record built here carries -1 as its user id.
     */
    private long userId = -1;

    /**
     * Inflates a thumbnail for the record, appends the record to SearchRecords.records, and places
     * the view in templateView relative to the previous thumbnail's view id.
     */
    private void addRecordView(final IdentificationRecord record){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View recordView = inflater.inflate(R.layout.item_image_with_delete,  null, false);
        ImageView image = (ImageView) recordView.findViewById(R.id.image);
        final ImageButton deleteImage = (ImageButton) recordView.findViewById(R.id.delete_image);
        byte[] imageData = record.getImage();

        Bitmap bitmap = null;


        if (imageData != null) {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else{
            image.setImageDrawable(getResources().getDrawable((R.drawable.noimage)));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        android.view.ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        // The height is fixed at 200 px and the width follows the image's aspect ratio; without
        // image data the placeholder stays 200 by 200.
        int height = 200;
        layoutParams.height = height;
        layoutParams.width = 200;

        if (bitmap != null){
            // For example, a 640x480 bitmap gives 200*640/480 = 266 px wide.
            int width = 200 * bitmap.getWidth() / bitmap.getHeight();

            layoutParams.width = width;
        }


        image.setLayoutParams(layoutParams);

        // The index is the record's position before the append; it becomes view id index+1, so the
        // next record (index n) anchors RIGHT_OF or BELOW id n, which is this view.
        final int index = SearchRecords.records.size();

        SearchRecords.records.add(record);

        recordView.setId(index + 1);

        // The delete handler removes by its captured index, then refreshRecordViews rebuilds every
        // thumbnail, so the remaining listeners get indices that match the compacted list.
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRecords.records.remove(index);
                refreshRecordViews();

                updateVisibility();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 20, 0);

        if (index == 0){
            ImageView imageView = new ImageView(this);

            templateView.addView( imageView);
        }

        // Which scroll container the layout supplied decides whether thumbnails form a horizontal
        // strip or a vertical column.
        if (scrollContainer instanceof HorizontalScrollView) {
            params.addRule(RelativeLayout.RIGHT_OF, index);
        }
        else{
            params.addRule(RelativeLayout.BELOW, index);
        }
        templateView.addView(recordView, params);
    }

    /**
     * Swaps the "no iris" placeholder and the template strip depending on whether the shared list
     * is empty; INVISIBLE keeps both laid out.
     */
    private void updateVisibility(){
        if (SearchRecords.records.size() > 0){
            noIrisLayout.setVisibility(View.INVISIBLE);
            templateContainer.setVisibility(View.VISIBLE);
        }else{
            noIrisLayout.setVisibility(View.VISIBLE);
            templateContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the shared list with an empty one before the loop, because addRecordView appends to
     * it; the records are then re-added in order and renumbered from 0.
     */
    private void refreshRecordViews(){
        templateView.removeAllViews();
        List<IdentificationRecord> records = SearchRecords.records;
        SearchRecords.records = new ArrayList<>();

        for (int i = 0; i <records.size(); i++){
            addRecordView(records.get(i));
        }
    }

    /**
     * Returns the first device whose type set contains IRIS_SCANNER, or null when the client, its
     * device manager or its device list is missing or no device matches. Each call walks the list
     * again.
     */
    private NIrisScanner findIrisScanner() {

        if (biometricClient != null){
            if (biometricClient.getDeviceManager() != null) {
                if (biometricClient.getDeviceManager().getDevices() != null) {
                    AppLogger. logInfo(logTag, "Number of scanners: " + biometricClient.getDeviceManager().getDevices().size());

                    for (final NDevice device : biometricClient.getDeviceManager().getDevices()) {
                        if (device.getDeviceType().contains(NDeviceType.IRIS_SCANNER)) {

                            return (NIrisScanner) device;

                        }
                    }
                }
            }
        }
        return null;
    }

    private void restartCapture() {
        // Disabled up front; a completion or failure callback, the no-scanner branch or the catch
        // block turns it back on.
        captureButton.setEnabled(false);

        AppLogger. logInfo(logTag, "Restart Capture");

        if (capturing) {
            AppLogger. logInfo(logTag, "Scanner Busy.");

            Toast.makeText(IrisCaptureActivity.this, getString(R.string.scanner_is_busy), Toast.LENGTH_SHORT).show();

            return;
        }

        try {
            NIrisScanner scanner = findIrisScanner();
            if (scanner != null) {
                AppLogger. logInfo(logTag, "Scanner available");

                biometricClient.setIrisScanner(scanner);
                subject = new NSubject();
                // Position preference: UNKNOWN if the scanner supports it, otherwise BOTH; if
                // neither is supported, the iris keeps its default.
                final NIris face = new NIris();

                NEPosition[] supportedPositions = scanner.getSupportedPositions();
                if (supportedPositions != null) {
                    List<NEPosition> poss = Arrays.asList(supportedPositions);
                    if (poss.contains(NEPosition.UNKNOWN))
                        face.setPosition(NEPosition.UNKNOWN);
                    else if (poss.contains(NEPosition.BOTH))
                        face.setPosition(NEPosition.BOTH);
                }
                // A new NIrisView replaces whatever preview the container held, so the display is
                // bound to the new iris.
                final NIrisView view = new NIrisView(IrisCaptureActivity.this);
                irisContainer.removeAllViews();
                irisContainer.addView(view);

                view.setIris(face);

                subject.getIrises().add(face);

                // The task builds a template from the subject's single iris; the result lands in
                // subject.getTemplate() and is read back in onCaptureCompleted.
                NBiometricTask task = biometricClient.createTask(EnumSet.of(NBiometricOperation.CREATE_TEMPLATE), subject);

                if (task != null) {
                    AppLogger. logInfo(logTag, "restartCapture: Task created.");
                    // Set before performTask: onCaptureCompleted clears it, and a capture can complete
                    // (an eye already presented) before performTask returns.
                    capturing = true;
                    biometricClient.performTask(task, NBiometricOperation.CREATE_TEMPLATE, this);
                }
            } else {
                AppLogger. logInfo(logTag, "Scanner not available");

                Toast.makeText(IrisCaptureActivity.this, getString(R.string.device_not_available), Toast.LENGTH_SHORT).show();
                // no capture was started, so nothing else re-enables the button
                captureButton.setEnabled(true);
            }
        } catch (Exception e) {
            // Clearing the flag and re-enabling the button lets the user retry after any exception
            // while starting the capture.
            AppLogger. logInfo(logTag, "Restart capture " + e.toString());
            capturing = false;
            captureButton.setEnabled(true);
        }
    }

    /**
     * Runs on the client's callback thread, so every view change here goes through runOnUiThread.
     */
    public void onCaptureCompleted(NBiometricTask task, NBiometricOperation operation) {
        capturing = false;
        NBiometricStatus status = task.getStatus();
        AppLogger. logInfo(logTag, String.format("Iris Capture Completed: %s", status));

        if (status == NBiometricStatus.OK) {
            // A record is created only when the status is OK and the template holds exactly one
            // iris record.
            if (subject.getTemplate().getIrises().getRecords() != null
                    && subject.getTemplate().getIrises().getRecords().size() == 1) {
                AppLogger. logInfo(logTag, String.format("Template Quality: %d", subject.getTemplate().getIrises().getRecords().get(0).getQuality()));
                NImage capturedImage = subject.getIrises().get(0).getImage();
                byte[] template = subject.getTemplate().getIrises().getRecords().get(0).save().toByteArray();
                final IdentificationRecord record = new IdentificationRecord();

                android.graphics.Bitmap bitmap = capturedImage.toBitmap();

                // The preview is scaled to 300 px wide with its aspect kept, for example 640x480
                // becomes 300x225, then stored as JPEG at quality 50; the template bytes go in
                // separately as the identification value.
                android.graphics.Bitmap scaledBitmap = android.graphics.Bitmap.createScaledBitmap(bitmap,
                        300, 300 * bitmap.getHeight() / bitmap.getWidth(), true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] byteArray = stream.toByteArray();
                record.setIdentificationValue(template);
                record.setImage(byteArray);
                record.setIdType(IdentificationType.Iris);
                record.setUserId(userId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addRecordView(record);
                        updateVisibility();
                    }
                });

            }
        }
        // CANCELED logs and then falls through into the CAPTURE_ERROR branch. Both detach the
        // listener from the old client's devices, build and initialize a new iris-only client and
        // re-attach the listener, so the next restartCapture searches the new client's devices.
        switch (status) {
            case CANCELED:
                AppLogger. logInfo(logTag, "Scanner Availagle: " + (findIrisScanner() != null));
            case CAPTURE_ERROR:
                Throwable error = task.getError();
                if (error != null) {
                    AppLogger. logInfo(logTag, "Capture Error" + error.toString());
                }
                biometricClient.getDeviceManager().getDevices().removeCollectionChangeListener(IrisCaptureActivity.this);
                biometricClient = new NBiometricClient();
                biometricClient.setUseDeviceManager(true);
                biometricClient.getDeviceManager().setDeviceTypes(EnumSet.of(NDeviceType.IRIS_SCANNER));
                biometricClient.initialize();
                biometricClient.getDeviceManager().getDevices().addCollectionChangeListener(IrisCaptureActivity.this);
                break;
        }

        // Reached for every status, so the button is re-enabled whether or not a record was added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setEnabled(true);
            }
        });
    }

    public void onCaptureFailed(Throwable th, NBiometricOperation operation) {
        capturing = false;
        AppLogger. logInfo(logTag, "Capture Failed " + th);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setEnabled(true);
            }
        });
    }

    @Override
    public void collectionChanged(NCollectionChangeEvent e) {
        AppLogger. logInfo(logTag, "Collection Changed");

        if (findIrisScanner() != null) {
            AppLogger. logInfo(logTag, "Scanner available");
            findIrisScanner().cancel();
            findIrisScanner().reset();
        } else {
            AppLogger. logInfo(logTag, "Scanner not available");
        }
    }

    /**
     * The client passes the task as the result and the operation given to performTask
     * (CREATE_TEMPLATE) as the attachment.
     */
    @Override
    public void completed(Object result, Object attachment) {
        onCaptureCompleted((NBiometricTask)result,(NBiometricOperation)attachment);
    }

    @Override
    public void failed(Throwable exc, Object attachment) {
        onCaptureFailed(exc,(NBiometricOperation)attachment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iriscapture);

        ActionBar actionBar = getSupportActionBar();
        Drawable drawable = getResources().getDrawable(R.drawable.ab_background_textured_ncheck_theme);
        actionBar.setBackgroundDrawable(drawable);
        setTitle(getString(R.string.capture_iris));

        templateContainer = (LinearLayout)findViewById(R.id.template_container);
        templateContainer.setVisibility(View.INVISIBLE);
        // Each layout variant provides either horizontalScrollView or scrollView; whichever one is
        // found sets the thumbnail direction in addRecordView.
        scrollContainer = (FrameLayout) findViewById(R.id.horizontalScrollView);
        if (scrollContainer == null){
            scrollContainer =  (FrameLayout )findViewById(R.id.scrollView);
        }
        irisContainer = (FrameLayout) findViewById(R.id.iris_container);
        templateView = (RelativeLayout) findViewById(R.id.template_view);
        captureButton = (FloatingActionButton) findViewById(R.id.btnFloatingActionCapture);
        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        noIrisLayout = (LinearLayout) findViewById(R.id.no_iris_layout);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK still finishes with RESULT_OK when nothing was captured; it only shows a
                // toast first. Captured records stay in SearchRecords.records for the caller.
                if(SearchRecords.records.size() == 0){

                    Toast.makeText(IrisCaptureActivity.this, R.string.no_irises_captured, Toast.LENGTH_LONG).show();
                }

                setResult(RESULT_OK);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final NIrisView view = new NIrisView(IrisCaptureActivity.this);
        irisContainer.addView(view);

        subject = null;

        // The client is limited to iris scanners and initialized before any capture, and a scanner
        // that is already present is cancelled so it starts idle.
        biometricClient = new NBiometricClient();
        biometricClient.setUseDeviceManager(true);
        biometricClient.getDeviceManager().setDeviceTypes(EnumSet.of(NDeviceType.IRIS_SCANNER));
        biometricClient.initialize();

        if (findIrisScanner() != null) {
            findIrisScanner().cancel();
            AppLogger. logInfo(logTag, "Cancel Capturing");
        }
        biometricClient.getDeviceManager().getDevices().addCollectionChangeListener(this);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    restartCapture();

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilds the thumbnails from the shared list, so records kept across a stop or added
        // elsewhere are shown again.
        refreshRecordViews();
        updateVisibility();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // The scanner cancel runs on a new thread instead of the UI thread, and any exception it
        // throws is only logged.
        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (findIrisScanner().isAvailable()) {
                        findIrisScanner().cancel();
                    }
                } catch (Exception ex) {
                    AppLogger. logInfo(logTag, ex.toString());
                }
            }
        };
        Thread t = new Thread(cancelRunnable);
        t.start();
    }
}
