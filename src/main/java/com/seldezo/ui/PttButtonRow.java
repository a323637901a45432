/*
 * Builds list rows describing push-to-talk buttons. PttButtonBinder inflates or reuses the
 * ptt_button layout and fills it from one ContactBase. It sets an icon chosen by the button's
 * origin, an action label from its flags, type or mode, a signal-strength or lock badge, and up to
 * three target lines. Each target line comes from buildSubtitle, which asks the chat session which
 * contact or channel that button slot resolves to and formats it as styled text.
 */
package com.seldezo.ui;

import app.account.Account2;
import app.buttons.ButtonOrigin;
import app.buttons.Connectable;
import app.buttons2.KeyCodeButton;
import app.buttons2.VoxButton;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.chat.ChatProvider;
import app.chat.ContactBase;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.icons.Icons;
import app.language.TextFormatter;
import app.ui.AppGlobals;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibnux.banten.R;

final class PttButtonRow extends ItemListAdapter {

	/**
	 * Returns styled text naming the entry that flag slot resolves to, or null when none is found.
	 * The emergency manager's contact is kept only if the button supports the flag and that
	 * contact is a joined channel. Otherwise the button resolves an account id from the flag and
	 * the current user's id, and that id is looked up in the conversation. The text style depends
	 * on a boolean config entry, choosing white or black link text.
	 */
	static CharSequence buildSubtitle(ContactBase button, SessionManager chat, int flag)
	{
		Contact destination = chat.getEmergencyManager().getContact();
		Channel2 channel = (Channel2)destination;
		ChatEntry entry = channel;
		// joined is false when there is no emergency contact or when its isFlag2 is set.
		boolean joined = (entry != null) && !channel.isFlag2();
		if (!button.supportsFlag(flag) || !joined)
			entry = chat.getConversation().getEntry(button.resolveAccount(flag, ((Account2)chat.getCurrentUser()).getId()));
		if (entry == null)
			return null;
		String kind = ContactTileBinder.getDefaultName(entry.getKind());
		// A space separates a non-empty kind from the name, so kind "Channel" and name "Ops" give
		// "Channel Ops". An empty kind leaves just the name.
		if (!ImageUtils.isEmpty(kind))
			kind += " ";
		String name = ContactTileBinder.getDisplayNameOrEmpty(entry);
		String text = kind + name;
		return AdapterUtils.createPlaceholderSpan(AppGlobals.getAppContext(), text, name, name,
			AppState.getConfig().booleanEntryAlias().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
	}

	public static final class PttButtonBinder implements ListItem {
		private final ContactBase button;

		@Override
		public int getViewType()
		{
			return 0;
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}

		public PttButtonBinder(ContactBase button)
		{
			this.button = button;
		}

		@Override
		public View createView(View view, ViewGroup parent)
		{
			// A recycled view is reused as is, and a new one is inflated without a parent.
			if (view == null)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ptt_button, null);
			// With no button the inflated or recycled layout is returned without being filled.
			if (button == null)
				return view;
			TextFormatter lang = AppState.getLanguageManager();
			String title = button.getLabel();
			ButtonOrigin source = button.getType();

			// icon
			String mediaButtonPrefix = null;
			// Likewise, when the application has no resources the view is returned before any
			// field is set.
			if (SeldezoBaseApplication.getInstance().getResources() == null)
				return view;
			// Origins not listed leave the prefix null; when no icon drawable results, the image
			// view is hidden further down.
			switch (source)
			{
				case Screen:
					mediaButtonPrefix = "ic_ptt_screen";
					break;
				case Vox:
					mediaButtonPrefix = "ic_ptt_vox";
					break;
				case Headset1:
				case Headset2:
				case Headset3:
					mediaButtonPrefix = "ic_ptt_headset";
					break;
				case RennoTia:
				case BluetoothSpp:
				case BluetoothLe:
					mediaButtonPrefix = "ic_ptt_bluetooth";
					break;
				case Media:
					mediaButtonPrefix = "ic_ptt_media";
					break;
				case Emergency:
					mediaButtonPrefix = "ic_ptt_emergency";
					break;
				case Hardware:
					mediaButtonPrefix = "ic_ptt_hardware";
					break;
				case Plantronics:
					mediaButtonPrefix = "ic_ptt_plantronics";
					break;
				case CodaWheel:
					mediaButtonPrefix = "ic_ptt_code";
					break;
				case Dellking:
					mediaButtonPrefix = "ic_ptt_dellking";
					break;
			}

			// action
			String action = null;
			// Action label precedence: support for flag 0 wins, then a Vox button's hold-to-talk
			// setting, then the generic mode. Modes not in the switch leave the label null, and
			// its view hidden.
			if (button.supportsFlag(0))
				action = lang.lookupString("advanced_key_action_type_emergency");
			else if (button.getType() == ButtonOrigin.Vox)
			{
				VoxButton vox = (VoxButton)button;
				action = lang.lookupString(vox.isHoldToTalk() ? "advanced_key_action_type_shown" : "advanced_key_action_type_hidden");
			}
			else
			{
				switch (button.getMode())
				{
					case HOLD_TO_TALK:
						action = lang.lookupString("advanced_key_action_type_ptt");
						break;
					case TOGGLE:
					case SPECIAL:
						action = lang.lookupString("advanced_key_action_type_toggle");
						break;
					case DISABLED:
						action = lang.lookupString("advanced_key_action_type_disabled");
						break;
				}
			}

			// status icon
			String statusImagePrefix = null;
			// Only the three wireless origins get a signal badge, and they are cast to Connectable
			// to read their connection code.
			if ((source == ButtonOrigin.BluetoothSpp) || (source == ButtonOrigin.BluetoothLe) || (source == ButtonOrigin.RennoTia))
			{
				Connectable c = (Connectable)button;
				// Code -1 maps to the error icon and -2 to unknown. Codes 0 to 3 map to matching
				// bar counts, and any other code, such as 4 or 7, shows the full four-bar icon.
				switch (c.getConnectionCode())
				{
					case -1:
						statusImagePrefix = "ic_wireless_signal_error";
						break;

					default:
						statusImagePrefix = "ic_wireless_signal_4_bar";
						break;

					case 3:
						statusImagePrefix = "ic_wireless_signal_3_bar";
						break;

					case 2:
						statusImagePrefix = "ic_wireless_signal_2_bar";
						break;

					case 1:
						statusImagePrefix = "ic_wireless_signal_1_bar";
						break;

					case 0:
						statusImagePrefix = "ic_wireless_signal_0_bar";
						break;

					case -2:
						statusImagePrefix = "ic_wireless_signal_unknown";
						break;
				}
			}

			Drawable statusImage = (statusImagePrefix != null) ? Icons.getDrawable(statusImagePrefix) : null;
			// Without a signal badge, a KeyCodeButton that reports itself active gets a lock icon
			// instead.
			if (statusImage == null)
			{
				if ((button instanceof KeyCodeButton) && ((KeyCodeButton)button).isActiveButton())
					statusImage = Icons.getDrawable("ic_locked");
			}

			SessionManager chat = ChatProvider.getChat();
			// Slots 0, 1 and 2 feed the three contact lines in that order; a null or empty
			// subtitle hides its line.
			CharSequence sourceName1 = buildSubtitle(button, chat, 0);
			CharSequence sourceName2 = buildSubtitle(button, chat, 1);
			CharSequence sourceName3 = buildSubtitle(button, chat, 2);
			// UI
			Drawable mediaButton = Icons.getDrawable(mediaButtonPrefix);
			TextView titleView = view.findViewById(R.id.buttonName);
			TextView actionView = view.findViewById(R.id.buttonMode);
			TextView sourceView1 = view.findViewById(R.id.buttonContact1);
			TextView sourceView2 = view.findViewById(R.id.buttonContact2);
			TextView sourceView3 = view.findViewById(R.id.buttonContact3);
			ImageViewEx mediaButtonView = view.findViewById(R.id.buttonImage);
			ImageViewEx statusImageView = view.findViewById(R.id.buttonSecondaryImage);

			// Every view is explicitly shown or hidden, so a recycled row does not keep a previous
			// button's values.
			if (title != null)
			{
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
			else
				titleView.setVisibility(View.GONE);
			if (action != null)
			{
				actionView.setText(action);
				actionView.setVisibility(View.VISIBLE);
			}
			else
				actionView.setVisibility(View.GONE);
			if (mediaButton != null)
			{
				mediaButtonView.setImageDrawable(mediaButton);
				mediaButtonView.setVisibility(View.VISIBLE);
			}
			else
				mediaButtonView.setVisibility(View.GONE);
			if (statusImage != null)
			{
				statusImageView.setImageDrawable(statusImage);
				statusImageView.setVisibility(View.VISIBLE);
			}
			else
				statusImageView.setVisibility(View.GONE);
			if (!ImageUtils.isEmpty(sourceName1))
			{
				sourceView1.setText(sourceName1);
				sourceView1.setVisibility(View.VISIBLE);
			}
			else
			{
				sourceView1.setVisibility(View.GONE);
			}
			if (!ImageUtils.isEmpty(sourceName2))
			{
				sourceView2.setText(sourceName2);
				sourceView2.setVisibility(View.VISIBLE);
			}
			else
			{
				sourceView2.setVisibility(View.GONE);
			}
			if (!ImageUtils.isEmpty(sourceName3))
			{
				sourceView3.setText(sourceName3);
				sourceView3.setVisibility(View.VISIBLE);
			}
			else
			{
				sourceView3.setVisibility(View.GONE);
			}
			return view;
		}

		public final ContactBase getButton()
		{
			return button;
		}
	}
}
