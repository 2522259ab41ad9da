/*
 * A title-less dialog fragment that lists a mixed set of models, grouped by type under section
 * headers, and opens the matching detail screen when a row is tapped. setList must be called
 * before the view is created; without a list the fragment dismisses itself. onCreateView reads the
 * section titles and the header colour from the local database, then wraps a PrettyModelAdapter in
 * a SimpleSectionAdapter that uses the ss sectionizer. The click listener maps the tapped row back
 * to its model and starts an activity with that model's id.
 */
package be.torlenix.congres.widgets.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.adapters.PrettyModelAdapter;
import be.torlenix.congres.adapters.sectionadapter.Sectionizer;
import be.torlenix.congres.adapters.sectionadapter.SimpleSectionAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.PinnedSectionListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationFilterDialog extends DialogFragment {

	private View mainView;

	private SimpleSectionAdapter<BaseLocalizableModel> adapter;
	private List<BaseLocalizableModel> list;
	private String scheduleTitle;
	private String facilityTitle;
	private String noveltyTitle;
	private String sponsorsTitle;
	private String exhibitorsTitle;
	private String connectUserTitle;

	public LocationFilterDialog() {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * The same list goes to the adapter and is read again by the click listener, so adapter
	 * indexes point straight into it.
	 */
	public void setList(List<BaseLocalizableModel> list) {
		this.list = list;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing list closes the fragment, and returning null leaves it with no view.
		if (list == null) {
			dismiss();
			return null;
		}

		// The helper is released in finally, so it is released on every exit from the try,
		// including exceptions. The titles and colour are copied into fields first, so the
		// sectionizer and the list never need the helper afterwards.
		final SQLiteDataHelper localDataBaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
		try {
			// Section titles come from the menu entries with these type ids
			scheduleTitle = LFUtils.getTitle(1, localDataBaseHelper);
			noveltyTitle = LFUtils.getTitle(13, localDataBaseHelper);
			sponsorsTitle = LFUtils.getTitle(6, localDataBaseHelper);
			exhibitorsTitle = LFUtils.getTitle(2, localDataBaseHelper);
			// The users section title comes from a string resource rather than from the database.
			connectUserTitle = getString(R.string.networking_tab_users);
			facilityTitle = LFUtils.getTitle(29, localDataBaseHelper);

			mainView = inflater.inflate(R.layout.picker_dialog, container, false);
			PinnedSectionListView listView = (PinnedSectionListView) mainView.findViewById(R.id.list_view);

			// The one colour drives both the pinned header shadow and the section header rows.
			int action_bar_color = LFUtils.getListHeaderColor(localDataBaseHelper, 0);
			listView.setShadowColor(action_bar_color);

			adapter = new SimpleSectionAdapter<BaseLocalizableModel>(getActivity(), new PrettyModelAdapter(getActivity(), list), R.layout.list_header,
					R.id.title, ss, action_bar_color, R.id.divider, false);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(clickListener);

			return mainView;
		} finally {
			if (localDataBaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
			
		}
	}

	/**
	 * Built when the fragment is constructed, but it reads the title fields only when called, so
	 * it sees the values set in onCreateView. A model of any type not listed gets an empty section
	 * title.
	 */
	private Sectionizer<BaseLocalizableModel> ss = new Sectionizer<BaseLocalizableModel>() {
		@Override
		public String getSectionTitleForItem(BaseLocalizableModel instance) {
			return instance instanceof ProgramModel ? scheduleTitle :
					instance instanceof FacilityModel ? facilityTitle :
							instance instanceof ExhibitorModel ? exhibitorsTitle :
									instance instanceof NoveltiesModel ? noveltyTitle :
											instance instanceof SponsorModel ? sponsorsTitle :
													instance instanceof MMUserModel ? connectUserTitle : "";
		}
	};

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long listId) {
			Intent intent = null;
			// List positions include the header rows, so the adapter converts a position into an
			// index into the item list before the lookup.
			BaseLocalizableModel model = list.get(adapter.getIndexForPosition(position));

			if (model instanceof ProgramModel) {
				intent = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", model.getId());
			} else if (model instanceof ExhibitorModel) {
				intent = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", model.getId());
			} else if (model instanceof NoveltiesModel) {
				intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", model.getId());
			} else if (model instanceof FacilityModel) {
				intent = new Intent(getActivity(), FacilityDetailsActivity.class);
				intent.putExtra("id", model.getId());
			} else if (model instanceof SponsorModel) {
				intent = new Intent(getActivity(), SponsorDetailsActivity.class);
				intent.putExtra("id",model.getId());
			} else if (model instanceof MMUserModel) {
				intent = new Intent(getActivity(), NetworkingProfileActivity.class);
				// Profiles are keyed by "user_id", while every other screen here takes "id".
				intent.putExtra("user_id", model.getId());
			}

			// The activity is started from the hosting activity, so the result goes there rather
			// than to this fragment. A model of any other type starts nothing, yet the dialog
			// still closes.
			if (intent != null) {
				getActivity().startActivityForResult(intent, 0);
			}

			LocationFilterDialog.this.dismiss();
		}
	};
}
