/*
 * Returns true when the image for this id is already stored; otherwise it downloads from the URL
 * only while a network is available, and returns false when offline.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.network.Network;
import be.torlenix.congres.utils.ImageUtils;

public class CheckAndDownloadImageTask extends BaseAsyncTask<Boolean> {

	private int id;
	private String url;

	public CheckAndDownloadImageTask(Context context, int id, String url) {
		super(context, false);
		this.id = id;
		this.url = url;
	}

	@Override
	protected Boolean doInBackground(Void... data) {
		boolean ret = false;
		
		if (ImageUtils.isImageFileExists(id)) {
			ret = true;
		} else if (Network.isNetworkAvailable(getContext())) {
			ret = ImageUtils.saveImage(url, id);
		}

		return ret;
	}

}
