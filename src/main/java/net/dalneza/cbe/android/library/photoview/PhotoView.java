/*
 * Has only the constructor that layout inflation uses, so it is created from XML layouts, not from
 * code with a Context alone.
 */
package net.dalneza.cbe.android.library.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for question pictures, usable as an XML tag; it adds no behaviour of its own.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
