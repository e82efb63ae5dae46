/*
 * Shows a dialog listing stored templates for the identification type given in the arguments. It
 * loads them off the UI thread and reports the ones the user ticks. onCreate reads the arguments,
 * and onCreateView builds the horizontal list and buttons and starts a LoadTemplatesTask; each
 * toggle of the 'load similar' box starts another one. The task empties templates and
 * selectedPositions on the UI thread and queries the data service in the background. It then
 * refills templates and the adapter's own list from the same result. selectedPositions holds
 * adapter positions, which the OK button maps back into templates.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.MainController;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

import java.util.ArrayList;
import java.util.List;

public class TemplateHistoryDialog extends DialogFragment {
    private static final String TAG = "g";
    /**
     * Adapter positions of ticked rows, kept free of duplicates by the row listener; they index
     * templates and adapter.modalities alike because onPostExecute fills both from the same loaded
     * list in the same order.
     */
    private final List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Templates as last loaded; the OK button reads from here, not from the adapter's list.
     */
    private final List<ErrorModality> templates = new ArrayList<>();
    private TemplateAdapter adapter;
    private RecyclerView templateList;
    private TemplateSelectionListener listener;
    private View templateContainer;
    private ProgressBar loadingProgress;
    private View headerView;
    private TextView statusText;
    private CheckBox loadSimilarCheckBox;
    private long userId;
    private int currentTemplates;
    private IdentificationType identificationType;
    
    public void setListener(TemplateSelectionListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three arguments must be set by the caller: IdentificationType.valueOf throws when
        // the stored name is missing or matches no constant.
        userId = getArguments().getLong("userid");
        currentTemplates = getArguments().getInt("current_templates");
        identificationType = IdentificationType.valueOf(getArguments().getString(IdentificationType.class.getSimpleName()));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only Face, Fp and Iris get a title; any other type leaves the dialog untitled.
        if (identificationType == IdentificationType.Face) {
            getDialog().setTitle(getString(R.string.face_template_history));
        } else if (identificationType == IdentificationType.Fp) {
            getDialog().setTitle(getString(R.string.finger_template_history));
        } else if (identificationType == IdentificationType.Iris) {
            getDialog().setTitle(getString(R.string.iris_template_history));
        }
        View v = inflater.inflate(R.layout.dialog_bio_history, container);
        
        templateList = (RecyclerView) v.findViewById(R.id.template_recycler_view);
        templateList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets its own copy, so templates can be refilled without touching what is
        // on screen until onPostExecute copies it over.
        adapter = new TemplateAdapter(new ArrayList<>(templates));
        templateList.setAdapter(adapter);
        
        templateContainer = v.findViewById(R.id.template_container);
        loadingProgress = (ProgressBar) v.findViewById(R.id.loading_templates);
        headerView = v.findViewById(R.id.header_view);
        statusText = (TextView) v.findViewById(R.id.status_text);
        
        loadSimilarCheckBox = (CheckBox) v.findViewById(R.id.chk_load_similar);
        // The 'load similar' box is offered only when there already are current templates,
        // matching the check in startLoading.
        if (currentTemplates > 0) {
            loadSimilarCheckBox.setVisibility(View.VISIBLE);
        } else {
            loadSimilarCheckBox.setVisibility(View.GONE);
        }
        
        // Each toggle reloads the list with the new setting, which also drops every selection.
        loadSimilarCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startLoading();
            }
        });
        
        Button ok = (Button) v.findViewById(R.id.button_ok);
        Button cancel = (Button) v.findViewById(R.id.button_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ErrorModality> selected = new ArrayList<>();
                // Example: ticking the first and then the third row leaves selectedPositions as
                // [0, 2], so selected holds templates 0 and 2 in tick order.
                for (int i : selectedPositions) {
                    selected.add(templates.get(i));
                }
                // Without a listener, as after the system recreates the dialog, nothing is
                // reported. Ticking nothing gives an empty list, not null.
                if (listener != null) {
                    listener.onTemplatesSelected(selected);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // null tells the listener the dialog was cancelled, which it can tell apart
                    // from an OK with nothing ticked.
                    listener.onTemplatesSelected(null);
                }
            }
        });
        startLoading();
        return v;
    }
    
    private void startLoading() {
        // Similar templates are asked for only when a user id other than -1 is set, there are
        // current templates and the box is ticked; e.g. userId 42, currentTemplates 3 and an
        // unticked box give false, so the task sends "-1" instead of the id.
        boolean loadSimilar = userId != -1 && currentTemplates > 0;
        if (currentTemplates > 0) {
            // The box is consulted only when it is visible; with no current templates loadSimilar
            // is already false.
            loadSimilar = loadSimilar & loadSimilarCheckBox.isChecked();
        }
        
        new LoadTemplatesTask(loadSimilar).execute();
    }
    
    public interface TemplateSelectionListener {
        void onTemplatesSelected(List<ErrorModality> templates);
    }
    
    class TemplateAdapter extends RecyclerView.Adapter {
        List<ErrorModality> modalities;
        
        TemplateAdapter(List<ErrorModality> modalities) {
            this.modalities = modalities;
        }
        
        /**
         * Decodes in two passes: the first reads only the dimensions, and the second decodes with
         * a power-of-two sample size so the shorter side comes out at or under 200 pixels.
         * Example: a 1000x600 image gives scale min(5, 3) = 3, the loop goes 1, 2, 4, and the
         * bitmap is 250x150.
         */
        public Bitmap decodeThumbnail(byte[] data) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            final int REQUIRED_SIZE = 200;
            float scale = Math.min((float) o.outWidth / REQUIRED_SIZE, (float) o.outHeight / REQUIRED_SIZE);
            int scaleByPowerOf2 = 1;
            
            // Smallest power of two that brings the image down to about REQUIRED_SIZE
            while (scaleByPowerOf2 < scale) {
                scaleByPowerOf2 *= 2;
            }
            
            o.inSampleSize = scaleByPowerOf2;
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        }
        
        public TemplateViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.template_checkbox_item, parent, false);
            return new TemplateViewHolder(view);
        }
        
        public void bindHolder(TemplateViewHolder holder, int position) {
            ErrorModality modality = modalities.get(position);
            byte[] faceImageData = modality.getImageData();
            // Rows without image data show the noimage drawable stretched to fill the icon.
            if (faceImageData != null) {
                Bitmap faceImage = decodeThumbnail(faceImageData);
                holder.icon.setImageBitmap(faceImage);
                holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.noimage));
                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            
            holder.timeText.setText(DateUtils.TIME_FORMAT.format(modality.getTimeStamp()));
            holder.dateText.setText(DateUtils.DATE_FORMAT.format(modality.getTimeStamp()));
            // Restoring the tick from selectedPositions keeps a recycled row from showing the tick
            // of the row it last displayed.
            holder.checkBox.setChecked(selectedPositions.contains(position));
        }
        
        @Override
        public int getItemCount() {
            return modalities.size();
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TemplateViewHolder) holder, position);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
    
    class TemplateViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        CheckBox checkBox;
        TextView dateText;
        TextView timeText;
        
        public TemplateViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }
        
        private void bindViews(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            checkBox = (CheckBox) v.findViewById(R.id.selectedImg);
            dateText = (TextView) v.findViewById(R.id.error_modality_date);
            timeText = (TextView) v.findViewById(R.id.error_modality_time);
            
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The adapter position is read at click time, not captured at bind time, so a
                    // recycled holder reports whichever row it currently shows.
                    int pos = getAdapterPosition();
                    if (isChecked) {
                        if (!selectedPositions.contains(pos)) {
                            selectedPositions.add(pos);
                        }
                    } else {
                        // The Integer cast makes this remove the value pos; an int argument would
                        // call remove(int index) and drop whatever entry sits at that index.
                        selectedPositions.remove((Integer) pos);
                    }
                }
            });
        }
    }
    
    /**
     * onPreExecute runs on the UI thread, so templates is emptied before the background call runs.
     * onPostExecute fills it, also on the UI thread.
     */
    private class LoadTemplatesTask extends AsyncTask<Void, Void, Void> {
        boolean loadSimilar = true;
        /**
         * Only the background thread fills this list, and onPostExecute reads it after that, so
         * the fragment's shared lists are only changed on the UI thread.
         */
        private final List<ErrorModality> loaded = new ArrayList<>();
        
        public LoadTemplatesTask(boolean loadSimilar) {
            this.loadSimilar = loadSimilar;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            // The user id is sent only when loadSimilar is set, otherwise "-1"; the trailing 0 and
            // 5 are passed unchanged to the data service.
            NCheckServiceObject<List<ErrorModality>> modalitiesR = MainController.getInstance().getDataService().getErrorModalities(String.valueOf(ControlPanelCache.getCurrentId()), loadSimilar ? String.valueOf(userId) : "-1", identificationType, 0, 5);
            // A null result, a code other than Ok or a null value all leave loaded empty, which
            // onPostExecute shows as the no-templates message.
            if (modalitiesR != null && modalitiesR.getCode() == ReturnCode.Ok && modalitiesR.getValue() != null) {
                loaded.addAll(modalitiesR.getValue());
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            headerView.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);
            templateContainer.setVisibility(View.GONE);
            // Emptying both lists together means an OK press during loading indexes nothing and
            // reports an empty list.
            templates.clear();
            selectedPositions.clear();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            templates.clear();
            templates.addAll(loaded);
            // Selections are cleared again so none carries over into the new list.
            selectedPositions.clear();
            // In the empty case templateContainer stays hidden from onPreExecute, and only the
            // header with the status text shows.
            if (templates == null || templates.size() <= 0) {
                headerView.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                statusText.setText(getString(R.string.no_templates_available));
            } else {
                templateList.removeAllViews();
                // The adapter's list is emptied and refilled in place, with a notification after
                // each step, so the RecyclerView drops the old rows before the new ones are
                // inserted.
                adapter.modalities.clear();
                adapter.notifyDataSetChanged();
                adapter.modalities.addAll(templates);
                adapter.notifyItemRangeInserted(0, templates.size());
                headerView.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                templateContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
