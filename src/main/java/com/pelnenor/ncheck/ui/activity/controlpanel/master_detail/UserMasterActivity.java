package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.ui.activity.controlpanel.BaseControlPanelActivity;

/**
 * The user list with a search box (UserMasterFragment); a tap (or Add) opens UserDetailFragment
 * for that user. The detail's photo requests (0: camera, 4: file) come back here and are handed on.
 */
public class UserMasterActivity extends BaseControlPanelActivity implements UserMasterFragment.UserSelectionListener {
    private static final String KEY = "UserId";

    public UserMasterActivity() {
        super(KEY);
    }

    private UserMasterFragment masterFragment;
    private UserDetailFragment detailFragment;
    private EditText searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDetail(KEY)) {
            detailFragment = new UserDetailFragment();
            showDetail(detailFragment);
        } else {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            searchText = new EditText(this);
            searchText.setSingleLine();
            searchText.setHint(android.R.string.search_go);
            layout.addView(searchText);
            FrameLayout container = new FrameLayout(this);
            container.setId(View.generateViewId());
            layout.addView(container);
            setContentView(layout);

            masterFragment = new UserMasterFragment();
            masterFragment.setUserSelectionListener(this);
            getFragmentManager().beginTransaction().replace(container.getId(), masterFragment).commit();
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    masterFragment.filterUsers(s.toString());
                }
            });
        }
    }

    @Override
    public void onUserSelected(long userId) {
        openDetail(KEY, userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL && detailFragment == null) {
            if (resultCode == RESULT_OK) {
                masterFragment.refresh(searchText.getText().toString());
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            detailFragment.setPhoto((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            detailFragment.loadPhotoFromFile(data.getStringExtra("file"));
        }
    }
}
