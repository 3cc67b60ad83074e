/*
 * Compound view that inflates an image, title and body layout into itself and fills them from the
 * XML attributes image, title and body; code can later replace the body text.
 */
package com.mivevex.artistapp.pro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.artistapp.R;

/**
 * Box on the pro info screen showing an image, a title and a body text.
 */
public class ProInfoBoxLayout extends FrameLayout
{
    @BindView(R.id.image) ImageView mImageView;
    @BindView(R.id.title) TextView mTitleView;
    @BindView(R.id.body) TextView mBodyView;

    public ProInfoBoxLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs)
    {
        // Inflation must come before binding and reading attributes, because the bound views exist
        // only after inflate adds them to this layout.
        inflate(getContext(), R.layout.pro_info_box, this);
        ButterKnife.bind(this);

        // An attribute left out in XML yields null, which clears the image or leaves the text
        // empty; recycle returns the array once all three values are read.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ProInfoBoxLayout, 0, 0);

        mImageView.setImageDrawable(array.getDrawable(R.styleable.ProInfoBoxLayout_image));
        mTitleView.setText(array.getText(R.styleable.ProInfoBoxLayout_title));
        mBodyView.setText(array.getText(R.styleable.ProInfoBoxLayout_body));
        array.recycle();
    }

    /**
     * Updates the body text shown in the view.
     */
    void setBodyText(String text)
    {
        mBodyView.setText(text);
    }
}
