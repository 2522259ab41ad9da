/*
 * Shows a list of user rows, each with an avatar, a name, a position and company subtitle, a chat
 * count, and an optional invite button and score. getView reuses the inflated row and reloads the
 * avatar only when its image id changes. It also tags the invite button with the row's user id, so
 * one shared click listener can start SendInviteActivity for that user. clear and addAll change
 * the backing list in place and then notify the list view to redraw.
 */
package be.torlenix.congres.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.SendInviteActivity;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.utils.AsyncImageLoader;

import java.util.Collection;
import java.util.List;

public class NetworkingChatListAdapter extends BaseAdapter {
    private List<MMUserModel> mData;
    private LayoutInflater mInflater;
    /**
     * One instance serves every row. It reads the invited user's id from the clicked view's tag,
     * set in getView, and sends the current user's id as a string extra while the invited id stays
     * an Integer.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, SendInviteActivity.class)
                    .putExtra("authorId", String.valueOf(currentUserId))
                    .putExtra("invitedId", (Integer) view.getTag());
            // Only an Activity can start another activity for a result, so a plain Context falls
            // back to startActivity.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 0);
            } else {
                context.startActivity(intent);
            }
        }
    };
    private int currentUserId;
    private boolean inviteEnabled;
    private boolean scoreEnabled;
    private String scorePattern;
    private Context context;

    /**
     * The list is kept by reference, so clear and addAll also change the caller's list. The score
     * pattern is read once here and reused for every row.
     */
    public NetworkingChatListAdapter(Context context, List<MMUserModel> data, int currentUserId, boolean inviteEnabled, boolean scoreEnabled) {
        mData = data;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.currentUserId = currentUserId;
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        this.scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The chat-count container is made visible only when a new row is inflated; recycled rows
        // keep that state.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.networking_user_row, parent, false);
            convertView.findViewById(R.id.user_chats).setVisibility(View.VISIBLE);
        }

        MMUserModel model = (MMUserModel) getItem(position);

        ImageView userLogo = (ImageView) convertView.findViewById(R.id.image);
        int imageId = model.getImageId();
        // The tag records the image id last requested for this view, so a recycled row showing the
        // same image skips the reload. Clearing the bitmap first keeps the previous user's picture
        // from showing while the new one loads.
        if (userLogo.getTag() == null || (Integer) userLogo.getTag() != imageId) {
            userLogo.setImageBitmap(null);
            AsyncImageLoader.displayImage(userLogo, imageId);
            userLogo.setTag(imageId);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(model.getFullName());

        // The tag carries the user id that inviteClickListener reads when the button is pressed.
        if (inviteEnabled) {
            ImageView invite = (ImageView) convertView.findViewById(R.id.invite);
            invite.setOnClickListener(inviteClickListener);
            invite.setTag(model.getId());
            invite.setVisibility(View.VISIBLE);
        }

        if (scoreEnabled) {
            TextView score = (TextView) convertView.findViewById(R.id.score);
            score.setText(String.format(scorePattern, model.getScore()));
            score.setVisibility(View.VISIBLE);
        }

        TextView subTitleView = (TextView) convertView.findViewById(R.id.sub_title);

        // Position comes first, and company is joined with ", " only when text already exists. For
        // example, "Manager" and "Acme" give "Manager, Acme", and an empty position with "Acme"
        // gives just "Acme".
        StringBuilder subTitle = new StringBuilder();
        subTitle.append(model.getPosition());
        String company = model.getCompany();
        if (!TextUtils.isEmpty(company)) {
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
        }

        // An empty subtitle hides the view, so the row collapses instead of showing a blank line.
        if (!TextUtils.isEmpty(subTitle.toString())) {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        } else {
            subTitleView.setVisibility(View.GONE);
        }

        TextView chatCount = (TextView) convertView.findViewById(R.id.user_chats_count);


        // Counts of zero or less hide the badge; a count of 3 shows "3".
        if (model.getChatCount() > 0) {
            chatCount.setVisibility(View.VISIBLE);
            chatCount.setText(String.valueOf(model.getChatCount()));
        } else {
            chatCount.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends MMUserModel> items) {
        mData.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id, so ids are not stable across clear and addAll.
        return i;
    }
}
