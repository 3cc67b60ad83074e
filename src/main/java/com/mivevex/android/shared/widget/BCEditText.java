/*
 * EditText that reports every selection change, as start and end offsets, to an optional listener
 * set through setSelectionChangeListener.
 */
package com.mivevex.android.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BCEditText extends EditText {
	protected SelectionChangeListener selectionListener;

	public interface SelectionChangeListener {
		void onSelectionRangeChanged(int start, int end);
	}

	public BCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectionChangeListener(SelectionChangeListener listener) {
		this.selectionListener = listener;
	}

	@Override
	protected void onSelectionChanged(int start, int end) {
		// Without a listener the change is simply ignored.
		if (this.selectionListener != null)
			this.selectionListener.onSelectionRangeChanged(start, end);
	}
}
