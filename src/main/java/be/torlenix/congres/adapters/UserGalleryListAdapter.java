/*
 * Lists albums from a cursor, each row with a title, an image, and edit and remove buttons that
 * appear only when the list belongs to the current user. newView inflates a row, fills a
 * ViewHolder and wires both buttons to one shared listener. bindView writes the album id as a tag
 * on both buttons and the title as an extra tag on edit. On a tap the listener checks the network,
 * then opens a rename dialog or a delete confirmation, and on OK runs a UserGalleryTask for that
 * album id. When the task succeeds, the UpdateInterface set through setUpdateInterface, if any, is
 * told to refresh.
 */
package be.torlenix.congres.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.UserGalleryTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class UserGalleryListAdapter extends CursorAdapter
{
	public class ViewHolder
	{
		public TextView title;
		public ImageView edit, image, remove;
	}

	/**
	 * Optional; while it is null, successful edits and deletes trigger no refresh.
	 */
	private UpdateInterface updateInterface;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Fixed at construction; newView uses it to decide whether the edit and remove buttons are
	 * shown.
	 */
	private boolean currentUser;

	/**
	 * Handles both edit and remove and tells them apart by view id; it reads the album id from the
	 * plain tag and the title from the R.id.title tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Without a network nothing opens; the user only sees a short snackbar.
			if (!Network.isNetworkAvailable(context))
				CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
			else
			{
				final int id = (Integer) v.getTag();
				// Only the edit button carries this tag; for remove it is null and is not read.
				final String title = (String) v.getTag(R.id.title);

				// The helper is needed only to read interactiveColor and is released in finally as
				// soon as the dialog is built, before any dialog button can be pressed.
				SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try
				{
					int interactiveColor = LFUtils.getInteractiveColor(helper);
					AlertDialog dialog;
					switch (v.getId())
					{
						case R.id.edit :
							TextInputLayout inputLayout = new TextInputLayout(context);
							// The base_margin dimension is converted to whole pixels and used as
							// the left and right padding around the input field.
							int padding = (int) context.getResources().getDimension(R.dimen.base_margin);
							inputLayout.setPadding(padding, 0, padding, 0);
							final TextInputEditText editText = new TextInputEditText(context);
							editText.setInputType(InputType.TYPE_CLASS_TEXT);
							editText.setText(title);
							// Places the cursor after the current title so the user can edit it at
							// the end.
							editText.setSelection(title.length());
							ViewUtils.initEditText(editText, interactiveColor);
							inputLayout.addView(editText);
							dialog = new AlertDialog.Builder(context).setTitle(R.string.gallery_edit_album)
								.setNegativeButton(R.string.cancel, null).setView(inputLayout).setCancelable(false)
								.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// An empty name sends no request; the dialog still closes,
										// because AlertDialog dismisses on a positive click.
										if (!TextUtils.isEmpty(editText.getText().toString()))
											new UserGalleryTask(context, UserGalleryTask.Type.UPDATE_ALBUM, id, editText.getText().toString(), null, true)
											{
												@Override
												protected void onPostExecute(be.torlenix.congres.tasks.UserGalleryTask.Result result)
												{
													super.onPostExecute(result);
													// Refreshes only on success, so a failed rename
													// leaves the list unchanged.
													if (result.isSuccess() && updateInterface != null)
														updateInterface.update();
												}
											}.execute();
									}
								}).create();
							dialog.show();
							break;
						case R.id.remove :
							if (!Network.isNetworkAvailable(context))
								CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
							else
							{
								dialog = new AlertDialog.Builder(context).setTitle(R.string.delete_album_title)
									.setMessage(R.string.delete_album_message).setNegativeButton(R.string.cancel, null).setCancelable(false)
									.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dlg, int whichButton)
										{
											// Deletion needs only the album id; the title and the
											// other argument are passed as null.
											new UserGalleryTask(context, UserGalleryTask.Type.DELETE_ALBUM, id, null, null, true)
											{
												@Override
												protected void onPostExecute(be.torlenix.congres.tasks.UserGalleryTask.Result result)
												{
													super.onPostExecute(result);
													// As with rename, the owner is notified only when
													// the delete succeeded.
													if (result.isSuccess() && updateInterface != null)
														updateInterface.update();
												}
											}.execute();
										}
									}).create();
								dialog.show();
							}
							break;
					}
				}
				finally
				{
					if (helper != null)
						OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public void setUpdateInterface(UpdateInterface updateInterface)
	{
		this.updateInterface = updateInterface;
	}

	public UserGalleryListAdapter(Context context, Cursor c, boolean currentUser)
	{
		// The true flag makes CursorAdapter requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.currentUser = currentUser;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// Expects the ViewHolder set by newView and a cursor with title and _id columns; a missing
		// column gives index -1 and the read fails.
		ViewHolder holder = (ViewHolder) view.getTag();

		String title = cursor.getString(cursor.getColumnIndex("title"));
		holder.title.setText(title);
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		// Both buttons carry the album id as a plain Integer tag, which matches the cast in
		// onClickListener.
		holder.remove.setTag(id);
		holder.edit.setTag(id);
		holder.edit.setTag(R.id.title, title);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.user_album_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.edit = (ImageView) view.findViewById(R.id.edit);
		holder.edit.setOnClickListener(onClickListener);
		holder.remove = (ImageView) view.findViewById(R.id.remove);
		holder.remove.setOnClickListener(onClickListener);
		// For another user's albums both buttons are removed from the layout, so the listener can
		// only fire for the current user.
		if (!currentUser)
		{
			holder.remove.setVisibility(View.GONE);
			holder.edit.setVisibility(View.GONE);
		}

		view.setTag(holder);

		return view;
	}
}
