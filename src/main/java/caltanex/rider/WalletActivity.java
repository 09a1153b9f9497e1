/*
 * Fetches the signed-in customer's wallet history once, when the screen is created, and lists it.
 * postForData sends the session params, and only an accepted answer reaches the callback, which
 * wraps each array entry in a WalletModel and hands the list to RechargeAdapter.
 */
package caltanex.rider;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.android.volley.Response;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import caltanex.rider.adapter.RechargeAdapter;
import caltanex.rider.model.WalletModel;

import static caltanex.rider.util.CommonMethods.postForData;
import static caltanex.rider.util.CommonMethods.sessionParams;

/** The signed-in customer's wallet transactions. */
public class WalletActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so that the later callback can set its adapter; until then the screen shows an
        // empty list.
        final ListView list = new ListView(this);
        setContentView(list);
        postForData(this, "/admin/customerapi/wallethistory", sessionParams(this), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray data) {
                List<WalletModel> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    items.add(new WalletModel(data.optJSONObject(i)));
                }
                list.setAdapter(new RechargeAdapter(WalletActivity.this, items));
            }
        });
    }
}
