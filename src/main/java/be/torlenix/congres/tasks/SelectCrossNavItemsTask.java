/*
 * Builds the navigation drawer's tree menu from the local database on a background thread, then
 * puts it into the drawer's frame and shows or hides the separate profile, settings and log-out
 * views. doInBackground reads the default icon id and current user id. It then calls
 * getCategoryItems recursively from category -1 to fill a root TreeNode. While doing so,
 * getCategoryItems sets the visibility flags and image ids that onPostExecute reads afterwards on
 * the UI thread. The click listener attached to the TreeView collapses sibling branches when a
 * node with children is tapped, and otherwise closes the drawer and hands the item to startItem.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.WebViewActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.holders.TreeItemHolder;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.treeview.TreeNode;
import be.torlenix.congres.widgets.treeview.TreeView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectCrossNavItemsTask extends AsyncTaskCompat<Void, Void, TreeView>
{
    public static final String EXTRA_TYPES = "contentTypes";

    /**
     * Held weakly; onPostExecute only swaps in the new tree if the frame still exists.
     */
    private WeakReference<FrameLayout> vListReference;
    /**
     * Refers to null when leftDrawer's parent is not a DrawerLayout, in which case item clicks
     * skip closing the drawer.
     */
    private WeakReference<DrawerLayout> vDrawLayoutReference;

    private int actionBarColor;
    private Context mContext;

    /**
     * Filled by getCategoryItems from the rows of module action types 64 and 50; onPostExecute
     * only loads an image when the id is above 0.
     */
    private int userProfileImageId;
    private int settingsImageId;

    //menu items whose image id equals this default one are shown without an icon
    private int defaultIconId;

    /**
     * Set from ensureSelfUserExist; a value of -1 keeps the log-out view hidden.
     */
    private int currentUserId;

    private View userProfile, settings, logOut;

    /**
     * Written in the background by getCategoryItems and read in onPostExecute; each becomes true
     * only when a matching menu row exists.
     */
    private boolean userProfileVisible, settingsVisible, logOutVisible;

    public SelectCrossNavItemsTask(Context context, FrameLayout tree, LinearLayout leftDrawer, View userProfile, View settings, View logOut, int actionBarColor)
    {
        vListReference = new WeakReference<>(tree);
        vDrawLayoutReference = leftDrawer.getParent() instanceof DrawerLayout ?
                new WeakReference<DrawerLayout>((DrawerLayout) leftDrawer.getParent()) : new WeakReference<DrawerLayout>(null);

        mContext = context;

        this.userProfile = userProfile;
        this.settings = settings;
        this.logOut = logOut;
        this.actionBarColor = actionBarColor;
    }

    @Override
    protected TreeView doInBackground(Void... params)
    {
        final TreeNode rootNode = TreeNode.root();

        // The helper is released in the finally block, so it is returned even when reading the
        // menu throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);

        try
        {
            defaultIconId = ConfigUnits.getInt(dbHelper, "imagesDefaultContentListId");

            // The flags start false, so a menu without the settings or profile rows hides those
            // views.
            userProfileVisible = false;
            settingsVisible = false;
            logOutVisible = false;
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            // -1 is passed as the category id of the top level; every deeper level is reached
            // through the recursion inside getCategoryItems.
            getCategoryItems(-1, rootNode, dbHelper, actionBarColor);
        }
        catch (Exception e)
        {
            // A failure is only logged; the tree is still built from whatever nodes were attached
            // before it, possibly none.
            e.printStackTrace();
        }
        finally
        {
            if (dbHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        final TreeView treeView = new TreeView(mContext, rootNode);

        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TreeItemHolder.class);
        treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener()
        {
            @Override
            public void onClick(TreeNode node, Object value)
            {
                // Accordion behaviour: tapping a node with children collapses every other expanded
                // sibling, so at most one branch per level stays open.
                if (!node.getChildren().isEmpty())
                {
                    // Siblings of a root node are found under getRoot(); all others are found
                    // under their parent.
                    final TreeNode parent = node.isRoot() ? node.getRoot() : node.getParent();
                    for(TreeNode neighbour : parent.getChildren())
                    {
                        if(neighbour != node)
                        {
                            if(neighbour.isExpanded())
                            {
                                treeView.collapseNode(neighbour, true);
                            }
                        }
                    }
                }
                else
                {
                    // Leaf values are the TreeItem objects built in getCategoryItems.
                    TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) value;

                    // Divider headers are also leaves, but tapping them does nothing.
                    if(item.contentType != ContentListModel.ContentType.DIVIDER)
                    {
                        DrawerLayout drl = vDrawLayoutReference.get();

                        if (drl != null)
                        {
                            // close menu drawer
                            drl.closeDrawers();
                        }

                        // The drawer is closed before the target screen starts.
                        startItem(item.content, item.title, item.contentType);
                    }
                }
            }
        });

        return treeView;
    }

    @Override
    protected void onPostExecute(TreeView treeView)
    {
        FrameLayout tree = vListReference.get();

        if (tree != null)
        {
            // Old content is removed first, so a rerun replaces the menu instead of stacking a
            // second tree.
            tree.removeAllViews();
            tree.addView(treeView.getView());
        }

        settings.setVisibility(settingsVisible ? View.VISIBLE : View.GONE);
        userProfile.setVisibility(userProfileVisible ? View.VISIBLE : View.GONE);
        // Log-out needs the profile row (which sets both flags) and a known user; currentUserId -1
        // hides it even when the row exists.
        logOut.setVisibility((logOutVisible && userProfileVisible && currentUserId != -1) ? View.VISIBLE : View.GONE);

        if (settingsImageId > 0)
        {
            AsyncImageLoader.displayImage((ImageView) settings, settingsImageId);
        }
        if (userProfileImageId > 0)
        {
            AsyncImageLoader.displayImage((ImageView) userProfile, userProfileImageId);
        }
    }

    /**
     * Acts only when the context is a BaseActivity. MODULE content is parsed as a module action
     * type, CONTENT_PAGE content as the page id sent as "id", and WEB_CONTAINER content as the
     * URL. Types without a case, such as CATEGORY, do nothing.
     */
    private void startItem(String content, String title, ContentListModel.ContentType contentType)
    {
        if (mContext instanceof BaseActivity)
        {
            switch (contentType)
            {
                case MODULE:
                    int moduleActionType = Integer.parseInt(content);
                    ActivityUnits.goToModuleByActionType(moduleActionType, mContext, title, null);
                    break;
                case CONTENT_PAGE:
                    ((BaseActivity) mContext).startActivityForResult(new Intent(mContext, ContentPageActivity.class)
                            .putExtra("id", Integer.valueOf(content))
                            .putExtra("title", title), 0);
                    break;
                case WEB_CONTAINER:
                    if (!TextUtils.isEmpty(content))
                    {
                        final Intent intent = new Intent(mContext, WebViewActivity.class);

                        intent.putExtra("url", content)
                                .putExtra("title", title);

                        // A failed start is only logged, leaving the drawer closed and the current
                        // screen in place.
                        try
                        {
                            ((BaseActivity) mContext).startActivityForResult(intent, 0);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // An empty URL shows a "nothing to show" snackbar instead of opening a
                        // blank web view.
                        CancelableSnackBar.make(null, mContext, R.string.nothing_to_show, -1).show();
                    }
                    break;
            }
        }
    }

    /**
     * Reads the menu rows of one category in the current language and attaches them to parentNode
     * as children, recursing into CATEGORY rows depth first. Module rows 50 and 64 are taken out
     * of the tree and drive the settings and profile views instead. Other module rows carry their
     * badge count in the item's actionType slot.
     */
    private void getCategoryItems(int categoryId, TreeNode parentNode, SQLiteDataHelper dbHelper, int actionBarColor)
    {
        Cursor c = null;
        final ArrayList<TreeNode> nodes = new ArrayList<>();

        try
        {
            c = dbHelper.getPreparedQueries().hamburgerMenuContentListItems(Global.currentLanguage, categoryId, "Contentlist._id", "content", "image", "localized_title", "content_type");

            if (c.moveToFirst())
            {
                // Starts false, so the very first visible item always gets a header before it.
                boolean previousItemIsDivider = false;
                do
                {
                    // parse to content item
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String content = c.getString(c.getColumnIndex("content"));
                    String title = c.getString(c.getColumnIndex("localized_title"));
                    int imageId = c.getInt(c.getColumnIndex("image"));
                    ContentListModel.ContentType contentType = ContentListModel.ContentType.valueOf(c.getString(c.getColumnIndex("content_type")));

                    int actionType = 0;
                    if (contentType == ContentListModel.ContentType.MODULE)
                    {
                        int moduleActionType = Integer.parseInt(content);
                        if (moduleActionType == 50)
                        {
                            settingsVisible = true;
                            settingsImageId = imageId;
                            // continue in a do-while jumps to c.moveToNext(), so the skipped row
                            // adds no node and leaves previousItemIsDivider unchanged.
                            continue;
                        }
                        else if (moduleActionType == 64)
                        {
                            userProfileVisible = true;
                            logOutVisible = true;
                            userProfileImageId = imageId;
                            continue;
                        }
                        else
                        {
                            // For other modules, actionType holds the badge count rather than the
                            // action type.
                            actionType = LFUtils.getBadgeCount(moduleActionType, dbHelper);
                        }
                    }

                    // A header divider precedes each non-divider item unless the row before it was
                    // a divider. For rows PAGE, PAGE, DIVIDER, PAGE the nodes become header, PAGE,
                    // header, PAGE, DIVIDER, PAGE.
                    if(contentType != ContentListModel.ContentType.DIVIDER && !previousItemIsDivider)
                    {
                        final TreeNode headerNode = new TreeNode(new TreeItemHolder.TreeItem(0, null, 0, null, ContentListModel.ContentType.DIVIDER, true, actionBarColor));
                        nodes.add(headerNode);
                    }

                    // An icon equal to the configured default is stored as 0, so the item shows no
                    // icon.
                    final TreeNode newNode = new TreeNode(new TreeItemHolder.TreeItem(defaultIconId != imageId ? imageId : 0, title, actionType, content, contentType, false, actionBarColor));

                    if(contentType == ContentListModel.ContentType.CATEGORY)
                    {
                        // Children are attached to newNode before it is added, so the whole
                        // subtree is complete when its node joins the list.
                        getCategoryItems(id, newNode, dbHelper, actionBarColor);
                    }

                    nodes.add(newNode);

                    previousItemIsDivider = contentType == ContentListModel.ContentType.DIVIDER;

                }
                while (c.moveToNext());
            }

        }
        finally
        {
            // The cursor is closed even when the query or a row parse throws; the exception still
            // reaches doInBackground.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }

        // An empty category stays a leaf, so tapping it goes to startItem, which has no case for
        // CATEGORY.
        if(!nodes.isEmpty())
        {
            parentNode.addChildren(nodes);
        }
    }
}
