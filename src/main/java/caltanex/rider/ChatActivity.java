/*
 * Builds the chat screen in code, with a message list above a text field and a send button, and
 * keeps the list in step with the server through loadMessages. Opening the screen loads the
 * history once. A send posts the trimmed text along with the session params. Only after the server
 * accepts it does the send clear the field and reload the whole history, so the list shows the
 * server's order, not a local append.
 */
package caltanex.rider;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import caltanex.rider.adapter.ChatAdapter;
import caltanex.rider.model.ChatModel;

import static caltanex.rider.util.CommonMethods.postForData;
import static caltanex.rider.util.CommonMethods.sessionParams;

/** The customer's chat with the driver: the messages, and a field to send one. */
public class ChatActivity extends AppCompatActivity {
    /**
     * Kept as a field because the callback in loadMessages replaces its adapter long after
     * onCreate has returned.
     */
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        final EditText message = new EditText(this);
        message.setHint(R.string.type_message);
        Button send = new Button(this);
        send.setText(R.string.send);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the list take all the height that the field and button
        // leave, which keeps them at the bottom.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(message);
        layout.addView(send);
        setContentView(layout);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = message.getText().toString().trim();
                // Blank or all-space text sends nothing, and "  hi " goes as "hi".
                if (!text.isEmpty()) {
                    HashMap<String, String> params = sessionParams(ChatActivity.this);
                    params.put("message", text);
                    params.put("user_type", "2");
                    postForData(ChatActivity.this, "/admin/customerapi/sendmessage", params, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray data) {
                            // Clearing waits for an accepted answer, so a refused or failed send
                            // keeps the typed text for another try.
                            message.setText("");
                            loadMessages();
                        }
                    });
                }
            }
        });
        // The first load's answer arrives later on the main thread, so the list starts empty.
        loadMessages();
    }

    /**
     * Each call builds a new adapter from the full answer and drops what was shown before; an
     * empty array leaves the list empty.
     */
    private void loadMessages() {
        postForData(this, "/admin/customerapi/chathistory", sessionParams(this), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray data) {
                List<ChatModel> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    items.add(new ChatModel(data.optJSONObject(i)));
                }
                list.setAdapter(new ChatAdapter(ChatActivity.this, items));
            }
        });
    }
}
