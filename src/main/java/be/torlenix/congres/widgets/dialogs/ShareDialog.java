/*
 * Shows a full-width share sheet at the bottom of the screen and passes each tap or cancellation
 * to the hosting Context, which must implement SelectListener. The Mode decides which buttons
 * appear. The constructor stores the mode and then calls init, whose show() runs onCreate to pick
 * the layout and wire the buttons. Only after that is the listener taken from the context. A
 * button tap reports its choice and dismisses, while cancelling with back or an outside touch
 * reports cancel() instead.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import be.torlenix.congres.R;

public class ShareDialog extends ProgressDialog {

	/**
	 * Each value picks a layout and the extra buttons to wire: DEFAULT has email, Twitter and
	 * LinkedIn, SHOW_FACEBOOK adds Facebook, and SHOW_FACEBOOK_AND_WHATS_APP adds WhatsApp as
	 * well.
	 */
	public enum Mode {
		DEFAULT,
		SHOW_FACEBOOK,
		SHOW_FACEBOOK_AND_WHATS_APP
	}
	
	public interface SelectListener {
		public void selectEmail();
		public void selectTwitter();
		public void selectLinkedIn();
		public void selectFacebook();
		public void selectWhatsApp();
		public void cancel();
	}
	
	private SelectListener selectListener;
	private Mode mode = Mode.DEFAULT;
	
	public ShareDialog(Context context, int theme, Mode mode) {
		super(context, theme);
		// This must be set before init, because show() there runs onCreate, which reads the mode.
		// A null mode makes the switch in onCreate throw NullPointerException.
		this.mode = mode;
		init(context);
	}
	
	private void init(Context context) {
		show();
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);
		
		if(context instanceof SelectListener) {
			selectListener = (SelectListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement interface");
		}
		
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				selectListener.cancel();
			}
		});
	}

	/**
	 * As a field initializer this exists before the constructor body runs, so it is ready when
	 * show() triggers onCreate. An unknown id still dismisses without calling the listener, and
	 * dismiss() does not fire the cancel listener.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.email:
				selectListener.selectEmail();
				break;
			case R.id.twitter:
				selectListener.selectTwitter();
				break;
			case R.id.linkedin:
				selectListener.selectLinkedIn();
				break;
			case R.id.facebook:
				selectListener.selectFacebook();
				break;
			case R.id.whats_app:
				selectListener.selectWhatsApp();
				break;
			default:
				break;
			}
			dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switch (mode) {
		case SHOW_FACEBOOK:
			setContentView(R.layout.share_dialog_4);
			break;
		case SHOW_FACEBOOK_AND_WHATS_APP:
			setContentView(R.layout.share_dialog_5);
			break;
		default:
			setContentView(R.layout.share_dialog_3);
			break;
		}
		
		findViewById(R.id.email).setOnClickListener(onClickListener);
		findViewById(R.id.twitter).setOnClickListener(onClickListener);
		findViewById(R.id.linkedin).setOnClickListener(onClickListener);
		// Facebook is wired only when the chosen layout contains it, and WhatsApp only in the
		// largest layout.
		if(mode != Mode.DEFAULT) {
			findViewById(R.id.facebook).setOnClickListener(onClickListener);
		}
		if(mode == Mode.SHOW_FACEBOOK_AND_WHATS_APP) {
			findViewById(R.id.whats_app).setOnClickListener(onClickListener);
		}
	}
}
