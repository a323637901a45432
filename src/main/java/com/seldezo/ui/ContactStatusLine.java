/*
 * Binds a channel row in a contact list. The detail line shows the channel description, and the
 * info line shows either a status text or an online count. A button beside the row offers
 * connecting or shows a spinning icon. statusText and cachedText are computed once and kept until
 * reset, so reset must run before a row is bound to another item.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.core2.AppState;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.util2.StringUtils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Objects;

final class ContactStatusLine extends ContactRowBinder
{
    @Override
    @Nullable
    protected final Drawable getNameIcon()
    {
        return null;
    }

    @Override
	public final int getViewType()
    {
        return 2;
    }

	@Override
	protected final void styleDetail(TextView detail)
	{
		String text;
		if (item != null) {
			// The description is flattened once and cached. A null result is stored as an empty
			// string so the cache counts as filled.
			if (cachedText == null) {
				String t = StringUtils.flattenWhitespace(((Channel2)item).getDescription());
				cachedText = ((t == null) ? "" : t);
			}
			text = cachedText;
		}
		else
			text = null;
		detail.setText(text);
	}

	@Override
	public final CharSequence getInfoText()
    {
		updateStatusText();
        return statusText;
    }

	@Override
	@Nullable
	protected final Drawable getInfoStartIcon(View infoText)
	{
		// hasCount is set only by updateStatusText, so it must run before the person icon is
		// chosen.
		updateStatusText();
		return (hasCount ? ContactTileBinder.getPersonIcon() : null);
	}

	private void updateStatusText()
	{
		// A null statusText means not yet computed. Setting it to an empty string first ensures
		// that a row without an item is computed only once.
		if (statusText == null) {
			statusText = "";
			hasCount = false;
			if (item != null) {
                Channel2 channel = (Channel2)item;
                if (listMode == ListMode.CONTACT_LIST) {
                    TextFormatter lang = AppState.getLanguageManager();
					int status = this.status;
					// The invalid password and verification texts are skipped when status is 2.
					if (channel.hasInvalidPassword() && (status != 2))
						statusText = lang.lookupString("status_invalid_password");
					else if ((channel.getRequiredVerification() != 0) && (status != 2))
						statusText = lang.lookupString("status_verified_phone_required");
					else {
						// Status 6 shows a formatted status text. Any other status shows the
						// online count, for example 1,234 under a locale with grouping.
						if (status == 6)
							statusText = lang.formatContactStatus(item.getKind(), status, true, true, true, false, false);
						else {
							hasCount = true;
							statusText = NumberFormat.getInstance().format(channel.getOnlineCount());
						}
					}
				}
                else {
                	// Outside the contact list mode, the online count is always shown with the
                	// icon.
                	hasCount = true;
                    statusText += NumberFormat.getInstance().format(channel.getOnlineCount());
                }
			}
		}
	}

	@Override
	public final void reset()
	{
		// All cached values are cleared so the next bind computes them again for the new item.
		super.reset();
		statusText = null;
		cachedText = null;
        hasCount = false;
	}

	@Override
	protected final void hideButton(ImageButton button)
	{
		// The button can show only for a channel item (kind 1) that is not disabled, and only in
		// contact list mode.
		boolean visible = (((item != null) && (item.getKind() == 1)) && !disabled);
		if (visible)
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
		visible = visible && !ClientHolder.getClient().isSignedIn2() && (listMode == ListMode.CONTACT_LIST);
		if (visible) {
			// A running spinner is stopped whenever the status is not 2.
			if (status != 2) {
                if (connectingDrawable != null) {
                    connectingDrawable.stop();
                    connectingDrawable = null;
                }
            }
			// Status 2 or 0 shows a clickable connect button, tinted green for status 2. The
			// button is enabled only while the client is signed in.
			if ((status == 2) || (status == 0)) {
				button.setOnClickListener(ChannelTagClickListener.instance);
				button.setTag(item);
				button.setFocusable(false);
				button.setClickable(true);
				Objects.requireNonNull(SeldezoBaseApplication.getInstance());
				button.setEnabled(ClientHolder.getClient().isSignedIn());
				Icons.setDrawableForStyle(button, "ic_connect_channel", (status != 0) ? IconTint.GREEN : IconTint.DEFAULT);
				button.setContentDescription(ContactTileBinder.getConnectMenuText(item, (status == 0)));
				button.setVisibility(View.VISIBLE);
			}
			else {
				button.setOnClickListener(null);
				button.setTag(null);
				button.setFocusable(false);
				button.setClickable(false);
				// Any other visible status shows a spinning icon that is not clickable. It is
				// created and started once, then reused until stopped.
				if (connectingDrawable == null) {
					Drawable d = Icons.getDrawable("ic_connecting_channel");
					if (d != null)
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					connectingDrawable = new RotatingDrawable(d);
					connectingDrawable.start();
				}
				button.setImageDrawable(connectingDrawable);
				button.setVisibility(View.VISIBLE);
				button.setContentDescription("");
			}
		}
		else {
			button.setOnClickListener(null);
			button.setTag(null);
			button.setFocusable(false);
			button.setClickable(false);
			button.setVisibility(View.GONE);
			button.setContentDescription("");
			// The spinner is stopped when the button hides so it does not keep animating.
			if (connectingDrawable != null) {
				connectingDrawable.stop();
				connectingDrawable = null;
			}
		}
	}

    private boolean hasCount = false;
    private String statusText = null;
	private String cachedText = null;
	private RotatingDrawable connectingDrawable = null;

	public ContactStatusLine()
	{
	}
}
