/*
 * Lists wallet transactions, one row per WalletModel, showing a signed YER amount, a label for how
 * the money moved, and the creation date. getView reuses recycled rows through a ViewHolder and
 * chooses the sign and label from the transaction type string. For transfers, the sign also
 * depends on the sender and recipient user types and on whether the recipient id matches the
 * stored customer_id. The date is formatted by one of two CommonMethods helpers, chosen by the
 * stored app_language preference.
 */
package caltanex.rider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import caltanex.rider.R;
import caltanex.rider.model.WalletModel;
import caltanex.rider.util.CommonMethods;
import caltanex.rider.util.PrefsHelper;

public class RechargeAdapter extends BaseAdapter {
    private Context context;
    private PrefsHelper mHelper;
    private List<WalletModel> dataList;
    /**
     * Created once from the context and reused for every row.
     */
    private LayoutInflater inflater;

    public RechargeAdapter(Context context, List<WalletModel> dataList) {
        this.context = context;
        this.dataList = dataList;
        mHelper = new PrefsHelper(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the WalletModel.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A row is inflated only when no recycled view is given. Its holder is then stored as the
        // tag and read back on later calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recharge_list_items, null);
            holder = new ViewHolder();
            holder.amount = convertView.findViewById(R.id.balance);
            holder.rechargeDate = convertView.findViewById(R.id.redeem_date);
            holder.rechargeThrough = convertView.findViewById(R.id.through_voucher);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The font is reapplied on every bind, whether the row is new or recycled.
        holder.amount.setTypeface(CommonMethods.headerFont(context));
        holder.rechargeDate.setTypeface(CommonMethods.headerFont(context));
        holder.rechargeThrough.setTypeface(CommonMethods.headerFont(context));

        // Each type check is a separate if, and a type other than "1" to "6" sets neither the
        // amount nor the label. Types "1", "2", "5" and "6" all show a positive amount.
        if (dataList.get(i).getTransaction_type().equals("1")) {
            holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            holder.rechargeThrough.setText(context.getString(R.string.through_voucher));
        }

        if (dataList.get(i).getTransaction_type().equals("2")) {
            holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            holder.rechargeThrough.setText(context.getString(R.string.for_driver_cash));
        }

        if (dataList.get(i).getTransaction_type().equals("3")) {
            // Type "3" is the only non-transfer type shown as a deduction.
            holder.amount.setText("-YER " + dataList.get(i).getPayment_amount());
            holder.rechargeThrough.setText(context.getString(R.string.for_appointment));
        }

        if (dataList.get(i).getTransaction_type().equals("4")) {
            // For a transfer, user type "1" sending to type "2" shows as positive. For type "2"
            // sending to type "2", the sign depends on the recipient id: recipient "15" with
            // stored customer_id "15" gives "YER 200", and any other recipient gives "-YER 200".
            // Type "2" sending to type "1" is negative, and any other combination leaves the
            // amount text as it was.
            if (dataList.get(i).getUser_type().equals("1") && dataList.get(i).getTransfered_to_user_type().equals("2")) {
                holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            } else if (dataList.get(i).getUser_type().equals("2") && dataList.get(i).getTransfered_to_user_type().equals("2") && dataList.get(i).getTransfered_to_user_id().equals(mHelper.getPref("customer_id", ""))) {
                holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            } else if (dataList.get(i).getUser_type().equals("2") && dataList.get(i).getTransfered_to_user_type().equals("2") && !dataList.get(i).getTransfered_to_user_id().equals(mHelper.getPref("customer_id", ""))) {
                holder.amount.setText("-YER " + dataList.get(i).getPayment_amount());
            } else if (dataList.get(i).getUser_type().equals("2") && dataList.get(i).getTransfered_to_user_type().equals("1")) {
                holder.amount.setText("-YER " + dataList.get(i).getPayment_amount());
            }
            // The transfer label is set whichever sign branch matched, or if none did.
            holder.rechargeThrough.setText(context.getString(R.string.transfer));
        }

        if (dataList.get(i).getTransaction_type().equals("5")) {
            holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            holder.rechargeThrough.setText(context.getString(R.string.points_for_km));
        }

        if (dataList.get(i).getTransaction_type().equals("6")) {
            holder.amount.setText("YER " + dataList.get(i).getPayment_amount());
            holder.rechargeThrough.setText(context.getString(R.string.points_for_ride));
        }

        // Only "ar" selects changedDateWithMonth; any other value, including the empty default,
        // uses getConvertedDate.
        if (mHelper.getPref("app_language", "").equals("ar")) {
            holder.rechargeDate.setText(CommonMethods.changedDateWithMonth(dataList.get(i).getCreated_dt()));
        } else {
            holder.rechargeDate.setText(CommonMethods.getConvertedDate(dataList.get(i).getCreated_dt()));
        }
        return convertView;
    }

    /**
     * Holds the three text views of one recharge row.
     */
    class ViewHolder {
        TextView amount;
        TextView rechargeDate;
        TextView rechargeThrough;
    }

}
