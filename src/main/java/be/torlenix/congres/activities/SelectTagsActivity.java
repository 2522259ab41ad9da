/*
 * Shows a list of tags for one action type, optionally narrowed to one tag group or one event,
 * with a save button that appears after the first change. onCreate reads the launch extras into
 * fields before building the adapter from getCursor, because the query reads those fields. Each
 * database access borrows the helper and releases it in a finally block. When a diff update
 * arrives, a background check decides whether to re-query the list or close the screen with a
 * removed result.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.TagsCursorAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SelectTagsActivity extends BaseActivity {

  /**
   * The tags group extra defaults to -1 when absent, which makes getCursor select tags by action
   * type instead of by group.
   */
  public static final String ARG_ACTION_TYPE = "action_type";
  public static final String ARG_TAGS_GROUP = "tagsGroups";
  private TagsCursorAdapter mTagsAdapter;
  private int actionType;
  private int tagsGroup;
  private int eventId;
  private boolean isSaveVisible = false;
  private Button save;

  @Override
  public int getContentViewId() {
    return R.layout.select_tags_activity;
  }

  @Override
  public boolean isSomeDetailsActivity() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent launchIntent = getIntent();

    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      String title = launchIntent.getStringExtra("title");
      if (TextUtils.isEmpty(title)) {
        // Without a title extra, the title falls back to the look-and-feel record with id 103.
        title = helper.getLooknFeelDAO().queryForId(103).getTitle();
      }
      setTitle(title);


      // These fields must be set before getCursor runs below. An absent event id stays 0, which
      // turns event filtering off in the query.
      actionType = launchIntent.getIntExtra(ARG_ACTION_TYPE, -1);
      tagsGroup = launchIntent.getIntExtra(ARG_TAGS_GROUP, -1);
      eventId = launchIntent.getIntExtra("event_id", 0);

      ListView list = (ListView) findViewById(R.id.tags_list);
      save = (Button) findViewById(R.id.tags_save);
      save.setTransformationMethod(null);
      save.setTypeface(Typeface.DEFAULT);
      // Save only leaves the screen, through the delayed onBackPressed below.
      save.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });

      mTagsAdapter = new TagsCursorAdapter(this,
                                           getCursor(),
                                           actionType,
                                           eventId,
                                           false,
                                           LFUtils.getInteractiveColor(helper));
      mTagsAdapter.setListener(tagsListener);
      list.setAdapter(mTagsAdapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The row id is cast to int and passed with the row view, so the adapter handles the
          // click for that tag.
          mTagsAdapter.clickOnItem(view, (int) id);
        }
      });
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (mTagsAdapter != null) {
      mTagsAdapter.changeCursor(null);
    }
    super.onDestroy();
  }

  /**
   * Builds the cursor in two steps. With no group (tagsGroup -1), it first collects the ids
   * matching the action type, filtered by event only when eventId is non-zero, and then fetches
   * those tags. With a group, the id set stays null and tagsByIds selects by group. The helper is
   * released before returning, and the adapter takes over the cursor.
   */
  private Cursor getCursor() {
    SQLiteDataHelper helper = getHelperInternal(this);

    try {
      Set<Integer> selected = null;
      if (tagsGroup == -1) {
        selected = helper.getPreparedQueries()
            .tagsByActionType(actionType,
                              null,
                              null,
                              eventId,
                              eventId != 0,
                              Global.currentLanguage,
                              false,
                              false,
                              actionType == 1);
      }

      return helper.getPreparedQueries()
          .tagsByIds(actionType,
                     Global.currentLanguage,
                     selected,
                     tagsGroup,
                     false,
                     false,
                     false,
                     false,
                     TagModel.TAGS_COLUMNS);
    } finally {
        if (helper != null){
            releaseHelperInternal();
        }
    }
  }

  @Override
  public boolean isHidingActionBar() {
    return false;
  }

  @Override
  public int getTopImageHeightForAbAnimation() {
    return 0;
  }
    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

  /**
   * The adapter calls this whenever the selection changes.
   */
  private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
    @Override
    public void onChanged() {
      // The save button is shown once, on the first change
      if (!isSaveVisible) {
        save.setVisibility(View.VISIBLE);
        isSaveVisible = true;
      }
    }
  };

  @Override
  public void onBackPressed() {
    // Back navigation waits 400 ms, so both the save button and the back key close the screen
    // after that delay.
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        SelectTagsActivity.super.onBackPressed();
      }
    }, 400);
  }

  @Override
  protected void onPerformDiffUpdatedResult() {
    super.onPerformDiffUpdatedResult();
    // The visibility check runs off the main thread with its own helper from OpenHelperManager,
    // and its result comes back in onPostExecute.
    new BaseAsyncTask<Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        diffUpdateRun = true;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(SelectTagsActivity.this, SQLiteDataHelper.class);
        try {
          return helper.getPreparedQueries().allTagsIsVisible(Global.currentLanguage);
        } finally {
          if (helper != null) {
            OpenHelperManager.releaseHelper();
          }
        }
      }

      @Override
      protected void onPostExecute(Boolean allIsVisible) {
        super.onPostExecute(allIsVisible);
        // The outcome is applied only while diffUpdateRun, set in the background step, is still
        // true. If every tag is visible, the list is re-queried and swapped in; otherwise the
        // screen closes after setResultRemoved.
        if (diffUpdateRun) {
          if (allIsVisible) {
            if (mTagsAdapter != null) {
              Cursor cursor = getCursor();
              mTagsAdapter.changeCursor(cursor);
            }
          } else {
            setResultRemoved();
            finish();
          }
        }
      }
    }.execute();
  }
}
