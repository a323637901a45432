/*
 * Models one address-book list row, either a section header or a contact, and builds its view on
 * demand. The contact constructor precomputes the display name, an info line and an optional icon,
 * and keeps a ChatUser built from the latest name as the avatar source returned by getContact.
 * createView reuses or inflates the row, fills the texts, asks AddressBookPictureLoader for a
 * picture with a generated tile avatar as fallback, and sets up the invite controls. Picture
 * loader callbacks post an IconQueue task to the application, and onContactReady swaps in a
 * delivered picture only while the thumbnail still shows this contact's tile. startInvite notifies
 * a weakly held InviteListener.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ibnux.banten.R;

import java.lang.ref.WeakReference;

import app.addressbook.AddressBookPictureLoader;
import app.addressbook.PictureCallback;
import app.channel.ChatUser;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.language.TextFormatter;
import app.contacts.model.Contact;
import app.profile2.ReferencedResource;
import app.util2.BooleanHolder;
import app.util2.StringUtils;

/**
 * Хранит данные и возвращает вью для одной записи списка контактов в адресной книге.
 * Биндинг изображения для контакта вынесен в ContactTileBinder.
 */
final class ContactListItem extends ContactTileBinder implements ItemListAdapter.ListItem, PictureCallback {

	/**
	 * Дает возможность ContactListItem'у отреагировать на нажатие кнопки "Пригласить".
	 */
	interface InviteListener {

		/**
		 * Вызывается, когда нажата кнопка "Пригласить".
		 */
		void onInvite(@NonNull app.contacts.Contact contact);

	}

	/**
	 * Создает запись-секцию.
	 */
	ContactListItem(String section) {
		// Section rows leave contact null and use name only as the header text.
		this.isSection = true;
		this.name = section;
	}

	/**
	 * Создает запись-контакт.
	 */
	ContactListItem(app.contacts.Contact contact, AddressBookPictureLoader iconProvider) {
		this.contact = contact;
		this.iconProvider = iconProvider;

		// A non-empty latest name yields a non-persistent ChatUser avatar source, the app icon and
		// the name as info text; otherwise avatarSource stays null and the info line comes from
		// the label or description.
		String eidName = contact.getLatestName();
		if (!ImageUtils.isEmpty(eidName)) {
			this.avatarSource = new ChatUser(eidName);
			this.avatarSource.setPersistent(false);
		}

		String contactLabel = this.contact.getLabel();
		String contactDescription = this.contact.getDescription();

		this.name = this.contact.getDisplayName();

		this.requestSent = this.contact.isFlagged();
		boolean isSmsAvailable = ShareHelper2.isSmsAvailable();
		if (!ImageUtils.isEmpty(eidName)) {
			this.iconRes = R.mipmap.ic_launcher;
			this.infoText = eidName;
		} else {
			// The description is used only when SMS is available and it is non-empty; otherwise
			// the label is used.
			if (!isSmsAvailable || ImageUtils.isEmpty(contactDescription)) {
				this.infoText = contactLabel;
			} else {
				this.infoText = contactDescription;
			}

			// An info text equal to the name by compareText is dropped. Example: name Ann, no SMS
			// and label Ann give info null.
			if (StringUtils.compareText(this.name, this.infoText) == 0) {
				this.infoText = null;
			}
		}
	}

	/**
	 * Возвращает 0 для секций и 1 для контактов.
	 */
	@Override
	public final int getViewType() {
		return this.isSection ? 0 : 1;
	}

	/**
	 * Секции недоступны для выбора, контакты доступны.
	 */
	@Override
	public final boolean isEnabled() {
		return !this.isSection;
	}

	/**
	 * Показывает прогресс и сообщает обработчику о нажатии кнопки "Пригласить".
	 */
	public static void startInvite(ContactListItem item, ProgressBar progressBar, Button button) {
		WeakReference<InviteListener> ref = item.listener;
		// With no listener set, or one already collected, nothing happens: no progress is shown
		// and the button is unchanged.
		InviteListener value = ref == null ? null : ref.get();
		if (value != null) {
			progressBar.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
			// Marking the contact hidden makes later createView calls keep the progress bar shown
			// and the invite button hidden.
			item.contact.setHidden(true);
			value.onInvite(item.contact);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public final View createView(View convertView, ViewGroup parent) {

		ContactRowBinder.ListMode mode = ContactRowBinder.ListMode.CONTACT_LIST;
		// Pending icon requests from a previous binding of this item are cancelled before the view
		// is refilled.
		cancelTileIcons();
		cancelPendingIcon();

		SessionManager chat = ChatProvider.getChat();
		Context context = parent.getContext();
		boolean isLandscape = SeldezoBaseApplication.isLandscape();

		// Находим или пересоздаем подходящий вью.
		View view = convertView;
		// A supplied convertView is reused as is, so it must match this item's view type, since a
		// section casts it straight to TextView; the landscape or portrait layout is chosen only
		// when inflating.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (this.isSection) {
				view = inflater.inflate(R.layout.section, null);
			} else {
				view = inflater.inflate(isLandscape ? R.layout.address_book_landscape : R.layout.address_book_portrait, null);
			}
		}

		// Секция.
		if (this.isSection) {
			TextView sectionName = (TextView)view;
			sectionName.setText(this.name);
			return view;
		}

		// Контакт в списке.
		boolean isOnline = chat.isInitialized2();
		ProfileImageView imageView = findProfileImage(view);
		view.setTag(null);
		TextView nameView = (TextView)view.findViewById(R.id.name_text);
		View infoParentView = view.findViewById(R.id.info_parent);
		TextView infoView = (TextView)infoParentView.findViewById(R.id.info_text);
		ImageView bonusView = (ImageView)view.findViewById(R.id.bonus);
		ImageView infoExtraView = (ImageView)view.findViewById(R.id.info_extra);
		ImageView infoIconView = (ImageView)view.findViewById(R.id.info_icon);
		View inviteBtnParentView = view.findViewById(R.id.invite_btn_parent);

		setTextViewById(view, R.id.name_text, true);
		setTextViewById(view, R.id.info_text, true);

		nameView.setText(this.name);
		infoView.setText(this.infoText);
		inviteBtnParentView.setVisibility(View.VISIBLE);
		Drawable d = (this.iconRes == 0) ? null : ContextCompat.getDrawable(context, this.iconRes);
		// The info row hides only when there is neither text nor icon.
		infoParentView.setVisibility((ImageUtils.isEmpty(this.infoText) && d == null) ? View.GONE : View.VISIBLE);
		if (infoExtraView != null) {
			infoExtraView.setImageDrawable(d);
			infoExtraView.setVisibility((d == null) ? View.GONE : View.VISIBLE);
		}
		if (bonusView != null) {
			bonusView.setVisibility(View.GONE);
		}
		if (infoIconView != null) {
			infoIconView.setVisibility(View.GONE);
		}

		imageView.setVisibility(isOnline ? View.VISIBLE : View.GONE);
		imageView.clearTiles();
		imageView.setStatusDrawable(null, 0);
		imageView.setForegroundDrawable(null);
		imageView.setCircular(isOnline);
		if (isOnline) {

			boolean isDark = AppState.getConfig().booleanEntryAlias().getValue();

			if (this.contact != null) {

				// A fresh one-element BooleanHolder array goes to the loader with this request and
				// is cleared when a picture comes back at once.
				this.tileRequests = new BooleanHolder[] { new BooleanHolder(false) };
				BooleanHolder bh = new BooleanHolder();
				ReferencedResource rr = this.iconProvider.requestPicture(this.contact, this, view, this.tileRequests[0], bh);
				if (rr != null) {
					imageView.setOnlyTileIcon(rr, this.contact.getKey());
					this.tileRequests = null;
				} else {
					// Without an immediate picture, a tile avatar generated from the name stands
					// in under the same contact key, and the profile image is bound as well when
					// the loader left bh unset and an avatar source exists.
					rr = TileIcons.createAvatarEntry(this.name, this.name, 0, isDark, false);
					imageView.setOnlyTileIcon(rr, this.contact.getKey());
					if (!bh.getFlag()) {
						if (this.avatarSource != null) {
							bindProfileImage(view, imageView, true, false, chat, mode, isDark);
						}
					}
				}
				// Released in both branches after being handed to the image view.
				rr.release();
			} else {
				bindProfileImage(view, imageView, true, false, chat, mode, isDark);
			}
		}

		// Состояние и кнопки.
		TextFormatter phrases = AppState.getLanguageManager();
		Button inviteButton = (Button)view.findViewById(R.id.invite_btn);
		TextView requestSentText = (TextView)view.findViewById(R.id.request_sent_text);
		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);

		if (this.contact != null) {
			requestSentText.setText(
				phrases.lookupString(this.contact.hasTimedNames() ? "add_contact_request_sent" : "add_contact_invite_sent"));
		}

		if (this.contact != null) {
			// Re-read on every bind so a change in the contact's flag shows when the row is
			// redrawn.
			this.requestSent = contact.isFlagged();
		}

		requestSentText.setVisibility(this.requestSent ? View.VISIBLE : View.GONE);
		progressBar.setVisibility((this.contact != null && this.contact.isHidden()) ? View.VISIBLE : View.GONE);
		// Example: after startInvite the contact is hidden, so the progress bar shows and the
		// button stays gone; the button is also hidden when no listener was ever set.
		if ((this.contact == null)
			|| (this.listener == null)
			|| this.requestSent
			|| this.contact.isHidden()) {
			inviteButton.setVisibility(View.GONE);
		} else {
			inviteButton.setVisibility(View.VISIBLE);
			inviteButton.setText(phrases.lookupString(
				this.contact.hasTimedNames() ? "button_add" : "invite_friends_invite"));
			inviteButton.setOnClickListener(new BusyButtonClickListener(this, progressBar, inviteButton));
		}

		return view;
	}

	@Override
	public final void onPictureLoaded(Object tag, app.contacts.Contact contact, ReferencedResource rr) {
		// Success and failure post the same IconQueue task type with no delay, failure carrying a
		// null resource.
		IconQueue.LoadTask task = IconQueue.obtain();
		task.initContact(contact, this, tag, rr);
		SeldezoBaseApplication.getInstance().post(task, 0);
	}

	@Override
	public final void onPictureFailed(Object tag, app.contacts.Contact contact) {
		IconQueue.LoadTask task = IconQueue.obtain();
		task.initContact(contact, this, tag, null);
		SeldezoBaseApplication.getInstance().post(task, 0);
	}

	@Override
	protected final ProfileImageView findProfileImage(View view) {
		return (ProfileImageView)view.findViewById(R.id.thumbnail);
	}

	@Override
	protected final Contact getContact() {
		return this.avatarSource;
	}

	@Override
	public final void onContactReady(app.contacts.Contact item, View view, ReferencedResource rr) {
		// Results for another contact are ignored, and the thumbnail must still carry this
		// contact's tile key, so a row rebound in the meantime is left alone. A null resource
		// falls back to profile binding when an avatar source exists.
		if (item != this.contact) {
			return;
		}
		ProfileImageView imageView = (ProfileImageView)view.findViewById(R.id.thumbnail);
		if ((imageView != null) && imageView.hasOnlyTileKey(item.getKey())) {
			if (rr != null) {
				cancelTileIcons();
				imageView.setOnlyTileIcon(rr, this.contact.getKey());
			} else {
				if (this.avatarSource != null) {
					bindProfileImage(view, imageView, true, false, ChatProvider.getChat(), ContactRowBinder.ListMode.CONTACT_LIST, AppState.getConfig().booleanEntryAlias().getValue());
				}
			}
		}
	}

	/**
	 * Контакт в адресной книге или null, если этот элемент является секцией.
	 */
	public final app.contacts.Contact getContact2() {
		return this.contact;
	}

	/**
	 * Возвращает имя контакта.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Устанавливает обработчик, который сможет узнать о нажатии кнопки "Пригласить".
	 */
	public final void setListener(InviteListener value) {
		// Only a weak reference is kept, so the caller must hold the listener strongly for invites
		// to reach it.
		this.listener = new WeakReference<>(value);
	}


	// Элемент контакта в списке.
	private ChatUser avatarSource;
	private app.contacts.Contact contact;
	private AddressBookPictureLoader iconProvider;

	// Информация о записи для отображения в списке.
	private final String name;
	private boolean isSection;
	private boolean requestSent;
	private String infoText;
	private int iconRes;

	// Обработчик, на который идет рассылка события о нажатии кнопки "Пригласить".
	private WeakReference<InviteListener> listener;

}
