// Stand-in for Fresco's SimpleDraweeView (its image pipeline needs native libraries):
// an ImageView that shows local images given as "res:///<id>" or "file://<path>" URIs.
// Remote images are not fetched.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURI(String uri) {
        if (uri == null) {
            setImageDrawable(null);
        } else if (uri.startsWith("res:///")) {
            setImageResource(Integer.parseInt(uri.substring("res:///".length())));
        } else if (uri.startsWith("file://")) {
            setImageBitmap(BitmapFactory.decodeFile(Uri.parse(uri).getPath()));
        } else if (uri.startsWith("/")) {
            setImageBitmap(BitmapFactory.decodeFile(uri));
        }
    }
}
