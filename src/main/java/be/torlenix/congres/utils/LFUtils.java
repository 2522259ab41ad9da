/*
 * Collects look-and-feel helpers: builders for decor bitmaps and drawables, a pressed-state
 * selector, screen-density buckets and dp conversions, and lookups of colors, titles, parameters
 * and badge counts. Most lookups take a SQLiteDataHelper and go through its prepared queries,
 * keyed by an owner id passed as a string plus an integer that picks the value. The color getters
 * go through getBackgroundColor, getFontColor and getAdditionalColor, and the sponsor-feed and
 * home-button getters share getParameter. Overloads that take a Context get the helper from
 * OpenHelperManager and release it in a finally block, so each acquisition is matched by one
 * release even if the query throws.
 */
package be.torlenix.congres.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LFUtils {

    /**
     * Alpha 0x3f over black: a translucent dark layer that getMaskedSelector paints over the base
     * color for the pressed state.
     */
    public static final int COLOR_MASK = 0x3f000000;
    public static enum Dpi{
        MDPI, HDPI, XHDPI, XXHDPI
    }
    public static final int DEFAULT_FONT_COLOR = Color.WHITE;
    public static final int DEFAULT_SELECTOR_COLOR = 0xff80141e;

    public static Drawable getDrawableForImage(Context context, int idImage) {
        return new BitmapDrawable(context.getResources(), getBitmapForImage(idImage));
    }

    /**
     * Any exception, for example from resolving the decor file, is swallowed and null is returned.
     * decodeFile also returns null for a file it cannot decode, so callers get a null bitmap in
     * both cases.
     */
    public static Bitmap getBitmapForImage(int idImage) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(ImageUtils.getDecorFile(idImage).getAbsolutePath());
        } catch (Exception e) {}

        return bitmap;
    }

    public static void setBgDrawable(View v, Drawable d) {
        // View.setBackground exists only from API 16 (Jelly Bean); older releases need
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    public static Drawable getMaskedSelector(int color) {
        StateListDrawable selectableDrawable = new StateListDrawable();
        GradientDrawable backgroundSelector = new GradientDrawable();
        backgroundSelector.setColor(color);
        GradientDrawable colorMaskSelector = new GradientDrawable();
        colorMaskSelector.setColor(COLOR_MASK);
        LayerDrawable cellSelector = new LayerDrawable(new Drawable[]{backgroundSelector, colorMaskSelector});
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state. The pressed entry must therefore be added before it, or it would never be shown.
        selectableDrawable.addState(new int[]{android.R.attr.state_pressed}, cellSelector);
        selectableDrawable.addState(new int[]{}, backgroundSelector);

        return selectableDrawable;
    }

    public static Dpi getScreenDpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Bucket boundaries lie between the usual densities. For example, 240 is above 180 and at
        // most 260, so it maps to HDPI; 320 maps to XHDPI and 480 to XXHDPI.
        if (metrics.densityDpi <= 180) {
            return Dpi.MDPI;
        } else if(metrics.densityDpi <= 260) {
            return Dpi.HDPI;
        } else if (metrics.densityDpi <= 340) {
            return Dpi.XHDPI;
        } else {
            return Dpi.XXHDPI;
        }
    }

    public static int getPixelsFromDp(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel. For example, 3
        // dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * scale + 0.5);
    }

    public static int getDpFromPixels(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5);
    }

    /**
     *
     * @param actionId LooknFeelModel.MOD_*
     * @return value between [0 and number of home screen]
     */
    public static int whereIsModuleLocated(int actionId, SQLiteDataHelper helper) {
        // The module's order divided by the buttons per page gives its page index; with 8 per
        // page, order 17 lands on page 2. Any failure, including no matching row (get(0) on an
        // empty list), is logged and falls back to page 0.
        try {
            LooknFeelModel model = helper.getLooknFeelDAO().queryBuilder().where().in("actionType", actionId).query().get(0);
            return model.getOrder() / getHomeButtonsCountOnPage(helper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getTitle(int actionId, SQLiteDataHelper helper) {
        // Returns the first matching module's title, an empty string when no row matches, and null
        // when the query throws.
        try {
            List<LooknFeelModel> modules = helper.getLooknFeelDAO().queryBuilder().where().in("actionType", actionId).query();
            if (modules.size() > 0) {
                return modules.get(0).getTitle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return "";
    }

    public static int getInteractiveColor(SQLiteDataHelper databaseHelper) {
        return getFontColor(databaseHelper, String.valueOf(109));
    }

    public static int getInteractiveColor(Context context) {
        int interactiveColor;
        // The finally block releases the helper obtained here even if the color lookup throws.
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            interactiveColor = getInteractiveColor(sqLiteDataHelper);
        } finally {
            if (sqLiteDataHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return interactiveColor;
    }

    public static int getListHeaderColor(SQLiteDataHelper databaseHelper, int idEvent) {
        return idEvent == 0 ? getActionBarColor(databaseHelper) : databaseHelper.getPreparedQueries().getEventActionBarColor(idEvent);
    }

    public static int getActionBarColor(SQLiteDataHelper databaseHelper) {
        return getBackgroundColor(databaseHelper, String.valueOf(104));
    }

    public static int getStatusBarColor(SQLiteDataHelper databaseHelper) {
        float[] hsv = new float[3];
        Color.colorToHSV(getActionBarColor(databaseHelper), hsv);
        // Keeps hue and saturation and scales the HSV value to 80%, giving a darker shade of the
        // same color. The int overload below does the same for a color the caller already has.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public static int getStatusBarColor(int actionBarColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(actionBarColor, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public static int getCategoryBarColor(SQLiteDataHelper databaseHelper) {
        return getAdditionalColor(databaseHelper, String.valueOf(104));
    }

    /**
     * The three color getters differ only in the last argument passed to getLooknFeelColor.
     * getDrawableForColor below fills a GradientDrawable using this getter's argument.
     */
    private static int getBackgroundColor(SQLiteDataHelper databaseHelper, String owner) {
        return  databaseHelper.getPreparedQueries().getLooknFeelColor(owner, 1);
    }

    public static int getFontColor(SQLiteDataHelper databaseHelper, String owner) {
        return  databaseHelper.getPreparedQueries().getLooknFeelColor(owner, 2);
    }

    private static int getAdditionalColor(SQLiteDataHelper databaseHelper, String owner) {
        return  databaseHelper.getPreparedQueries().getLooknFeelColor(owner, 3);
    }

    public static Drawable getDrawableForColor(SQLiteDataHelper databaseHelper, String owner) {
        GradientDrawable backgroundSelector = new GradientDrawable();
        backgroundSelector.setColor(databaseHelper.getPreparedQueries().getLooknFeelColor(owner, 1));
        return backgroundSelector;
    }

    public static int getFavoriteListColor(boolean isMyAction, SQLiteDataHelper databaseHelper, Context context) {
        return isMyAction? getInteractiveColor(databaseHelper):context.getResources().getColor(R.color.favorite_list_inactive);
    }

    public static boolean isModulePublic(int idAction, SQLiteDataHelper databaseHelper) {
        return databaseHelper.getPreparedQueries().isModulePublic(Global.currentLanguage, idAction);
    }

    public static Drawable getDetailsHeaderImage(Context context, SQLiteDataHelper databaseHelper) {
        return getDrawableForImage(context, databaseHelper.getPreparedQueries().getLooknFeelImage(String.valueOf(108), 21, getScreenDpi(context)));
    }

    public static boolean isSponsorFeedTurnOnAnimation(SQLiteDataHelper databaseHelper) {
        String s =  getParameter(databaseHelper, 112, 1);

        // Boolean.valueOf is true only for "true", ignoring case, so any other non-empty value
        // turns the animation off, while a missing value leaves it on.
        if (!TextUtils.isEmpty(s)) {
            return Boolean.valueOf(s);
        }

        return true;
    }

    public static int getSponsorFeedAnimationInterval(SQLiteDataHelper databaseHelper) {
        String s =  getParameter(databaseHelper, 112, 2);

        // The stored value is read as seconds and returned in milliseconds: "3" gives 3000. An
        // empty or non-positive value falls back to 5000, and a non-numeric value makes
        // Integer.valueOf throw NumberFormatException to the caller.
        if (!TextUtils.isEmpty(s) && Integer.valueOf(s) > 0) {
            return Integer.valueOf(s) * 1000;
        }

        return 5000;
    }

    public static int getSponsorFeedDisplayedItems(SQLiteDataHelper databaseHelper) {
        String s =  getParameter(databaseHelper, 112, 3);

        // An empty value gives 4, but a stored value of zero or below gives 5.
        if (!TextUtils.isEmpty(s)) {
            return Integer.valueOf(s) > 0 ? Integer.valueOf(s) : 5;
        }

        return 4;
    }

    public static int getHomeButtonType(SQLiteDataHelper databaseHelper) {
        String s =  getParameter(databaseHelper, 112, 4);

        // Stored values up to 1 are returned as they are; anything greater, or an empty value,
        // gives 0.
        if (!TextUtils.isEmpty(s) && Integer.valueOf(s) <= 1) {
            return Integer.valueOf(s);

        }

        return 0;
    }

    public static int getHomeButtonsCountOnPage(SQLiteDataHelper databaseHelper) {
        // hardcoded !!!
        return 8;
    }

    public static int getHomeCountOfButtonsRow(SQLiteDataHelper databaseHelper) {
        int maxCount = getHomeButtonsCountOnPage(databaseHelper);
        // Rows for two buttons per row, rounded up: 8 buttons give 4 rows, and 7 would also give
        // 4.
        return maxCount/2 + (maxCount%2 == 0 ? 0 : 1);
    }

    private static String getParameter(SQLiteDataHelper databaseHelper, int owner, int parameterId) {
        return databaseHelper.getPreparedQueries().getLooknFeelParameter(String.valueOf(owner), parameterId);
    }

    public static int getBadgeCount(int actionId, SQLiteDataHelper databaseHelper) {
        int number = 0;
        // Each listed action id adds up its own unread counters; any other id leaves the count at
        // 0.
        switch (actionId) {
            case 61:
                number = LocalConfigUnits.getInt(databaseHelper, "connectUnreadMessages");
                break;
            case 63:
                int privateMessages = LocalConfigUnits.getInt(databaseHelper, "connectUnreadPrivateMessages");
                int globalMessages = databaseHelper.getAllNotReadNotifications(Global.currentLanguage, 0);
                int notReadInvites = databaseHelper.getAllNotReadInvitations(Global.currentLanguage, NetworkingUtils.ensureSelfUserExist(databaseHelper));
                // Sums unread private messages from local config, unread notifications for event 0
                // and unread invitations for the user returned by ensureSelfUserExist.
                number = privateMessages + globalMessages + notReadInvites;
                break;
            case 53:
                number = databaseHelper.getAllNotReadNotifications(Global.currentLanguage, 0);
                break;
            case 55:
                int currentUserId = NetworkingUtils.ensureSelfUserExist(databaseHelper);
                // A user id of -1 is skipped, leaving the count at 0.
                if (currentUserId != -1)
                    number = databaseHelper.getAllNotReadMatches(currentUserId);
                break;
        }
        return number;
    }

    public static int getBadgeCountForEvent(int idEvent, SQLiteDataHelper databaseHelper) {
        return databaseHelper.getAllNotReadNotifications(Global.currentLanguage, idEvent);
    }

    public static boolean isNotificationModule(int actionId) {
        boolean flag = false;
        // Linear scan that stops at the first equal entry.
        for (int temp: LooknFeelModel.NOTIFICATION_MODULES) {
            if (temp == actionId) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static void prepareTabsView(Context context, PagerSlidingTabStrip tabs, int idEvent) {
        final SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Event 0 takes the global action-bar color and any other id takes its event's color,
            // as in getListHeaderColor. That one color is used for both the divider and the
            // indicator.
            int categoryColor = idEvent == 0 ? LFUtils.getActionBarColor(databaseHelper) : databaseHelper.getPreparedQueries().getEventActionBarColor(idEvent);
            tabs.setBackgroundColor(context.getResources().getColor(R.color.tab_background));
            tabs.setDividerColor(categoryColor);
            tabs.setTextColor(context.getResources().getColor(R.color.tab_text));
            tabs.setIndicatorColor(categoryColor);
        } finally {
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
