/*
 * Shows networking message lists as swipeable tabs, with a button for writing a new message.
 * onCreateView wires the tab strip and the button. onActivityCreated then builds the pages and
 * attaches the adapter, so both listeners and update() depend on it having run first. A self user
 * id of -1 from NetworkingUtils.ensureSelfUserExist leaves out the MY tab, and it also makes the
 * button show a login dialog before the compose screen can open.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.NetworkingNewMessageActivity;
import be.torlenix.congres.adapters.NetworkingMessagesPagesAdapter;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkingMessagesFragment extends BaseFragment
{
	private ViewPager mPages;
	private PagerSlidingTabStrip mTitles;
	/**
	 * Parallel to mPageTitles: the same index gives a page and its tab title. Both stay null until
	 * onActivityCreated fills them.
	 */
	private List<BaseFragment> mPageFragments;
	private List<String> mPageTitles;
	
	private Button mNewMessage;
	
	/**
	 * Written only by the button click. onActivityCreated declares a local of the same name, which
	 * hides this field.
	 */
	private int currentUserId;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		View content = inflater.inflate(R.layout.networking_messages, container, false);
		
		mPages = (ViewPager) content.findViewById(R.id.pages);
		
		mTitles = (PagerSlidingTabStrip) content.findViewById(R.id.titles);
		// Every page built in onActivityCreated is a NetworkingListFragment, so the cast holds for
		// any position. Without a MY tab, position 2 is SEARCH.
		mTitles.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageSelected(int position)
			{
				((NetworkingListFragment) mPageFragments.get(position)).update();
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		
		mNewMessage = (Button) content.findViewById(R.id.new_message);
		mNewMessage.setTextColor(getResources().getColor(R.color.black));
		mNewMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The helper is released in finally, so it is freed even if ensureSelfUserExist
				// throws.
				SQLiteDataHelper dbHelper = getHelperInternal();
				try
				{
					currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
					// A result of -1 means there is no self user, so the user must log in before
					// composing.
					if (currentUserId == -1)
					{
						ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
						fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener()
						{
							@Override
							public void onSuccess(int userId)
							{
								// The flag is stored before the compose screen opens. Cancelling
								// the dialog does nothing, so no compose screen opens.
								Settings.get().putBoolean("externallyLoggedIn", true);
								startNewMessageActivity();
							}

							@Override
							public void onCancel()
							{
							}
						});
						fragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG");
					}
					else
						startNewMessageActivity();
				}
				finally
				{
					if (dbHelper != null)
						releaseHelperInternal();
				}
			}
		});
		
		return content;
	}
	
	private void startNewMessageActivity()
	{
		// Started from the host activity, so the result with request code 0 reaches the activity,
		// not this fragment. The title extra is copied from the host's own intent.
		getActivity().startActivityForResult(new Intent(getActivity(), NetworkingNewMessageActivity.class)
				.putExtra("title", getActivity().getIntent().getStringExtra("title")), 0);
	}
	
	/**
	 * Refreshes only the page currently shown. It needs mPageFragments, so it must not run before
	 * onActivityCreated.
	 */
	public void update()
	{
		BaseFragment fragment = mPageFragments.get(mPages.getCurrentItem());
		if (fragment != null && fragment instanceof NetworkingListFragment)
			((NetworkingListFragment) fragment).updateFragment();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		boolean registered = false;
		SQLiteDataHelper dbHelper = getHelperInternal();
		int currentUserId;
		try
		{
			// Tab styling is applied inside the try, so the helper is still released if it throws.
			LFUtils.prepareTabsView(getActivity(), mTitles, 0);
			currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
		}
		finally
		{
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
		
		// For example, a result of -1 gives three tabs (ALL, FAVORITE, SEARCH at 0, 1, 2). Any
		// other value adds MY at index 2 and moves SEARCH to 3.
		if (currentUserId != -1)
			registered = true;
		
		mPageFragments = new ArrayList<>();
		mPageTitles = new ArrayList<>();
		mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.ALL));
		mPageTitles.add(getString(R.string.networking_messages_all));
		mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.FAVORITE));
		mPageTitles.add(getString(R.string.networking_messages_favorite));
		if (registered)
		{
			mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.MY));
			mPageTitles.add(getString(R.string.networking_messages_my));
		}
		mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.SEARCH));
		mPageTitles.add(getString(R.string.networking_messages_search));
		// The child fragment manager makes the pages nested fragments of this one.
		NetworkingMessagesPagesAdapter adapter = new NetworkingMessagesPagesAdapter(
				getChildFragmentManager(), mPageFragments, mPageTitles);
		mPages.setAdapter(adapter);
		
		// Bound after the adapter is set, so the strip can read the titles from it.
		mTitles.setViewPager(mPages);
	}

}
