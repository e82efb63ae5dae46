/*
 * Hands an AutoCompleteTextView the picked row typed as an ActiveUserView; all list handling stays
 * in ActiveUserAdapter.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;

import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;

import java.util.List;

/**
 * ActiveUserAdapter for an AutoCompleteTextView: the picked row is handed back as the user.
 */
public class ActiveUserAutoCompleteAdapter extends ActiveUserAdapter {

    public ActiveUserAutoCompleteAdapter(Context context, List<ActiveUserView> users) {
        super(context, users);
    }

    @Override
    public ActiveUserView getItem(int position) {
        // The cast assumes every item the superclass holds is an ActiveUserView.
        return (ActiveUserView) super.getItem(position);
    }
}
