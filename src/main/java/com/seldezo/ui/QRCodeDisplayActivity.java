/*
 * Shows a QR code that links to a user or channel and lets the user save it to the gallery.
 * onCreate reads the contact type and name from the intent, builds the link and renders the bitmap
 * at the smaller display side. It then fills in localized text through onLoaded. The scroll view
 * starts invisible and is hidden again whenever the display bounds change; layoutQrCode sizes the
 * code square and the save button before showing it. Saving runs through TimerManager and hands a
 * success or failure message on through the application.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.barcode.QrBitmapEncoder;
import app.channel.ChatEntry;
import app.chat.AppServices;
import app.chat.Log2;
import com.ibnux.banten.R;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.icons.Icons;
import app.language.TextFormatter;

public class QRCodeDisplayActivity extends SeldezoActivity {
	/**
	 * Intent contact_type value for a user; onCreate accepts only this and 1.
	 */
	public static final int TYPE_USER = 0;
	/**
	 * Empty until the intent supplies a name; used as the title and compared with the account id
	 * in onLoaded.
	 */
	private String contactName = "";
	private boolean isChannel = false;
	private Bitmap qrBitmap;
	private ScrollViewEx scrollView;
	private RoundedFrameLayout qrWrapper;
	private Button saveButton;
	/**
	 * Display rect from the last bounds check; it is null until the first check, so that check
	 * always counts as a change.
	 */
	private Rect lastBounds;

	/**
	 * Hides the content and schedules a new layout when the content bounds changed
	 */
	public static void onBoundsChanged(QRCodeDisplayActivity qrCodeDisplayActivity) {
		Rect rect = qrCodeDisplayActivity.getDisplayRect();
		// Equal bounds leave the view as it is, so repeated events for the same size do not hide
		// it again.
		if (!rect.equals(qrCodeDisplayActivity.lastBounds)) {
			qrCodeDisplayActivity.lastBounds = rect;
			qrCodeDisplayActivity.scrollView.setVisibility(View.INVISIBLE);
			qrCodeDisplayActivity.scrollView.post(new DialogTaskRunnable(qrCodeDisplayActivity, 2));
		}
	}

	/*
	 * Export the QR code image in the background and report the result
	 */
	public static void saveImage(QRCodeDisplayActivity qrCodeDisplayActivity) {
		// Nothing happens when encoding failed in onCreate and no bitmap exists.
		if (qrCodeDisplayActivity.qrBitmap != null) {
			TimerManager.getInstance().runOperation(() -> {
				// Stays null only when the export returned a non-empty url; otherwise it holds the
				// reason that gets logged.
				String msg;
				try {
					String url = ImageUtils.saveBitmapToGallery(qrCodeDisplayActivity, qrCodeDisplayActivity.qrBitmap, System.currentTimeMillis());
					if (!ImageUtils.isEmpty(url)) {
						msg = null;
						Log2.logInfo("(QR) Exported image file (" + url + ")");
					} else {
						msg = "file export returned empty url";
					}
				} catch (Throwable e) {
					// Any failure becomes a class name and message for the log, while the user
					// sees only the generic failure text.
					msg = e.getClass().getName() + "; " + e.getMessage();
				}

				TextFormatter textFormatter = AppState.getLanguageManager();
				String message;

				if (msg != null) {
					Log2.logError("(QR) Failed to export an image (" + msg + ")");
					message = textFormatter.lookupString("toast_image_save_failure");
				} else {
					message = textFormatter.lookupString("toast_image_save_success");
				}

				// The chosen message is handed on through the application's postDelayed with zero
				// delay.
				ActivityActionRunnable actionRunnable = new ActivityActionRunnable(qrCodeDisplayActivity, message, 0);
				SeldezoBaseApplication.getInstance().postDelayed(actionRunnable, 0);
			}, "export image");
		}
	}

	/**
	 * Layout the QR code
	 */
	public static void layoutQrCode(QRCodeDisplayActivity qrCodeDisplayActivity) {
		// Does nothing once isAlive is false.
		if (qrCodeDisplayActivity.isAlive()) {
			ViewGroup.LayoutParams qrLayoutParams = qrCodeDisplayActivity.qrWrapper.getLayoutParams();
			if (qrLayoutParams != null) {
				int imageDimension = UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size);
				int buttonMargin = UiUtils.getDimensionPixelSize(R.dimen.small_padding);
				// The side length is the smallest of the scroll view's width, its height and the
				// profile picture size. For example, a 1080 by 600 view with a 720 pixel picture
				// size gives 600. A 16 pixel padding then makes the button 600 - 32 = 568 wide.
				int dialogDimension = Math.min(qrCodeDisplayActivity.scrollView.getWidth(), qrCodeDisplayActivity.scrollView.getHeight());

				dialogDimension = Math.min(imageDimension, dialogDimension);
				qrLayoutParams.width = dialogDimension;
				qrLayoutParams.height = dialogDimension;

				ViewGroup.LayoutParams buttonLayoutParams = qrCodeDisplayActivity.saveButton.getLayoutParams();
				if (buttonLayoutParams != null) {
					buttonLayoutParams.width = dialogDimension - buttonMargin * 2;
				}
			}
			// Layout is requested and the view shown even when the wrapper had no layout params.
			qrCodeDisplayActivity.qrWrapper.requestLayout();
			qrCodeDisplayActivity.scrollView.requestLayout();
			qrCodeDisplayActivity.scrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Localize UI elements
	 */
	@Override
	protected final void onLoaded() {
		TextFormatter textFormatter = AppState.getLanguageManager();

		setTitle(contactName);

		String description;
		if (isChannel) {
			description = textFormatter.lookupString("qr_display_description_channel");
		} else {
			// A name equal to the signed-in account id selects the text for one's own code.
			if (contactName.equals(ClientHolder.getClient().getAccountId())) {
				description = textFormatter.lookupString("qr_display_description_you");
			} else {
				description = textFormatter.lookupString("qr_display_description_user");
			}
		}

		((TextView)findViewById(R.id.description)).setText(description);
		saveButton.setText(textFormatter.lookupString("qr_display_save_image"));
	}

	/**
	 * OnCreate method
	 *
	 * @param savedInstanceState SavedInstanceState
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// A missing extra reads as 0, the user type; any value other than 0 or 1 returns before a
		// layout is set.
		int type = intent.getIntExtra("contact_type", 0);
		if (type != QRCodeDisplayActivity.TYPE_USER && type != 1) {
			return;
		}

		setContentView(R.layout.activity_qr_display);

		scrollView = (ScrollViewEx)findViewById(R.id.scroll);
		qrWrapper = (RoundedFrameLayout)findViewById(R.id.qr_code_wrapper);

		saveButton = (Button)findViewById(R.id.qr_display_save_image);
		saveButton.setOnClickListener(new QRCodeClickListener(this));
		Icons.setTextDrawable(saveButton, "ic_save");

		// Hidden until layoutQrCode sizes the code and shows it.
		scrollView.setVisibility(View.INVISIBLE);
		scrollView.setEvents(new QRCodeScrollListener(this));

		qrBitmap = null;
		// The same link host that QRCodeCaptureActivity accepts, so the app reads its own codes.
		String url = "https://p.example";
		// Without both extras the url keeps its default and contactName stays empty.
		if (intent.hasExtra("contact_name") && intent.hasExtra("contact_type")) {
			contactName = intent.getStringExtra("contact_name");
			// isChannel is true only when the type equals ChatEntry.KIND_CHANNEL. The name is
			// Uri-encoded so spaces and symbols survive in the query; a space becomes %20.
			isChannel = type == ChatEntry.KIND_CHANNEL;
			url = isChannel ? "https://p.example/channels/s?name=" + Uri.encode(contactName) : "https://p.example/users/s?name=" + Uri.encode(contactName);
		}

		try {
			Rect bounds = getDisplayRect();
			// The code is rendered square at the smaller display side; a 1080 by 2340 display
			// gives 1080.
			int dimension = Math.min(bounds.width(), bounds.height());
			QrBitmapEncoder encoder = new QrBitmapEncoder(url, dimension);
			qrBitmap = encoder.render();

			ImageView imageView = (ImageView)findViewById(R.id.image_view);
			imageView.setImageBitmap(qrBitmap);
		} catch (Throwable e) {
			// A failure is only logged; qrBitmap stays null and saving then does nothing.
			Log2.logException("(QR) Could not encode barcode", e);
		}

		// Runs last because it needs saveButton and the contact fields set above.
		onLoaded();
	}

	/**
	 * On Options Item method
	 *
	 * @param item Menu item
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected final void onResume() {
		super.onResume();
		AppServices.getLogger().trackScreen("/QRCodeDisplayActivity", null);
	}
}
