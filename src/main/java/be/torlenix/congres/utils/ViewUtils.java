/*
 * View helpers shared by the screens: the look-and-feel favourite and share buttons, the blocks of
 * related items, tag groups and timeline images on detail screens, keyboard, text and colour
 * helpers, the app language (resources and server), and the Authorization header of the secure
 * networking calls.
 */
package be.torlenix.congres.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.SelectTagsActivity;
import be.torlenix.congres.activities.SpeakerDetailsActivity;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.tasks.SendLanguageToServerTask;
import be.torlenix.congres.widgets.DrawableAlignedButton;
import be.torlenix.congres.widgets.dialogs.ImageDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ViewUtils {

	/**
	 * Password rules of the change-password screen, used with find().
	 */
	public static final Pattern CAPITAL_LETTERS_PATTERN = Pattern.compile("[A-Z]");
	public static final Pattern SMALL_LETTERS_PATTERN = Pattern.compile("[a-z]");
	public static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]");

	/**
	 * Settings key of the language last accepted by the server for this device.
	 */
	private static final String SERVER_LANGUAGE_KEY = "server_language";

	private static final int TIMELINE_IMAGES_COLUMNS = 3;

	// ---------------------------------------------------------------------------------------------
	// Look-and-feel buttons
	// ---------------------------------------------------------------------------------------------

	/**
	 * Builds the add (isAdd) or remove favourite button from the look-and-feel of owner 105: its
	 * image 22 (add) or 23 (remove) and its background colour. Clicks reach the listener with the
	 * id favorite_add or favorite_remove.
	 */
	public static Button createFavoriteButton(Context context, boolean isAdd, int textResId, View.OnClickListener onClickListener) {
		Button button = createLooknFeelButton(context, String.valueOf(105), isAdd ? 22 : 23);
		button.setText(textResId);
		button.setId(isAdd ? R.id.favorite_add : R.id.favorite_remove);
		button.setOnClickListener(onClickListener);
		return button;
	}

	/**
	 * Builds the share button from the look-and-feel of owner 106; clicks reach the listener with
	 * the id share.
	 */
	public static View createShareButton(Context context, View.OnClickListener onClickListener) {
		Button button = createLooknFeelButton(context, String.valueOf(106), 22);
		button.setId(R.id.share);
		button.setOnClickListener(onClickListener);
		return button;
	}

	private static Button createLooknFeelButton(Context context, String owner, int imageType) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			Button button = new DrawableAlignedButton(context);
			Drawable image = LFUtils.getDrawableForImage(context,
					helper.getPreparedQueries().getLooknFeelImage(owner, imageType, LFUtils.getScreenDpi(context)));
			button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(context, 8));
			button.setTextColor(LFUtils.getFontColor(helper, owner));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_text_size));
			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(owner, 1)));
			return button;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Header of a detail screen: the event's action bar colour for an event item, otherwise the
	 * look-and-feel header image, or the action bar colour when there is no such image.
	 */
	public static void setDetailsHeaderImage(Context context, View header, int eventId) {
		if (header == null) {
			return;
		}
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			Drawable drawable = null;
			if (eventId != 0) {
				drawable = new ColorDrawable(helper.getPreparedQueries().getEventActionBarColor(eventId));
			} else {
				Drawable image = LFUtils.getDetailsHeaderImage(context, helper);
				if (image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0) {
					drawable = image;
				}
			}
			if (drawable == null) {
				drawable = new ColorDrawable(LFUtils.getActionBarColor(helper));
			}
			if (header instanceof ImageView) {
				((ImageView) header).setImageDrawable(drawable);
			} else {
				LFUtils.setBgDrawable(header, drawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Puts the label image in front of the button text, scaled to the text size.
	 */
	public static void scaleButtonDrawable(Context context, TextView button, int imageId) {
		Bitmap bitmap = BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath());
		if (bitmap == null || bitmap.getHeight() == 0) {
			return;
		}
		int height = (int) (button.getTextSize() * 1.5f);
		int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
		Drawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(context, 8));
	}

	public static Drawable getVectorDrawable(Context context, int resId) {
		return AppCompatResources.getDrawable(context, resId);
	}

	// ---------------------------------------------------------------------------------------------
	// Blocks of detail screens
	// ---------------------------------------------------------------------------------------------

	/**
	 * Adds the items related to item id, under a full divider and a header with the module title.
	 * With isLeft the item is on the left of the relation and the rightActionType items are shown,
	 * otherwise the leftActionType items. A row opens the item's detail screen; a my-content row
	 * (71) opens its link or document. Nothing is added when there is no related item.
	 */
	public static void createItemRelations(Context context, int eventId, boolean isLeft, int id, int leftActionType,
			int rightActionType, LayoutInflater inflater, ViewGroup container) {
		final int shownActionType = isLeft ? rightActionType : leftActionType;
		String titleColumn;
		int iconResId;
		switch (shownActionType) {
			case 1:
				titleColumn = "localizedProgramsTitle";
				iconResId = R.drawable.schedules;
				break;
			case 4:
				titleColumn = "localizedSpeakerFullName";
				iconResId = R.drawable.schedule_speakers;
				break;
			case 2:
				titleColumn = "ILOC.title";
				iconResId = R.drawable.company;
				break;
			case 13:
				titleColumn = "ILOC.title";
				iconResId = R.drawable.promotion;
				break;
			case 62:
				titleColumn = "COALESCE(full_name, last_name)";
				iconResId = R.drawable.person;
				break;
			case 29:
				titleColumn = "localizedFacilityTitle";
				iconResId = R.drawable.map;
				break;
			case 71:
				titleColumn = "ILOC.title";
				iconResId = R.drawable.content_file;
				break;
			default:
				return;
		}
		String[] columns = shownActionType == 71
				? new String[]{"I._id", titleColumn + " AS title", "I.url", "I.fileUrl"}
				: new String[]{"I._id", titleColumn + " AS title"};

		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		Cursor cursor = null;
		try {
			cursor = helper.getPreparedQueries().getItemRelations(isLeft, eventId, Global.currentLanguage, id,
					leftActionType, rightActionType, columns);
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			int interactiveColor = LFUtils.getInteractiveColor(helper);

			container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
			ViewGroup header = (ViewGroup) inflater.inflate(R.layout.details_header, container, false);
			((TextView) header.findViewById(R.id.title)).setText(LFUtils.getTitle(shownActionType, helper));
			container.addView(header);

			int size = cursor.getCount();
			for (int i = 0; i < size; i++) {
				final int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				View row;
				if (shownActionType == 71) {
					row = createMyContentRow(context, inflater, container, itemId, title,
							cursor.getString(cursor.getColumnIndex("url")),
							cursor.getString(cursor.getColumnIndex("fileUrl")), interactiveColor);
				} else {
					row = inflater.inflate(R.layout.details_item, container, false);
					ImageView icon = (ImageView) row.findViewById(R.id.icon);
					icon.setImageResource(iconResId);
					DrawableCompat.setTint(icon.getDrawable().mutate(), interactiveColor);
					TextView text = (TextView) row.findViewById(R.id.text);
					text.setText(title);
					text.setTextColor(interactiveColor);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openRelatedItem(v.getContext(), shownActionType, itemId);
						}
					});
				}
				container.addView(row);
				if (i != size - 1) {
					container.addView(inflater.inflate(R.layout.details_divider, container, false));
				}
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * A my-content row as MyContentCursorAdapter builds it: its id and tags let BaseActivity show
	 * the download state of its document, whose file id is the item id plus 1000000.
	 */
	private static View createMyContentRow(Context context, LayoutInflater inflater, ViewGroup container, final int id,
			String title, String webUrl, String fileUrl, int interactiveColor) {
		View row = inflater.inflate(R.layout.details_pdf_button, container, false);
		((TextView) row.findViewById(R.id.text)).setText(title);
		row.setId(R.id.my_content);
		row.setTag(R.id.id, 1000000 + id);
		row.setTag(R.id.title, title);
		row.setTag(R.id.link, !TextUtils.isEmpty(webUrl) ? webUrl : fileUrl);

		View vFixedState = row.findViewById(R.id.fixed_state_indicator);
		ProgressBar vLoading = (ProgressBar) row.findViewById(R.id.loading_state_indicator);
		vFixedState.setVisibility(View.GONE);
		vLoading.setVisibility(View.GONE);
		if (TextUtils.isEmpty(webUrl) && !TextUtils.isEmpty(fileUrl) && fileUrl.contains(".pdf")) {
			vLoading.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
			if (FilesLoadController.getInstance().isTaskInProgress(1000000 + id)) {
				vLoading.setVisibility(View.VISIBLE);
			} else {
				vFixedState.setVisibility(View.VISIBLE);
				vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(context, 1000000 + id) ? 1 : 0);
			}
		}
		row.findViewById(R.id.icon).setBackgroundResource(!TextUtils.isEmpty(webUrl) ? R.drawable.content_link : R.drawable.content_file);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUnits.tryOpenMyContent(v, id);
			}
		});
		return row;
	}

	private static void openRelatedItem(Context context, int actionType, int id) {
		Intent intent;
		switch (actionType) {
			case 1:
				intent = new Intent(context, ProgramDetailsActivity.class).putExtra("id", id);
				break;
			case 4:
				intent = new Intent(context, SpeakerDetailsActivity.class).putExtra("id", id);
				break;
			case 2:
				intent = new Intent(context, ExhibitorDetailsActivity.class).putExtra("id", id);
				break;
			case 13:
				intent = new Intent(context, NoveltyDetailsActivity.class).putExtra("id", id);
				break;
			case 62:
				intent = new Intent(context, NetworkingProfileActivity.class).putExtra(NetworkingProfileActivity.ARG_USER_ID, id);
				break;
			case 29:
				intent = new Intent(context, FacilityDetailsActivity.class).putExtra("id", id);
				break;
			default:
				return;
		}
		startActivity(context, intent);
	}

	private static void startActivity(Context context, Intent intent) {
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * One row per tag group of the item (user groups for 62, timeline groups for 66): the group
	 * title and its tags. The tags are selectedTags when given, else the item's own tags. In edit
	 * mode every group is listed and a row opens the tag selection of its group, which saves the
	 * choice for the screen (request code 5); otherwise only groups holding tags are listed.
	 */
	public static void createItemTagGroups(final Context context, int actionType, int itemId, final boolean editMode,
			Set<Integer> selectedTags, LayoutInflater inflater, ViewGroup container, boolean addDividers) {
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		Cursor groups = null;
		try {
			Set<Integer> tags = selectedTags;
			if (tags == null) {
				tags = helper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, itemId, actionType, true, -1, false);
			}
			if (tags == null) {
				tags = new HashSet<>();
			}
			if (!editMode && tags.isEmpty()) {
				return;
			}
			final int savedTagsType = actionType == 62
					? LooknFeelModel.SAVED_TAGS_FOR_CURRENT_USER : LooknFeelModel.SAVED_TAGS_FOR_TIME_LINE;
			int interactiveColor = LFUtils.getInteractiveColor(helper);

			groups = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, editMode ? null : tags,
					actionType == 62, actionType == 66, "G._id", "localizedTagGroupTitle");
			boolean first = true;
			if (groups.moveToFirst()) {
				do {
					final int groupId = groups.getInt(groups.getColumnIndex("_id"));
					final String groupTitle = groups.getString(groups.getColumnIndex("localizedTagGroupTitle"));
					List<String> tagTitles = new ArrayList<>();
					Cursor tagsCursor = helper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, tags,
							groupId, false, false, false, false, "localizedTagsTitle");
					try {
						if (tagsCursor.moveToFirst()) {
							do {
								tagTitles.add(tagsCursor.getString(tagsCursor.getColumnIndex("localizedTagsTitle")));
							} while (tagsCursor.moveToNext());
						}
					} finally {
						tagsCursor.close();
					}
					if (!editMode && tagTitles.isEmpty()) {
						continue;
					}
					if (addDividers && !first) {
						container.addView(inflater.inflate(R.layout.details_divider, container, false));
					}
					first = false;

					View row = inflater.inflate(R.layout.details_item, container, false);
					ImageView icon = (ImageView) row.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.tags);
					TextView text = (TextView) row.findViewById(R.id.text);
					text.setText(tagTitles.isEmpty() ? groupTitle
							: String.format("%s: %s", groupTitle, TextUtils.join(", ", tagTitles)));
					int color = editMode ? interactiveColor : context.getResources().getColor(R.color.details_button_color);
					text.setTextColor(color);
					DrawableCompat.setTint(icon.getDrawable().mutate(), color);
					if (editMode) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((Activity) context).startActivityForResult(new Intent(context, SelectTagsActivity.class)
										.putExtra(SelectTagsActivity.ARG_ACTION_TYPE, savedTagsType)
										.putExtra(SelectTagsActivity.ARG_TAGS_GROUP, groupId)
										.putExtra("title", groupTitle), 5);
							}
						});
					}
					container.addView(row);
				} while (groups.moveToNext());
			}
		} finally {
			if (groups != null && !groups.isClosed()) {
				groups.close();
			}
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Grid of the message's images, three to a row; a tap shows the image large. The container is
	 * hidden when the message has no image.
	 */
	public static void createTimelineImages(Context context, SQLiteDataHelper dbHelper, int messageId, ViewGroup container) {
		container.removeAllViews();
		List<Integer> imageIds = new ArrayList<>();
		Cursor cursor = dbHelper.getPreparedQueries().getImages(Global.currentLanguage, messageId, 66, "right_item_id");
		try {
			if (cursor.moveToFirst()) {
				do {
					imageIds.add(cursor.getInt(cursor.getColumnIndex("right_item_id")));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		container.setVisibility(imageIds.isEmpty() ? View.GONE : View.VISIBLE);
		if (imageIds.isEmpty()) {
			return;
		}

		final String imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
		int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
		int margin = (int) context.getResources().getDimension(R.dimen.base_margin_half);
		int size = (int) ((ImageUtils.getXWindowSize(context)
				- 4 * context.getResources().getDimension(R.dimen.base_margin)) / TIMELINE_IMAGES_COLUMNS);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout row = null;
		for (int i = 0; i < imageIds.size(); i++) {
			if (i % TIMELINE_IMAGES_COLUMNS == 0) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			final int imageId = imageIds.get(i);
			ViewGroup item = (ViewGroup) inflater.inflate(R.layout.timeline_square_image, row, false);
			item.findViewById(R.id.delete_image).setVisibility(View.GONE);
			ImageView image = (ImageView) item.findViewById(R.id.image);
			ProgressBar progress = (ProgressBar) item.findViewById(R.id.progress);
			progress.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
			AsyncImageLoader.displayImage(context, image, imageId, progress, null, imageProvider);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The images are shown from the server, not from local files.
					new ImageDialog(v.getContext(), imageProvider.replace("{0}", String.valueOf(imageId)), 0, null,
							false, false, false, null, 0);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			row.addView(item, params);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Text and input
	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows the view only when the text is not empty; the text itself is set by the caller.
	 */
	public static void setVisible(View view, String text) {
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	public static void setWebUrlPattern(TextView textView) {
		Linkify.addLinks(textView, Patterns.WEB_URL, "http://");
	}

	/**
	 * Gives the links of an HTML text the interactive colour.
	 */
	public static String changeLinkColorInHtml(String html, int color) {
		if (html == null) {
			return null;
		}
		return String.format("<style>a{color:#%06X;}</style>%s", color & 0xFFFFFF, html);
	}

	/**
	 * Keeps only what can be dialled: a leading plus and the digits; a "(0)" between the country
	 * code and the number is dropped.
	 */
	public static String clearNumber(String number) {
		return number.replace("(0)", "").replaceAll("(?!^\\+)[^0-9]", "");
	}

	public static int convertDpToPixel(int dp, Context context) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isCoordinatesValid(double latitude, double longitude) {
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
				&& !(latitude == 0 && longitude == 0);
	}

	public static void initEditText(EditText editText, int color) {
		Drawable background = editText.getBackground();
		if (background != null) {
			background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		editText.setHighlightColor(color);
	}

	public static void initCheckBox(CompoundButton checkBox, int color) {
		int unchecked = checkBox.getContext().getResources().getColor(R.color.details_button_color);
		CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
				new int[]{color, unchecked}));
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Makes a touch on anything but a text field hide the keyboard, for the view and all views
	 * inside it.
	 */
	public static void setUpKeyBoardHider(View view, final Activity activity) {
		if (view == null) {
			return;
		}
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setUpKeyBoardHider(group.getChildAt(i), activity);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Language
	// ---------------------------------------------------------------------------------------------

	/**
	 * Switches the app's resources (strings, formats) to the language.
	 */
	public static void setDefaultResourceLanguage(Context context, String language) {
		Locale locale = new Locale(language);
		updateLocale(context.getResources(), locale);
		updateLocale(context.getApplicationContext().getResources(), locale);
	}

	private static void updateLocale(Resources resources, Locale locale) {
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Tells the server the device's language when it differs from the one last accepted, so that
	 * pushes come in that language. Needs the push registration id; a failed call is retried on the
	 * next check.
	 */
	public static void checkAndSendCurrentLanguageToServer(Context context, final String language) {
		if (TextUtils.isEmpty(Settings.get().getString("GCM regId"))
				|| TextUtils.equals(language, Settings.get().getString(SERVER_LANGUAGE_KEY))) {
			return;
		}
		new SendLanguageToServerTask(context, language) {
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (success) {
					Settings.get().putString(SERVER_LANGUAGE_KEY, language);
				}
			}
		}.execute();
	}

	// ---------------------------------------------------------------------------------------------
	// Misc
	// ---------------------------------------------------------------------------------------------

	/**
	 * Adds the bearer token saved from the networking login, when there is one.
	 */
	public static void addAuthorization(Map<String, String> headers) {
		String jwt = Settings.get().getString("jwt");
		if (!TextUtils.isEmpty(jwt)) {
			headers.put("Authorization", String.format("Bearer %s", jwt));
		}
	}

	/**
	 * A sponsor of the home feed opens its detail screen when it links to it, else its website.
	 */
	public static void sponsorFeedClicked(Context context, SponsorModel sponsor) {
		if (sponsor == null) {
			return;
		}
		if (sponsor.isLinkedToDetails()) {
			startActivity(context, new Intent(context, SponsorDetailsActivity.class).putExtra("id", sponsor.getId()));
		} else if (!TextUtils.isEmpty(sponsor.getWebsite())) {
			ActivityUnits.goToWebSite(context, sponsor.getWebsite());
		}
	}

	/**
	 * Saves the image at url into the device's pictures folder through the download manager.
	 */
	public static void downloadImage(Context context, String url, int id) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, ImageUtils.getImageFileName(id));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.allowScanningByMediaScanner();
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Switches Bluetooth on or off; false when the device has none or refuses.
	 */
	public static boolean setBluetoothStatus(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		return enable ? adapter.enable() : adapter.disable();
	}
}
