/*
 * Renders a chat conversation as a list, one row per ChatModel, showing each message in either a
 * right-hand or a left-hand bubble. getView inflates a row, binds its views through a ViewHolder
 * built by createViewHolder, and picks the side from the message's user type. Right-hand rows take
 * the name and picture from stored PrefsHelper preferences, while left-hand rows take them from
 * the message itself. Pictures are loaded with Glide from server media paths, and getLocalTime
 * turns each UTC timestamp into a local clock time.
 */
package caltanex.rider.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import caltanex.rider.R;
import caltanex.rider.model.ChatModel;
import caltanex.rider.util.PrefsHelper;

import static caltanex.rider.util.CommonMethods.serverUrl;

public class ChatAdapter extends BaseAdapter {
    private Activity context;
    private static final String TAG = ChatAdapter.class.getName();
    /**
     * The list is held by reference, not copied, so the count and rows reflect whatever it
     * contains when the list view asks.
     */
    private List<ChatModel> mList;
    private PrefsHelper mHelper;

    public ChatAdapter(Activity context, List<ChatModel> myList) {
        super();
        this.context = context;
        this.mList = myList;
        // Supplies the stored "name" and "profile_pic" values used for outgoing rows.
        mHelper = new PrefsHelper(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay attached to a message if the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are always inflated fresh; convertView is not reused
        if (view == null) {
            view = vi.inflate(R.layout.list_item_message, null);
            holder = createViewHolder(view);
            // The holder is stored as the tag, but this method only reads it through the local
            // variable.
            view.setTag(holder);
        }

        // User type "2" marks a message as outgoing, and any other value puts it on the left. A
        // null user type would throw here.
        boolean isOutgoing = mList.get(position).getUserType().equals("2");

        // Logged at error level, with the position in the log tag.
        Log.e("is message send by me " + position, "" + isOutgoing);

        if (isOutgoing){
            // Both visibilities are set in each branch so only one bubble shows per row.
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftLayout.setVisibility(View.GONE);

            holder.rightMessage.setText(mList.get(position).getMessage());
            holder.userName.setText(mHelper.getPref("name",""));
            holder.messageDate.setText(getLocalTime(mList.get(position).getChatTime()));

            // The URL is the customer media path followed by the stored picture file name, so with
            // no stored name the bare path is requested. The placeholder shows until the load
            // completes.
            Glide.with(context).load(serverUrl("/admin/public/media/customer/") + mHelper.getPref("profile_pic",""))
                    .placeholder(R.drawable.default_user_pic).crossFade().into(holder.rightUserImage);
        }else {
            holder.leftLayout.setVisibility(View.VISIBLE);
            holder.rightLayout.setVisibility(View.GONE);

            holder.leftMessage.setText(mList.get(position).getMessage());
            holder.leftUserName.setText(mList.get(position).getUserName());
            holder.leftMessageDate.setText(getLocalTime(mList.get(position).getChatTime()));

            // The sender picture comes from the driver media path followed by the message's own
            // user image name.
            Glide.with(context).load(serverUrl("/admin/public/media/driver/")+mList.get(position).getUserImage())
                    .placeholder(R.drawable.default_user_pic).crossFade().into(holder.leftUserImage);
        }

        return view;
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.leftMessage = v.findViewById(R.id.left_message);
        holder.rightMessage = v.findViewById(R.id.right_message);
        holder.leftMessageDate = v.findViewById(R.id.left_message_date);
        holder.messageDate = v.findViewById(R.id.message_date);
        holder.userName = v.findViewById(R.id.user_name);
        holder.leftUserName = v.findViewById(R.id.left_user_name);
        holder.leftLayout = v.findViewById(R.id.left_layout);
        holder.rightLayout = v.findViewById(R.id.right_layout);
        holder.leftUserImage = v.findViewById(R.id.left_user_image);
        holder.rightUserImage = v.findViewById(R.id.right_user_image);

        return holder;
    }

    /**
     * Caches the lookups for one row's views, with a separate message, date, name and image view
     * for each side.
     */
    private static class ViewHolder {
        TextView leftMessage;
        TextView rightMessage;
        TextView leftMessageDate;
        TextView messageDate;
        TextView userName;
        TextView leftUserName;
        RelativeLayout leftLayout;
        RelativeLayout rightLayout;
        ImageView rightUserImage;
        ImageView leftUserImage;
    }

    // Converts a UTC "yyyy-MM-dd HH:mm:ss" timestamp to a local "hh:mm a" time
    public String getLocalTime(String time) {
        String dateStr = time;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = df.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Parsing as UTC and then formatting in the default zone shifts the clock by the device
        // offset, so 06:30:00 UTC on a UTC+3 device becomes 09:30:00.
        df.setTimeZone(TimeZone.getDefault());
        String formattedDate = df.format(date);
        // Splitting on whitespace gives the date as the first token and the HH:mm:ss time as the
        // second, which is kept.
        StringTokenizer tk = new StringTokenizer(formattedDate);
        tk.nextToken();
        String mTime = tk.nextToken();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
        try {

            // The 24-hour time is reparsed as hh:mm:ss and formatted with an AM/PM marker, so
            // "09:30:00" becomes "09:30 AM" in an English locale.
            Date dt = sdf.parse(mTime);
            dateStr = sdfs.format(dt);
            System.out.println("Time Display: " + sdfs.format(dt));
            System.out.println("Time Display Start time: " + dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If this second parse fails, the original input string is returned unchanged.
        return dateStr;
    }
}
