package be.torlenix.congres.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.ReviewInviteTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ReviewInviteDialog extends ProgressDialog {


    private final String[] COLUMNS = new String[] {
            "I._id", "M.title", "startTime", "endTime", "rating", "position", "company", "full_name", "first_name", "last_name", "name_insertion", "U._id", "U.image", "sector", "expertise", "I.description"
    };

    private String scorePattern;
    private String datePattern;
    private TextView titleView;
    private TextView score;
    private CircularImageView image;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout sectorView;
    private LinearLayout expertiseView;

    private int invitationId;
    private int currentUserId;
    private UpdateInvitationsListener reviewListener;


    public ReviewInviteDialog(Context context, int invitationId) {
        super(context);
        init(context, invitationId);
    }

    private void init(Context context, int invitationId) {
        if (!(context instanceof UpdateInvitationsListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        reviewListener = (UpdateInvitationsListener) context;
        this.invitationId = invitationId;
        show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        int pixels = (int) context.getResources().getDimension(R.dimen.base_margin);
        lp.width = (int) ImageUtils.getXWindowSize((Activity) context) - pixels * 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.y = pixels;
        window.setAttributes(lp);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_invite_dialog);
        scorePattern = getContext().getString(R.string.invite_score);
        datePattern = String.format(getContext().getString(R.string.invite_for), "%s | %s - %s");
        ViewUtils.setDetailsHeaderImage(getContext(), findViewById(R.id.header), 0);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        sectorView = (LinearLayout) findViewById(R.id.sector);
        expertiseView = (LinearLayout) findViewById(R.id.expertise);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        Cursor c = null;
        try {
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            c = dbHelper.getPreparedQueries().getInvitations(Global.currentLanguage, invitationId, currentUserId, false, COLUMNS);
            if (c.moveToFirst()) {
                int startTime = c.getColumnIndex("startTime");
                int endTime = c.getColumnIndex("endTime");
                int rating = c.getColumnIndex("rating");
                int image = c.getColumnIndex("image");
                int position = c.getColumnIndex("position");
                int company = c.getColumnIndex("company");
                int sector = c.getColumnIndex("sector");
                int expertise = c.getColumnIndex("expertise");
                String firstName = c.getString(c.getColumnIndex("first_name"));
                String lastName = c.getString(c.getColumnIndex("last_name"));
                String insertion = c.getString(c.getColumnIndex("name_insertion"));
                if (TextUtils.isEmpty(lastName)) {
                    titleView.setText(c.getString(c.getColumnIndex("full_name")));
                }
                else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(firstName);
                    if (!TextUtils.isEmpty(insertion)) {
                        builder.append(' ');
                        builder.append(insertion);
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        builder.append(' ');
                        builder.append(lastName);
                    }
                    titleView.setText(builder.toString());
                }
                this.image.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                this.image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
                AsyncImageLoader.displayImage(this.image, c.getInt(image));
                String companyText = c.getString(company);
                if (isVisible(companyText)) {
                    ((TextView) companyView.findViewById(R.id.text)).setText(companyText);
                    ImageView icon = (ImageView) companyView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.company);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    companyView.setVisibility(View.VISIBLE);
                }
                else companyView.setVisibility(View.GONE);
                String positionText = c.getString(position);
                if (isVisible(positionText)) {
                    ((TextView) positionView.findViewById(R.id.text)).setText(positionText);
                    ImageView icon = (ImageView) positionView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.position_white);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    positionView.setVisibility(View.VISIBLE);
                }
                else positionView.setVisibility(View.GONE);
                String sectorText = c.getString(sector);
                if (isVisible(sectorText)) {
                    ((TextView) sectorView.findViewById(R.id.text)).setText(sectorText);
                    ImageView icon = (ImageView) sectorView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.sector);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    sectorView.setVisibility(View.VISIBLE);
                }
                else sectorView.setVisibility(View.GONE);
                String expertiseText = c.getString(expertise);
                if (isVisible(expertiseText)) {
                    ((TextView) expertiseView.findViewById(R.id.text)).setText(expertiseText);
                    ImageView icon = (ImageView) expertiseView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.expertise);
                    DrawableCompat.setTint(icon.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    expertiseView.setVisibility(View.VISIBLE);
                }
                else expertiseView.setVisibility(View.GONE);
                score = (TextView) findViewById(R.id.score);
                score.setText(String.format(scorePattern, c.getInt(rating)));
                score.setVisibility(ConfigUnits.getBoolean(dbHelper, "scoreEnabled") ? View.VISIBLE : View.GONE);
                String start = c.getString(startTime);
                String end = c.getString(endTime);
                try {
                    Date s = DateUtils.parseSqlDate(start);
                    Date e = DateUtils.parseSqlDate(end);
                    ((TextView) findViewById(R.id.date)).setText(String.format(datePattern, DateUtils.PROGRAMS_TO_DATE.format(s), DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, s, false, null, Global.currentLanguage), DateUtils.format(getContext(), DateUtils.Type.SCHEDULE,  e, false, null, Global.currentLanguage)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                TextView descView = (TextView) findViewById(R.id.description);
                String description = c.getString(c.getColumnIndex("description"));
                if (!TextUtils.isEmpty(description)) {
                    descView.setVisibility(View.VISIBLE);
                    descView.setText(description);
                }
                findViewById(R.id.yes).setOnClickListener(onClickListener);
                findViewById(R.id.no).setOnClickListener(onClickListener);
            }
            else dismiss();
        } finally {
            if (c != null) c.close();
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.yes: {
                    reviewInvite(true);
                }
                break;
                case R.id.no: {
                    reviewInvite(false);
                }
                break;
            }
        }
    };

    private void reviewInvite(boolean isAccepted) {
        if (!Network.isNetworkAvailable(getContext())) {
            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), Snackbar.LENGTH_SHORT).show();
        } else {
            final CustomProgressDialog progress = new CustomProgressDialog(getContext());
            progress.setCancelable(false);
            new ReviewInviteTask(getContext(), invitationId, currentUserId, isAccepted) {
                @Override
                protected void onPostExecute(Boolean isSuccessful) {
                    super.onPostExecute(isSuccessful);
                    if (isSuccessful) {
                        reviewListener.invitationsUpdated();
                        dismiss();
                        CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.send_review_invite_success), Snackbar.LENGTH_LONG).show();
                    }
                    progress.dismiss();
                }
            }.execute();
        }

    }

    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    public interface UpdateInvitationsListener {

        void invitationsUpdated();
    }
}
