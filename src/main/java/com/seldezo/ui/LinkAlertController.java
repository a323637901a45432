/*
 * Builds a menu dialog with one row per parsed link and opens the chosen link with an ACTION_VIEW
 * intent started from the application instance. Each row gets an email, phone or web label and
 * icon based on the link kind, with the link target inserted as a styled span. The shown dialog is
 * kept in currentAlert from a successful showLinkAlert until it is dismissed.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppState;
import app.icons.Icons;
import app.language.TextFormatter;
import app.settings2.ConfigAccess;
import app.sort.ParsedLink;

import com.ibnux.banten.R;

import java.util.List;
import java.util.Objects;

class LinkAlertController {

	/**
	 * This is set only when showDialog succeeds and cleared in onDismissed; null means no link
	 * dialog is open.
	 */
	private BaseDialog currentAlert;

	private final List<ParsedLink> items;
	private final boolean nightMode;

	LinkAlertController(List<ParsedLink> list) {
		items = list;
		ConfigAccess config = AppState.getConfig();
		// Night mode is read once here, so a later change does not restyle rows bound by this
		// controller.
		nightMode = config.booleanEntryAlias().getValue();
	}

	public final BaseDialog showLinkAlert(Context activity) {
		// Returns null with no items, with a context that is not a SeldezoActivityBase, or when the
		// dialog fails to show.
		if ((items != null) && !items.isEmpty() && (activity instanceof SeldezoActivityBase)) {
			MenuDialogController a = new MenuDialogController(true, true) {
				@Override
				public final void onItemClick(View view, int index) {
					Objects.requireNonNull(SeldezoBaseApplication.getInstance());
					// A link opens only while the client reports ready; indexes outside the list
					// are ignored.
					if (ClientHolder.getClient().isReady() && index >= 0 && index < items.size()) {
						ParsedLink item = items.get(index);
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(item.toString()));
						// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
						// application instance rather than from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SeldezoBaseApplication.getInstance().startActivity(intent);
					}
				}

				@Override
				public final void bindItemView(View view, int index) {
					TextFormatter strings = AppState.getLanguageManager();

					ImageView imageView = view.findViewById(R.id.info_icon);
					TextView textView = view.findViewById(R.id.name_text);

					String iconName = null;
					String label = null;
					String param = null;
					if (index >= 0 && index < items.size()) {
						ParsedLink item = items.get(index);
						// Kind 2 maps to email and kind 4 to phone; every other kind maps to web.
						switch (item.getKind()) {
							case 2:
								label = strings.lookupString("alert_open_email");
								param = item.getLinkTarget();
								iconName = "ic_email";
								break;
							case 4:
								label = strings.lookupString("alert_open_call");
								param = item.getLinkTarget();
								iconName = "ic_phone";
								break;
							default:
								label = strings.lookupString("alert_open_web");
								param = item.getLinkTarget();
								iconName = "ic_web";
								break;
						}
					}

					// param is null only for an out-of-range index. In that case label and
					// iconName are null too, so the row shows empty text and a hidden icon.
					if (param != null) {
						// The %link% token in the label is replaced by the link target, styled
						// white in night mode and black otherwise.
						textView.setText(AdapterUtils.createPlaceholderSpan(
							view.getContext(),
							label,
							"%link%",
							param,
							nightMode ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
					} else {
						textView.setText(label);
					}

					imageView.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
					Icons.setDrawable(imageView, iconName);
					imageView.setEnabled(true);
					view.setEnabled(true);
				}

				// A cancel ends in a dismissal too, so this one hook clears the activity's dialog.
				@Override
				public final void onDismissed() {
					BaseDialog showBaseDialog = getCurrentAlert();
					if (showBaseDialog != null) {
						((SeldezoActivityBase) activity).clearDialog(showBaseDialog.dialog);
					}
					clearCurrentAlert();
				}

				@Override
				public final int getItemCount() {
					return items.size();
				}
			};
			// A null from showDialog means the dialog was not shown; currentAlert stays unchanged
			// and the method returns null.
			if (a.showDialog((SeldezoActivityBase) activity, null) != null) {
				currentAlert = a;
				return a;
			}
		}
		return null;
	}

	private void clearCurrentAlert() {
		currentAlert = null;
	}

	public final BaseDialog getCurrentAlert() {
		return currentAlert;
	}
}
