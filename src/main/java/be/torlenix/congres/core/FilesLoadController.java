/*
 * Downloads documents (PDFs) one after another on a background thread and tells the registered
 * screens how each download goes. scheduleFileLoadTask queues a download unless one for the same
 * id is already queued or running; the delegates hear onTaskScheduled, onTaskStarted and, with
 * true for a stored file or false for a failure, onTaskCompleted, always on the main thread.
 * Screens open the stored file themselves (BaseActivity.tryToShowPdf through
 * ActivityUnits.openPdfFile). loadFile is the plain download, also used directly by
 * MyContentActivity.
 */
package be.torlenix.congres.core;

import android.os.Handler;
import android.os.Looper;

import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilesLoadController {

	public interface Delegate {
		void onTaskScheduled(int id, String url);

		void onTaskStarted(int id, String url);

		void onTaskCompleted(int id, boolean firstTime, String url);
	}

	public static class FileLoadTask {
		private final int id;
		private final String url;
		private final File file;

		public FileLoadTask(int id, String url, File file) {
			this.id = id;
			this.url = url;
			this.file = file;
		}
	}

	private static FilesLoadController instance;

	private final List<Delegate> delegates = new ArrayList<>();
	/**
	 * Ids of the queued and running downloads; only touched on the main thread.
	 */
	private final Set<Integer> tasksInProgress = new HashSet<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized FilesLoadController getInstance() {
		if (instance == null) {
			instance = new FilesLoadController();
		}
		return instance;
	}

	private FilesLoadController() {
	}

	public void registerDelegate(Delegate delegate) {
		if (!delegates.contains(delegate)) {
			delegates.add(delegate);
		}
	}

	public void unregisterDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	public boolean isTaskInProgress(int id) {
		return tasksInProgress.contains(id);
	}

	public void scheduleFileLoadTask(final FileLoadTask task) {
		if (!tasksInProgress.add(task.id)) {
			return;
		}
		for (Delegate delegate : new ArrayList<>(delegates)) {
			delegate.onTaskScheduled(task.id, task.url);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (Delegate delegate : new ArrayList<>(delegates)) {
							delegate.onTaskStarted(task.id, task.url);
						}
					}
				});
				boolean loaded;
				try {
					loadFile(task.url, task.file);
					loaded = true;
				} catch (Exception e) {
					e.printStackTrace();
					loaded = false;
				}
				final boolean success = loaded;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						tasksInProgress.remove(task.id);
						for (Delegate delegate : new ArrayList<>(delegates)) {
							delegate.onTaskCompleted(task.id, success, task.url);
						}
					}
				});
			}
		});
	}

	/**
	 * Downloads url into file, creating its folder; a failed download leaves no file behind.
	 */
	public static void loadFile(String url, File file) throws IOException {
		Network.downloadImage(file, new NetworkRequest(url));
	}
}
