/*
 * Text view that turns chosen phrases of its own text into clickable, colored spans. The phrases
 * arrive as one string split on '|', either from a layout attribute or set later. highlightLinks
 * finds each phrase in the trimmed text and attaches a span that reports the phrase and its
 * position to the registered listener. It then installs a link movement method so that taps reach
 * the spans.
 */
package com.privevex.user.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

public class MyAutoLinkStyleTextView extends AppCompatTextView {
    private int linkColor = Color.parseColor("#f23218");
    private boolean underlineLinks = true;
    private String linkColors = null;
    private OnLinkClickListener clickListener;
    private String defaultText;

    public MyAutoLinkStyleTextView(Context context) {
        this(context, null);
    }

    public MyAutoLinkStyleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyAutoLinkStyleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Attributes are read by index: 0 is the color list, 1 the underline flag and 2 the phrase
        // list. The superclass constructor has already set the XML text, so highlighting can run
        // here.
        TypedArray a = context.obtainStyledAttributes(attrs, com.yqtravel.user.R.styleable.MyAutoLinkStyleTextView, defStyle, 0);
        defaultText = a.getString(2);
        linkColors = a.getString(0);
        underlineLinks = a.getBoolean(1, underlineLinks);
        highlightLinks();
        a.recycle();
    }

    public void highlightLinks() {
        if (TextUtils.isEmpty(defaultText))
            return;
        // A phrase list such as Terms|Privacy gives two phrases, and the listener receives their
        // positions as 0 and 1.
        final String[] texts = defaultText.split("\\|");
        // Trimming matters because the span offsets are taken from the trimmed text that is set
        // back on the view.
        String text = getText().toString().trim();
        SpannableString spannableString = new SpannableString(text);
        if (TextUtils.isEmpty(spannableString)) {
            return;
        }
        for (int i = 0; i < texts.length; i++) {
            // A phrase absent from the text gets no span. For a phrase that is present, only its
            // first occurrence is linked.
            if (!text.contains(texts[i])) {
                continue;
            }
            final int index = i;
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (clickListener != null)
                        clickListener.onLinkClick(widget, texts[index], index);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // linkColors is read at each draw, so a later setDefaultColor changes existing
                    // spans when they are next redrawn.
                    if (!TextUtils.isEmpty(linkColors)) {
                        // With one color per phrase, each span uses its own color. Otherwise every
                        // span uses the first color, so #ff0000|#00ff00 colors two phrases
                        // separately while #ff0000 alone colors both.
                        String[] colors = linkColors.split("\\|");
                        if (colors.length == texts.length) {
                            linkColor = Color.parseColor(colors[index]);
                        } else {
                            linkColor = Color.parseColor(colors[0]);
                        }
                    }
                    ds.setColor(linkColor);
                    ds.setUnderlineText(underlineLinks);
                }

            }, getText().toString().trim().indexOf(texts[i]), getText().toString().trim().indexOf(texts[i]) + texts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannableString);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnClickCallBack(OnLinkClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnLinkClickListener {
        /**
         * 返回点击的TextView、所点击的文字和它是第几个
         */
        void onLinkClick(View textview, String urltext, int position);
    }

    /**
     * Changing the phrases does not rebuild the spans, so call highlightLinks afterwards.
     */
    public void setDefaultTextValue(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setDefaultColor(String linkColors) {
        this.linkColors = linkColors;
    }
}
