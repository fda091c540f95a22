package com.a.a;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Stand-in for an image loader known here only by its shrunk name: c_2.a(context).a(resId)
 * .a(view) decodes the drawable resource and puts it into the view as a bitmap, so the view
 * holds a BitmapDrawable.
 */
public class c_2 {
    private final Context context;
    private Integer resourceId;

    private c_2(Context context) {
        this.context = context;
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    public c_2 a(Integer resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public void a(ImageView imageView) {
        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
