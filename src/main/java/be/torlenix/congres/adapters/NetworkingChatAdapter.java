/*
 * Keeps an in-memory list of chat messages and shows each one as a colored bubble with a pointer
 * triangle on one side. Messages written by the user id given to the constructor sit on one side
 * in the interactive color, and all other messages sit on the other side in the networking_chat
 * resource color. Each of remove, clear and addAll changes the list and then calls
 * notifyDataSetChanged so the list view redraws.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.models.mainmodels.MMChatModel;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.DateUtils.Type;
import be.torlenix.congres.widgets.TriangleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class NetworkingChatAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MMChatModel> list;
    private int mUserId;
    private Context context;

    private String timeZone;

    private int messageColorLeft;
    private int messageColorRight;

    static class ViewHolder {
        TriangleView left;
        TextView text;
        TextView date;
        TriangleView right;
        View spaceLeft;
        View spaceRight;
    }

    /**
     * otherUserId becomes mUserId, the author id that getView compares against to pick the bubble
     * side.
     */
    public NetworkingChatAdapter(Context context, int otherUserId, int interactiveColor, String timeZone) {
        mInflater = LayoutInflater.from(context);
        list = new ArrayList<MMChatModel>();
        mUserId = otherUserId;
        this.context = context;
        messageColorLeft = interactiveColor;
        messageColorRight = context.getResources().getColor(R.color.networking_chat);
        this.timeZone = timeZone;
    }

    public int getCount() {
        return list != null ? list.size() : 0;
    }

    public MMBasemodel getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View rowView = convertView;

        // A recycled convertView keeps the ViewHolder from its first inflation, so findViewById
        // runs only once per row view.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.networking_chat_row, parent, false);

            holder = new ViewHolder();
            holder.left = (TriangleView) rowView.findViewById(R.id.triangle_left);
            holder.text = (TextView) rowView.findViewById(R.id.networking_row_text);
            holder.date = (TextView) rowView.findViewById(R.id.networking_row_date);
            holder.right = (TriangleView) rowView.findViewById(R.id.triangle_right);
            holder.spaceLeft = rowView.findViewById(R.id.space_left);
            holder.spaceRight = rowView.findViewById(R.id.space_right);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        MMBasemodel current = list.get(position);

        holder.text.setText(current.getText());

        // getCreated is passed to new Date(long), so it is read as milliseconds since the epoch.
        final Date date = new Date(current.getCreated());
        // The time is lowercased and stripped of dots, the same cleanup the event dates use.
        holder.date.setText(DateUtils.format(context, Type.CHAT, date, true, timeZone, Global.currentLanguage).toLowerCase().replaceAll("\\.", ""));

        // Both branches set every visibility and color, so a recycled row never keeps the
        // alignment of an earlier message. The hidden triangle container is INVISIBLE, so it keeps
        // its layout space, while the space views are GONE or VISIBLE to push the bubble to one
        // side.
        if (current.getAuthorId() == mUserId) {
            ((View) holder.left.getParent()).setVisibility(View.VISIBLE);
            ((View) holder.right.getParent()).setVisibility(View.INVISIBLE);
            holder.spaceLeft.setVisibility(View.GONE);
            holder.spaceRight.setVisibility(View.VISIBLE);
            holder.left.setPaintColor(messageColorLeft);
            ((View) holder.text.getParent()).setBackgroundColor(messageColorLeft);

        } else {
            ((View) holder.left.getParent()).setVisibility(View.INVISIBLE);
            ((View) holder.right.getParent()).setVisibility(View.VISIBLE);
            holder.spaceLeft.setVisibility(View.VISIBLE);
            holder.spaceRight.setVisibility(View.GONE);
            holder.right.setPaintColor(messageColorRight);
            ((View) holder.text.getParent()).setBackgroundColor(messageColorRight);
        }

        return rowView;
    }

    public void remove(MMChatModel item) {
        // Removes the first element equal to the item by MMChatModel's equals.
        list.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends MMChatModel> items) {
        // Items are appended in the order given, with no sorting, so the caller's order becomes
        // the display order.
        list.addAll(items);
        notifyDataSetChanged();
    }
}
