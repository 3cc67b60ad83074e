/*
 * Shows a vertical list of entries read from the licenses XML resource, with dividers between
 * them, and sets up the toolbar once the host activity exists.
 */
package com.mivevex.artistapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.XmlListAdapter;
import com.mivevex.artistapp.R;

import decoration.DividerItemDecoration;

public class LegalFragment extends BaseFragment {

    @BindView(R.id.licenses)
    RecyclerView mRecycler;

    // BaseFragment overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal_fragment, container, false);
        // Binding has to come before mRecycler is used, because this call is what fills that field
        // from the inflated view.
        ButterKnife.bind(this, view);

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecycler.setAdapter(new XmlListAdapter(getContext(), R.xml.licenses));
        mRecycler.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.shared_divider));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs in onActivityCreated so that the host activity's onCreate has finished before
        // its toolbar is configured.
        getBaseActivity().setupToolbar(R.id.toolbar, true);
    }
}
