/*
 * Shows a message in a full-width window at the bottom of the screen, without dimming what is
 * behind it, and cancels itself after 2000 ms like a toast. The constructor stores the message and
 * the listener before init calls show(), which runs onCreate to set the text and schedule the
 * timed cancel. Both a manual cancel and the timed cancel reach the caller's listener.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import be.torlenix.congres.R;

public class ToastDialog extends ProgressDialog {

	private String message;
	private OnCancelListener cancelListener;
	
	public ToastDialog(Context context, String message, OnCancelListener cancelListener) {
		super(context, R.style.ShareDialog);
		this.message = message;
		this.cancelListener = cancelListener;
		init(context);
	}
	
	private void init(Context context) {
		show();
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(wlp);
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				// This runs with no null check, so the listener passed to the constructor must not
				// be null.
				cancelListener.onCancel(arg0);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toast_dialog);
		((TextView)findViewById(R.id.title)).setText(message);
		
		// The Handler is bound to the thread running onCreate, so the delayed cancel runs on that
		// thread's looper. Any exception thrown by cancel() is printed and swallowed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// cancel() calls the cancel listener only if the user has not cancelled already
					cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}
}
