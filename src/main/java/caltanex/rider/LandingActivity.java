/*
 * Shows the post-sign-up menu as a list. Its rows come from the menu_items string array, paired by
 * position with the wallet and chat icons, and a tap opens the wallet for row 0 and the chat for
 * any other row.
 */
package caltanex.rider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import caltanex.rider.adapter.MenuListAdapter;

/** The screen after sign-up: its menu opens the wallet and the chat. */
public class LandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView menu = new ListView(this);
        setContentView(menu);
        menu.setAdapter(new MenuListAdapter(this, Arrays.asList(getResources().getStringArray(R.array.menu_items)),
                Arrays.asList(R.drawable.ic_wallet, R.drawable.ic_chat)));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only position 0 is tested, so every row after the first opens the chat.
                startActivity(new Intent(LandingActivity.this, position == 0 ? WalletActivity.class : ChatActivity.class));
            }
        });
    }
}
