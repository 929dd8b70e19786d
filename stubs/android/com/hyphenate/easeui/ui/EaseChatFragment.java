// Stand-in for EaseUI's EaseChatFragment (EaseUI is not served here): the chat with the user given
// as argument "userId". A list of the conversation's messages (text, "[位置]" + address, "[图片]";
// own messages on the right) above the input menu. The location picked with request code 1
// (extras latitude, longitude, address) is sent as a location message. The company's layout holds a
// "chat not available" row under the app's id rl_chat_not, hidden at first.
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import java.util.List;

public class EaseChatFragment extends Fragment implements EMMessageListener {
    protected static final int REQUEST_CODE_MAP = 1;
    protected String toChatUsername;
    protected EMConversation conversation;
    protected EaseChatInputMenu inputMenu;
    protected ListView listView;
    private ArrayAdapter<EMMessage> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built in code here, while EaseUI's own fragment inflates its layout file,
        // so only the list, the hidden "chat not available" row and this input menu exist.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(inflater.getContext());
        root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView chatNot = new TextView(inflater.getContext());
        int chatNotId = getResources().getIdentifier("rl_chat_not", "id", inflater.getContext().getPackageName());
        if (chatNotId != 0) chatNot.setId(chatNotId);
        chatNot.setText("无法发送消息");
        chatNot.setGravity(Gravity.CENTER);
        chatNot.setVisibility(View.GONE);
        root.addView(chatNot, new LinearLayout.LayoutParams(-1, -2));
        inputMenu = new EaseChatInputMenu(inflater.getContext());
        root.addView(inputMenu, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        toChatUsername = args == null ? "" : args.getString("userId", "");
        initView();
        setUpView();
    }

    protected void initView() {
        adapter = new ArrayAdapter<EMMessage>(requireContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                EMMessage m = getItem(position);
                row.setText(EaseCommonUtils.getMessageDigest(m, getContext()));
                row.setGravity((m.direct() == EMMessage.Direct.SEND ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onMsgBubbleClick(adapter.getItem(position)));
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onExtendMenuItemClick(int itemId) {
                chatExtendMenuItemClick(itemId);
            }
        });
    }

    protected void setUpView() {
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, EMConversation.EMConversationType.Chat, true);
        refresh();
    }

    /** Shows the conversation's messages, all read now. */
    protected void refresh() {
        if (conversation == null || adapter == null) return;
        conversation.markAllMessagesAsRead();
        adapter.clear();
        adapter.addAll(conversation.getAllMessages());
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(this);
        refresh();
    }

    @Override
    public void onStop() {
        EMClient.getInstance().chatManager().removeMessageListener(this);
        super.onStop();
    }

    /** A tapped message; true when handled. The stand-in has nothing of its own to show. */
    public boolean onMsgBubbleClick(EMMessage message) {
        return false;
    }

    /** A tapped input-menu item (2 picture, 3 location); true when handled. */
    public boolean chatExtendMenuItemClick(int itemId) {
        return false;
    }

    protected void sendTextMessage(String content) {
        sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
    }

    protected void sendLocationMessage(double latitude, double longitude, String address) {
        sendMessage(EMMessage.createLocationSendMessage(latitude, longitude, address, toChatUsername));
    }

    protected void sendImageMessage(String imagePath) {
        EMMessage m = imagePath == null ? null : EMMessage.createImageSendMessage(imagePath, false, toChatUsername);
        if (m == null) Toast.makeText(getActivity(), "找不到图片", Toast.LENGTH_SHORT).show();
        else sendMessage(m);
    }

    /** Sends the picture at a file path or a media-store content URI. */
    protected void sendPicByUri(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            sendImageMessage(uri.getPath());
            return;
        }
        String path = null;
        try (Cursor c = requireContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) path = c.getString(0);
        }
        sendImageMessage(path);
    }

    protected void sendMessage(EMMessage message) {
        EMClient.getInstance().chatManager().sendMessage(message);
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MAP && resultCode == Activity.RESULT_OK && data != null) {
            String address = data.getStringExtra("address");
            if (address == null || address.isEmpty()) {
                Toast.makeText(getActivity(), "无法获取到您的位置信息！", Toast.LENGTH_SHORT).show();
            } else {
                sendLocationMessage(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), address);
            }
        }
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        for (EMMessage m : messages) {
            if (toChatUsername.equals(m.getFrom()) && getActivity() != null) {
                getActivity().runOnUiThread(this::refresh);
                return;
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
    }
}
