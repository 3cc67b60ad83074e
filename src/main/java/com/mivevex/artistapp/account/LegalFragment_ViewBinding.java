/*
 * Fills LegalFragment's mRecycler from the given view by id, throwing if the view is missing or is
 * not a RecyclerView; unbind clears the field again and throws if called a second time.
 */
package com.mivevex.artistapp.account;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import butterknife.internal.Utils;

public class LegalFragment_ViewBinding implements Unbinder {
    private LegalFragment target;

    public LegalFragment_ViewBinding(LegalFragment target, View source) {
        this.target = target;

        target.mRecycler = Utils.findRequiredViewAsType(source, R.id.licenses, "field 'mRecycler'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        LegalFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecycler = null;
    }
}
