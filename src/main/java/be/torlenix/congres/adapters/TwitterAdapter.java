/*
 * Shows a list of tweets, one row per tweet with a picture, an info line, an HTML message and a
 * retweet button. The constructor reads six colours from the database once. It keeps the content
 * and link colours for the rows and hands the rest to a TwitterUtils that formats each tweet's
 * info text. getView recycles rows through a ViewHolder and rebinds every field on each call. One
 * shared click listener turns a retweet tap into a ShareActivity request that carries the tapped
 * tweet's status id.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ShareActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.sharing.TwitterModel;
import be.torlenix.congres.utils.TwitterUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TwitterAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views so a recycled row skips findViewById; it is stored as the row
	 * view's tag.
	 */
	public class ViewHolder
	{
		public TextView info, text;
		public ImageView reTweet, picture;
	}

	private TwitterUtils tUtils;

	/**
	 * Applied to the message TextView only when a row is first inflated; recycled rows keep the
	 * colours they were given then.
	 */
	private int linkColor, contentColor;

	private List<be.torlenix.congres.models.mainmodels.TwitterModel> tweets;

	private Context context;

	/**
	 * Serves every row's retweet button; the button's tag holds the status id that getView set, so
	 * the same listener works for all rows.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The share payload carries only a retweet action and the status id; the other fields
			// are null and the image model is empty.
			ObjectToShare objectToShare = new ObjectToShare(null, null, null, null, new ImageModel());
			objectToShare.setTwitterAction(TwitterModel.TwitterAction.RETWEET);
			// The context must be a BaseActivity, or the cast in the next call throws
			// ClassCastException; the result comes back with request code 0.
			objectToShare.setTwitterStatusId(String.valueOf(v.getTag()));

			((BaseActivity) context).startActivityForResult(new Intent(context, ShareActivity.class).putExtra(
				"message_object", objectToShare).putExtra("reTweet", true), 0);
		}
	};

	/**
	 * A single ImageLoader singleton shared by all adapter instances.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	public TwitterAdapter(List<be.torlenix.congres.models.mainmodels.TwitterModel> tweets, Context context)
	{
		this.tweets = tweets;
		this.context = context;

		int authorColor, accountColor, dateColor, separatorColor;

		String uId = String.valueOf(107);
		// The helper is held only while the colours are read and is released in finally even if a
		// read throws, in which case the constructor fails.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try
		{
			contentColor = helper.getPreparedQueries().getLooknFeelColor(uId, 4);
			linkColor = helper.getPreparedQueries().getLooknFeelColor(uId, 6);
			authorColor = helper.getPreparedQueries().getLooknFeelColor(uId, 8);
			accountColor = helper.getPreparedQueries().getLooknFeelColor(uId, 9);
			dateColor = helper.getPreparedQueries().getLooknFeelColor(uId, 7);
			separatorColor = helper.getPreparedQueries().getLooknFeelColor(uId, 3);
		}
		finally
		{
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
		// Author, date, account and separator colours are not kept here; only TwitterUtils uses
		// them, when building each tweet's info text.
		tUtils = new TwitterUtils(context, authorColor, dateColor, accountColor, separatorColor);
	}

	@Override
	public int getCount()
	{
		return tweets.size();
	}

	@Override
	public Object getItem(int position)
	{
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.twitter_list_row, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView) view.findViewById(R.id.picture);
			holder.reTweet = (ImageView) view.findViewById(R.id.re_tweet);
			holder.text = (TextView) view.findViewById(R.id.message);
			holder.text.setLinkTextColor(linkColor);
			holder.text.setTextColor(contentColor);
			holder.info = (TextView) view.findViewById(R.id.info);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder) view.getTag();

		be.torlenix.congres.models.mainmodels.TwitterModel tweet = tweets.get(position);
		// Clears the bitmap left by a recycled row so the previous tweet's picture does not show
		// while the new one loads.
		holder.picture.setImageBitmap(null);
		holder.reTweet.setOnClickListener(onClickListener);
		// The status id tag is read back by onClickListener when the button is tapped.
		holder.reTweet.setTag(tweet.getStatusId());

		// A null or empty picture URL falls back to a drawable URI that the image loader resolves
		// itself.
		String picture = TextUtils.isEmpty(tweet.getPictureUrl()) ? "drawable://2130837707" : tweet.getPictureUrl();
		TwitterAdapter.imageLoader.displayImage(picture, holder.picture);

		// Initial setup of info
		holder.info.setText(tweet.getPreparedTweetInfo(tUtils));

		// The prepared message is parsed as HTML for styling, and then Linkify makes plain web
		// URLs in it clickable.
		holder.text.setText(Html.fromHtml(tweet.getPreparedMessage()));
		Linkify.addLinks(holder.text, Linkify.WEB_URLS);

		return view;
	}
}
