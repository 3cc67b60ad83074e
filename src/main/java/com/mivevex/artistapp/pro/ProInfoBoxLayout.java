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
import com.mivevex.artistapp.ResourceIds;

/**
 * Box on the pro info screen showing an image, a title and a body text.
 */
public class ProInfoBoxLayout extends FrameLayout
{
    @BindView ImageView mImageView;
    @BindView TextView mTitleView;
    @BindView TextView mBodyView;

    /**
     * Image, title and body come from the XML attributes the box is declared with.
     */
    public ProInfoBoxLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs)
    {
        // Children are inflated into this layout before binding, because binding looks them up.
        inflate(getContext(), R.layout.pro_info_box, this);
        ButterKnife.bind(this);

        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, ResourceIds.StyleableIds.proInfoBoxAttrs, 0, 0);

        mImageView.setImageDrawable(array.getDrawable(1));
        mTitleView.setText(array.getText(2));
        mBodyView.setText(array.getText(0));
        // A TypedArray must be recycled once read and not used afterwards.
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
