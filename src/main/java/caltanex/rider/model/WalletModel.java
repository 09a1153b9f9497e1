/*
 * Holds one wallet transaction as strings copied from a JSON object at construction; the getters
 * only read them back, and amounts and dates stay unparsed text.
 */
package caltanex.rider.model;

import org.json.JSONObject;

/** One wallet transaction of the customer API's wallet history. */
public class WalletModel {
    private String transaction_type, payment_amount, user_type, transfered_to_user_type, transfered_to_user_id, created_dt;

    /**
     * A key the entry lacks becomes an empty string, and a numeric value such as an amount comes
     * back as its text form.
     */
    public WalletModel(JSONObject item) {
        transaction_type = item.optString("transaction_type");
        payment_amount = item.optString("payment_amount");
        user_type = item.optString("user_type");
        transfered_to_user_type = item.optString("transfered_to_user_type");
        transfered_to_user_id = item.optString("transfered_to_user_id");
        created_dt = item.optString("created_dt");
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public String getPayment_amount() {
        return payment_amount;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getTransfered_to_user_type() {
        return transfered_to_user_type;
    }

    public String getTransfered_to_user_id() {
        return transfered_to_user_id;
    }

    public String getCreated_dt() {
        return created_dt;
    }
}
