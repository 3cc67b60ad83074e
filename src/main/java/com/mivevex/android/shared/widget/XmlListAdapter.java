/*
 * Builds a RecyclerView adapter over license entries collected by LegalLicenses from a default XML
 * resource and, when extraXml is nonzero, from a second one. The constructor takes the entry list,
 * then closes each resource parser it handed over. Each row shows an entry's name; a click opens
 * an AlertDialog with the name as title and the entry text as message.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import com.mivevex.shared.LegalLicenses;

//lists entries parsed from a default xml resource plus an optional extra one; tapping an entry shows its text in a dialog
public class XmlListAdapter extends RecyclerView.Adapter<XmlListAdapter.ItemViewHolder> {

	private List<LegalLicenses.License> options;

	public XmlListAdapter(Context context, int extraXml) {
		LegalLicenses legal = new LegalLicenses();
		legal.addParser(context.getResources().getXml(R.xml.default_licenses));
		// 0 is never a valid resource id, so it stands for no extra resource.
		if (extraXml != 0) {
			legal.addParser(context.getResources().getXml(extraXml));
		}
		options = legal.getLicenses();
		// Only XmlResourceParser instances are closed; other parser types are left open.
		for (XmlPullParser parser : legal.getParsers()) {
			if (parser instanceof XmlResourceParser) {
				((XmlResourceParser)parser).close();
			}
		}
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.xml_list_item, parent, false);
		return new ItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindItem(holder, position);
	}

	public void bindItem(ItemViewHolder holder, int position) {
		// Positions index the list directly; there is no header row.
		LegalLicenses.License option = options.get(position);
		holder.bind(option);
	}

	@Override
	public int getItemCount() {
		return options.size();
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * Set in bind and read in onClick, so a reused holder opens the dialog for the entry it
		 * last showed.
		 */
		private LegalLicenses.License info;

		public ItemViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		public void bind(LegalLicenses.License info) {
			this.info = info;
			((android.widget.TextView)itemView.findViewById(R.id.text)).setText(info.name);
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(v.getContext())
				.setTitle(info.name)
				.setMessage(info.text)
				.show();
		}
	}
}
