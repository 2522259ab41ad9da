/*
 * Tutorial module (action type 67), opened once after the first start: the content list items of
 * the tutorial, one page each with its image and title, with a dot per page below the pager.
 */
package be.torlenix.congres.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {

    private final List<String> titles = new ArrayList<>();
    private final List<Integer> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(67, dbHelper));
            cursor = dbHelper.getPreparedQueries().tutorialContentListItems(Global.currentLanguage,
                    "localized_title", "Contentlist.image");
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
                images.add(cursor.getInt(1));
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (dbHelper != null)
                releaseHelperInternal();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LinearLayout page = new LinearLayout(TutorialActivity.this);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setGravity(Gravity.CENTER);
                ImageView image = new ImageView(TutorialActivity.this);
                image.setAdjustViewBounds(true);
                AsyncImageLoader.displayImage(image, images.get(position));
                page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                TextView text = new TextView(TutorialActivity.this);
                text.setGravity(Gravity.CENTER);
                text.setText(titles.get(position));
                page.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        ((CirclePageIndicator) findViewById(R.id.pager_indicator)).setViewPager(viewPager);
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.tutorial_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
