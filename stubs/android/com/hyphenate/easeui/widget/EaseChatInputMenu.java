// Stand-in for EaseUI's EaseChatInputMenu (EaseUI is not served here): picture and location buttons,
// a text field and a send button in one row.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EaseChatInputMenu extends LinearLayout {
    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        void onExtendMenuItemClick(int itemId);
    }

    public static final int ITEM_PICTURE = 2;
    public static final int ITEM_LOCATION = 3;
    private final EditText editText;
    private ChatInputMenuListener listener;

    /**
     * This row of fixed buttons is built in the constructor, while EaseUI's menu needs init()
     * first and shows only the extend items registered on it.
     */
    public EaseChatInputMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        addButton("图片", v -> { if (listener != null) listener.onExtendMenuItemClick(ITEM_PICTURE); });
        addButton("位置", v -> { if (listener != null) listener.onExtendMenuItemClick(ITEM_LOCATION); });
        editText = new EditText(context);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton("发送", v -> {
            String text = editText.getText().toString();
            if (text.trim().isEmpty() || listener == null) return;
            editText.setText("");
            listener.onSendMessage(text);
        });
    }

    private void addButton(String label, OnClickListener click) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setOnClickListener(click);
        addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }
}
