/*
 * Shows one shared location on a Google map as a pin, a contact marker drawn by ContactMapMarker
 * and a filled circle sized by the reported accuracy. onCreate reads the contact and an optional
 * recent item from JSON intent extras and, when a history id is known, loads the matching
 * SavedPlace asynchronously through the HistoryQueue, keeping loading set until the callback runs.
 * onResume checks Play Services and then either shows a status message with a link, hands off to
 * openInMaps and finishes, or creates the MapViewEx. onMapReady and onMapLaidOut configure the map
 * once, and updateMap draws it. updateMap also schedules a TimerManager timer whose onProgress
 * callback redraws on the main thread, and showItem redraws or reloads on app events.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.chat.ChatProvider;
import app.chat.Log2;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import events.Event;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.ItemRunnable;
import app.history2.SavedPlace;
import app.language.TextFormatter;
import app.messages.ChatItem;
import app.messages.IntervalTable;
import app.core.DeviceInfo;
import app.core.ServerClock;
import app.profile2.ReferencedResource;
import app.request.ItemGroup;
import app.request.RecipientSet;
import app.ui.AppGlobals;
import app.ui.SyncController;
import app.ui.SyncNotifier;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends SeldezoActivity
	implements OnMapReadyCallback, MapViewEx.MapViewEvents, SyncController.ProgressListener {
	public static final int DEFAULT_VALUE = 0;
	private GoogleMap googleMap;
	private TileIcons avatarLoader;
	private Marker contactMarker;
	private Marker pinMarker;
	private Circle accuracyCircle;
	/**
	 * Id of the most recently scheduled redraw timer, and 0 before the first one. updateMap
	 * centres the camera only while it is 0, and onProgress drops callbacks whose id no longer
	 * matches.
	 */
	private long timerId;
	/**
	 * Language keys rather than text, so updateTexts can look them up again after a language
	 * change; linkKey stays null when no link should be shown.
	 */
	private String statusKey;
	private String linkKey;
	private MarketLinkSpanHandler linkHandler;
	/**
	 * Bundle given to onCreate, kept until onResume creates the map view and passes it to
	 * MapView.onCreate.
	 */
	private Bundle savedState;
	/**
	 * Set once setupMap has run, so listeners and UI settings are applied a single time even
	 * though both onMapReady and onMapLaidOut call it.
	 */
	private boolean mapConfigured;
	private ChatItem chatItem;
	private String historyId;
	/**
	 * Contact currently shown, produced by resolveContact; for an incoming item in a Channel2 this
	 * is the author rather than the channel, and it stays null until resolveContact runs.
	 */
	private @Nullable ChatEntry contact;
	/**
	 * Contact parsed from the intent; onCreate finishes the activity when it is null, so later
	 * code reads it without a null check.
	 */
	private @Nullable ChatEntry originalContact;
	/**
	 * Loaded place; when set, its coordinates, time and direction take precedence over chatItem.
	 */
	private SavedPlace locationMessage;
	private boolean fromRecents;
	/**
	 * True from addCallbackTask until its callback runs; showItem, resolveContact and trackScreen
	 * do nothing meanwhile.
	 */
	private boolean loading;
	/**
	 * Set when a reload is requested during loading, so the callback starts exactly one more load
	 * when it finishes.
	 */
	private boolean pendingRefresh;

	private RelativeLayout statusLayout;
	private TextView linkTextView;
	private TextView statusTextView;
	private MapViewEx mapView;

	/**
	 * Re-reads every language-dependent text: the title, the status message and the link.
	 */
	protected void updateTexts() {
		updateTitle();
		TextFormatter formatter = AppState.getLanguageManager();
		this.statusTextView.setText(formatter.lookupString(this.statusKey));
		updateLink();
	}

	private void updateLink() {
		// Both a handler and a key are needed; otherwise the link view keeps whatever visibility
		// it already has.
		if (this.linkHandler == null || this.linkKey == null) {
			return;
		}
		this.linkTextView.setVisibility(View.VISIBLE);
		Clickify.setClickableText(this.linkTextView, AppState.getLanguageManager().lookupString(this.linkKey), this.linkHandler);
	}

	/**
	 * Requires both the map view and the GoogleMap. It is called from onMapReady and onMapLaidOut,
	 * so whichever of the two comes last completes the setup, and it then swaps the status layout
	 * for the map.
	 */
	private void setupMap() {
		if (this.mapConfigured) {
			return;
		}

		MapViewEx mapViewEx = this.mapView;
		if (mapViewEx == null || this.googleMap == null) {
			return;
		}

		// Hides the first ImageView found depth-first inside the map view's hierarchy.
		ImageView imageView = findImageView(mapViewEx);
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}

		GoogleMap googleMap = this.googleMap;
		googleMap.setOnMarkerClickListener(new LocationMarkerListener(this));
		googleMap.setIndoorEnabled(true);
		googleMap.setTrafficEnabled(true);
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setCompassEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(true);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setZoomGesturesEnabled(true);
		this.statusLayout.setVisibility(View.GONE);
		this.mapView.setVisibility(View.VISIBLE);
		this.mapConfigured = true;
	}

	/**
	 * Redraws everything from the current data. It creates the pin, the contact marker and the
	 * circle on the first call and moves or updates them on later calls, then schedules the next
	 * redraw. With neither a place nor a chat item it draws at 0,0 with a zero radius.
	 */
	private void updateMap() {
		double latitude;
		double longitude;
		double accuracy;

		if (this.googleMap == null) {
			return;
		}

		ReferencedResource resource = null;

		if (this.locationMessage != null) {
			latitude = this.locationMessage.getLatitude();
			longitude = this.locationMessage.getLongitude();
			accuracy = this.locationMessage.getAccuracy();
		} else if (this.chatItem != null) {
			latitude = this.chatItem.getLatitude();
			longitude = this.chatItem.getLongitude();
			accuracy = this.chatItem.getAccuracy();
		} else {
			latitude = 0.0D;
			longitude = 0.0D;
			accuracy = 0.0D;
		}

		SessionManager chat = ChatProvider.getChat();
		ChatEntry chatEntry;
		// Outgoing items show the signed-in user, built fresh as a ChatUser on every call.
		if (this.isIncoming()) {
			chatEntry = this.contact;
		} else {
			ChatUser chatUser = new ChatUser(chat.getCurrentUser().getUsername());
			chatUser.matchesAccount(chat.getCurrentUser().getProfile());
			chatEntry = chatUser;
		}

		if (chatEntry != null) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (ClientHolder.getClient().isInitialized2()) {
				// The loader is created once and registered with the chatEntry of that first call;
				// later calls reuse it for rendering.
				if (this.avatarLoader == null) {
					this.avatarLoader = new TileIcons();
					this.avatarLoader.register(new LocationResultListener(this, chatEntry),
							UiUtils.getDimensionPixelSize(com.ibnux.banten.R.dimen.contact_profile_icon_size_small));
				}

				TileIcons entryLoader = this.avatarLoader;
				if (entryLoader != null) {
					// The rendered avatar is released further down, right after ContactMapMarker
					// has used it to build the contact bitmap.
					resource = entryLoader.render(chatEntry, true, false, 0.0F, 0.0F);
				}
			}
		}

		LatLng latLng = new LatLng(latitude, longitude);
		Marker marker = this.pinMarker;
		if (marker == null) {
			MarkerOptions markerOptions = new MarkerOptions().position(latLng).anchor(0.5F, 0.5F);

			Drawable drawable = ContextCompat.getDrawable(this, com.ibnux.banten.R.drawable.location_pin);
			Bitmap bitmap = null;

			if (drawable != null) {
				int pinSize = UiUtils.getDimensionPixelSize(com.ibnux.banten.R.dimen.popover_pin_size);
				try {
					// Allocation can throw, for example an OutOfMemoryError. The failure is logged
					// and the pin then keeps the default marker icon.
					bitmap = Bitmap.createBitmap(pinSize, pinSize, Bitmap.Config.ARGB_8888);
				} catch (Throwable throwable) {
					AppGlobals.getLogSink().error("Failed to create pin bitmap " + pinSize + "x" + pinSize, throwable);
				}

				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					// Clears the bitmap to fully transparent before the drawable is painted, so
					// the pin has no background.
					bitmap.eraseColor(0);
					drawable.setBounds(0, 0, pinSize, pinSize);
					drawable.draw(canvas);
					// Detaches the canvas from the bitmap once drawing is finished.
					canvas.setBitmap(null);
				}
			}

			if (bitmap != null) {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			}
			this.pinMarker = this.googleMap.addMarker(markerOptions);
		} else {
			marker.setPosition(latLng);
		}

		// When this returns null, a new contact marker uses the default icon and an existing one
		// keeps its previous icon.
		Bitmap contactBitmap = ContactMapMarker.createMapMarker(this, this.isIncoming(),
				chatEntry, this.chatItem, this.locationMessage, resource);
		if (resource != null) {
			resource.release();
		}

		com.google.android.gms.maps.model.BitmapDescriptor bitmapDescriptor = null;
		if (contactBitmap != null) {
			bitmapDescriptor = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(contactBitmap);
		}

		Marker contactMarker = this.contactMarker;
		if (contactMarker == null) {
			MarkerOptions markerOptions = new MarkerOptions().position(latLng);
			if (bitmapDescriptor != null) {
				markerOptions.icon(bitmapDescriptor);
			}
			this.contactMarker = this.googleMap.addMarker(markerOptions);
		} else {
			contactMarker.setPosition(latLng);
			if (bitmapDescriptor != null) {
				this.contactMarker.setIcon(bitmapDescriptor);
			}
		}

		int circleColor = getResources().getColor(com.ibnux.banten.R.color.map_circle_fill_opaque);
		Circle circle = this.accuracyCircle;
		if (circle == null) {
			// CircleOptions radius is in metres, so the accuracy value is used directly as metres.
			// A zero stroke width leaves only the fill.
			this.accuracyCircle = this.googleMap.addCircle(new CircleOptions().center(latLng).radius(accuracy).strokeWidth(0.0F).fillColor(circleColor));
		} else {
			circle.setRadius(accuracy);
			this.accuracyCircle.setCenter(latLng);
		}

		// timerId is 0 only before the first timer is scheduled. The camera therefore jumps and
		// zooms to level 15 on the first draw only, and later redraws leave the user's viewport
		// alone; the 1 ms animation makes the zoom effectively immediate.
		if (this.timerId == 0L) {
			this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
			this.googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0F), 1, (GoogleMap.CancelableCallback) null);
		}

		long pointTime = 0L;
		if (this.locationMessage != null) {
			pointTime = this.locationMessage.getTimestamp();
		} else if (this.chatItem != null) {
			pointTime = this.chatItem.getTime();
		}

		// The delay comes from the point's age in server time. Each timer leads through onProgress
		// back to updateMap, which schedules the next one, so the marker keeps refreshing while
		// the activity lives.
		long timerDelay = IntervalTable.millisUntilNextInterval(ServerClock.getServerTime() - pointTime);
		this.timerId = TimerManager.getInstance().scheduleDelayed(timerDelay, 0L, this, "location activity timer");
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		if (this.mapView != null) {
			this.mapView.onLowMemory();
		}
	}

	/**
	 * Depth-first search: it returns the view itself if it is an ImageView, otherwise the first
	 * match among the children in index order, or null.
	 */
	private ImageView findImageView(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View ch = vg.getChildAt(i);
				ImageView img = findImageView(ch);
				if (img != null) {
					return img;
				}
			}
		}
		return null;
	}

	/**
	 * The place wins over the chat item; with neither, the view counts as outgoing and so shows
	 * the current user.
	 */
	private boolean isIncoming() {
		if (this.locationMessage != null) {
			return this.locationMessage.isIncomingMessage();
		}
		if (this.chatItem != null) {
			return this.chatItem.isIncoming();
		}
		return false;
	}

	private void trackScreen() {
		// Skipped while loading or before a contact is resolved. onResume and the load callback
		// both call it, so whichever runs later after data is ready records the screen.
		if (this.loading || this.contact == null) {
			return;
		}
		if (this.fromRecents) {
			AppServices.getLogger().trackScreen("/Recents/Location", null);
		} else {
			AppServices.getLogger().trackScreen("/Details/" + this.contact.getAnalyticsId() + "/Location", null);
		}
	}

	private void updateTitle() {
		// The menu is invalidated even when there is no contact yet.
		supportInvalidateOptionsMenu();

		ChatEntry entry = this.contact;
		if (entry == null) {
			return;
		}

		String localUser;
		boolean incoming = isIncoming();
		if (incoming) {
			localUser = entry.getDisplayName();
		} else {
			localUser = AppState.getLanguageManager().lookupString("contacts_you");
		}
		setTitle(localUser);
	}

	/**
	 * For incoming items in a Channel2, looks up the author by name with type 0 and creates an
	 * UnnamedContact, kept out of the list, when there is no match. Otherwise it looks
	 * originalContact up again by name and type to get the current instance. Any null result falls
	 * back to originalContact, including when no author is available.
	 */
	private void resolveContact() {
		if (this.loading) {
			return;
		}
		ChatEntry resolvedContact;
		if (isIncoming() && (this.originalContact instanceof Channel2)) {
			resolvedContact = null;

			ChannelUser user = null;
			if (this.locationMessage != null) {
				user = this.locationMessage.getAuthor();
			} else if (this.chatItem != null) {
				user = this.chatItem.getAuthor();
			}
			if (user != null) {
				resolvedContact = (ChatEntry) ClientHolder.getClient().getConversation().getContactByNameAndType(user.getName(), 0);

				if (resolvedContact == null) {
					resolvedContact = new UnnamedContact(user.getName());

					resolvedContact.setInList(false);
				}
			}
		} else {
			resolvedContact = (ChatEntry) ClientHolder.getClient().getConversation().getContactByNameAndType(this.originalContact.getName(), this.originalContact.getType());
		}

		if (resolvedContact == null) {
			resolvedContact = this.originalContact;
		}

		this.contact = resolvedContact;
	}

	private void loadHistoryItem() {
		Objects.requireNonNull(SeldezoBaseApplication.getInstance());
		HistoryQueue messageView = ClientHolder.getClient().getMessageView();
		// Without a message view nothing can be loaded, so the contact is resolved from the data
		// already held.
		if (messageView == null) {
			resolveContact();
			return;
		}

		this.loading = true;
		messageView.addCallbackTask(this.historyId,
				new ItemRunnable() {
					@Override
					public final void handle(@Nullable BaseItem item) {
						// The callback can arrive after the activity is gone, in which case it is
						// ignored and loading stays set.
						if (!LocationActivity.this.isAlive()) {
							return;
						}
						loading = false;
						if (item instanceof SavedPlace) {
							if (locationMessage == null) {
								// This runs only for the first place delivered. When it qualifies,
								// listeners are notified and the contact's state is updated with
								// the item; reloads skip this step.
								boolean isMarked = !item.isHidden() ||
										item.getStatus() == 1 ||
										item.getRetryLimit() == Integer.MAX_VALUE;
								if (isMarked) {
									messageView.notifyListeners(item);

									Objects.requireNonNull(SeldezoBaseApplication.getInstance());
									SessionManager client2 = ClientHolder.getClient();
									ChatEntry resolved = (ChatEntry) client2.getConversation().getContactByNameAndType(originalContact.getName(), originalContact.getType());
									if (resolved != null) {
										client2.updateContactState(resolved, item);
									}
								}
							}
							locationMessage = (SavedPlace) item;
							resolveContact();
							updateMap();
							if (LocationActivity.this.isStarted()) {
								trackScreen();
							}
						}

						// Runs whether or not the item was a SavedPlace, so a refresh requested
						// during a load is never lost.
						if (pendingRefresh) {
							pendingRefresh = false;
							loadHistoryItem();
						}
					}
				}, SeldezoBaseApplication.getInstance());
	}

	protected final void onLanguageChanged() {
		updateTexts();
	}

	@Override
	public final void onComplete(long timerId) {
		SyncNotifier.notifyChanged(this, timerId);
	}

	/**
	 * Items are added in onPrepareOptionsMenu instead, which rebuilds them on every invalidation.
	 */
	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
		return true;
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(com.ibnux.banten.R.layout.activity_location);
		this.statusLayout = (RelativeLayout) findViewById(com.ibnux.banten.R.id.mapStatusLayout);
		this.statusTextView = (TextView) this.statusLayout.findViewById(com.ibnux.banten.R.id.mapStatusTextView);
		this.linkTextView = (TextView) this.statusLayout.findViewById(com.ibnux.banten.R.id.googlePlayServicesLink);

		Intent intent = getIntent();
		String contact = intent.getStringExtra("contact");
		// A missing extra or malformed JSON leaves originalContact null, and the activity then
		// finishes below.
		if (contact != null) {
			try {
				this.originalContact = ChatEntry.fromJson(new JSONObject(contact));
			} catch (JSONException ignored) {
			}
		}

		if (this.originalContact == null) {
			finish();
			return;
		}

		this.statusKey = "location_map_not_ready";
		this.savedState = (bundle);

		String recent = intent.getStringExtra("recent");
		this.historyId = intent.getStringExtra("historyId");

		// A recent extra marks the activity as opened from Recents. When it parses, its history id
		// replaces the historyId extra.
		if (!ImageUtils.isEmpty(recent)) {
			this.fromRecents = true;
			try {
				this.chatItem = ChatItem.fromJson(new JSONObject(recent));
			} catch (JSONException ignored) {
			}
		}

		if (this.chatItem != null) {
			this.historyId = this.chatItem.getHid();
		}

		// With no history id nothing is loaded and resolveContact is not called here, so contact
		// stays null until an event resolves it.
		if (ImageUtils.isEmpty(this.historyId)) {
			return;
		}

		loadHistoryItem();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		this.contactMarker = null;
		this.linkHandler = null;
		if (this.mapView != null) {
			this.mapView.onDestroy();
			this.mapView = null;
		}

		if (this.avatarLoader != null) {
			this.avatarLoader.release();
			this.avatarLoader = null;
		}

		if (this.timerId != 0L) {
			TimerManager.getInstance().isComplete(this.timerId);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		int id2 = menuItem.getItemId();
		if (id2 == android.R.id.home) {
			finish();
			return true;
		} else if (id2 == com.ibnux.banten.R.id.menu_navigate_to_location) {
			openInMaps();
			return true;
		}
		return false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (this.mapView != null) {
			this.mapView.onPause();
		}
	}

	@Override
	public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		// Cleared first so that repeated invalidations do not add the item twice.
		menu.clear();

		String navigateTo = AppState.getLanguageManager().lookupString("menu_open_maps");
		MenuItem menuItem = menu.add(0, com.ibnux.banten.R.id.menu_navigate_to_location, 0, navigateTo);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addAppBarButton(menuItem, true, "ic_open_in_map");
		return true;
	}

	@Override
	protected final void onResume() {
		super.onResume();

		if (this.mapView != null) {
			// map view already initialized, just resume
			this.mapView.onResume();
		} else {
			// try initializing the map view
			Bundle bundle = this.savedState;
			TextFormatter formatter = AppState.getLanguageManager();
			// Devices without Play Services, and Amazon devices, skip the in-app map: they hand
			// off to openInMaps and finish.
			if (!DeviceInfo.provider.lacksPlayServices() && !DeviceInfo.isAmazonDevice()) {
				// Starts at -1 so that an exception during the check falls into the default,
				// unknown-status branch.
				int result = -1;
				try {
					result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SeldezoBaseApplication.getInstance());
				} catch (Throwable ignored) {
				}

				if (result != ConnectionResult.SUCCESS) {
					// The handler is set for every failure, but a link key only for the disabled
					// and update-required cases, so the unknown case shows its message without a
					// link.
					this.linkHandler = MarketLinkSpanHandler.INSTANCE;
					if (result == ConnectionResult.SERVICE_MISSING) {
						openInMaps();
						finish();
					} else {
						switch (result) {
							case ConnectionResult.SERVICE_DISABLED:
								this.statusKey = "location_play_services_disabled";
								this.linkKey = "location_play_services_enable_link";
								break;
							case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
								this.statusKey = "location_play_services_update_required";
								this.linkKey = "location_play_services_update_link";
								break;
							default:
								this.statusKey = "location_play_services_unknown";
						}
						this.statusTextView.setText(formatter.lookupString(this.statusKey));
						updateLink();
					}
				} else {
					// everything is on, initialize the map
					MapViewEx mapViewEx = (MapViewEx) findViewById(com.ibnux.banten.R.id.mapView);
					this.mapView = mapViewEx;
					try {
						mapViewEx.setEvents(this);

						// Follows the MapView lifecycle order: onCreate with the saved state
						// first, then the map request, then onResume.
						this.mapView.onCreate(bundle);
						this.mapView.getMapAsync(this);
						this.mapView.onResume();
					} catch (Throwable err) {
						// Any failure while setting up the map view closes the activity.
						finish();
					}
				}
			} else {
				openInMaps();
				finish();
			}
		}

		// Also runs after finish() was called above, so texts and tracking are still applied once.
		trackScreen();
		updateTexts();
	}

	@Override
	protected final void onSaveInstanceState(@NonNull Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.mapView != null) {
			this.mapView.onSaveInstanceState(bundle);
		}
	}

	@Override
	public final void showItem(@NonNull Event event) {
		super.showItem(event);
		// Every branch does nothing while loading, except type 43, which defers its reload through
		// pendingRefresh.
		int type = event.getType();
		if (type == 7) {
			if (this.loading) {
				return;
			}
			// The contact is re-resolved before the RecipientSet membership check, so the check
			// uses the current instance.
			resolveContact();
			if (((RecipientSet) event).contains(this.contact)) {
				updateTitle();
				updateMap();
			}
		} else if (type == 24) {
			if (this.loading) {
				return;
			}
			// Only outgoing views redraw, because only they show the current user.
			if (!isIncoming()) {
				updateMap();
			}
		} else if (type == 43) {
			if (this.loading) {
				this.pendingRefresh = true;
				return;
			}

			// Reloads only when the ItemGroup contains the place being shown.
			if (this.locationMessage != null && ((ItemGroup) event).contains(this.locationMessage)) {
				loadHistoryItem();
			}
		} else if (type == 55) {
			if (this.loading) {
				return;
			}
			// Applies only to views opened from a recent item. It fetches the latest ChatItem for
			// the contact and adopts it only when its history id matches; no redraw is needed when
			// a loaded place takes precedence.
			if (this.chatItem != null) {
				Objects.requireNonNull(SeldezoBaseApplication.getInstance());
				ChatItem item = ClientHolder.getClient().getMessageStore().findItemFor(this.contact);
				if (item != null && item.getHid().equals(this.historyId)) {
					this.chatItem = item;
					if (this.locationMessage != null) {
						return;
					}
					updateMap();
				}
			}
		}
	}

	@Override
	public final void onMapReady(@NonNull GoogleMap googleMap) {
		this.googleMap = googleMap;
		setupMap();
		updateMap();
	}

	/**
	 * Posts the redraw to the application's handler. Callbacks from superseded timers are dropped
	 * because updateMap has already replaced timerId.
	 */
	@Override
	public final void onProgress(final long timerId) {
		final LocationActivity activity = this;
		SeldezoBaseApplication.getInstance().post(new Runnable() {
			@Override
			public final void run() {
				if (activity.timerId == timerId && activity.isAlive()) {
					activity.updateMap();
				}
			}
		}, 0);
	}

	@Override
	public final boolean onTap(float x, float y, boolean doubleTap) {
		return false;
	}

	@Override
	public final boolean onLongPress2(float x, float y) {
		return false;
	}

	@Override
	public final void onMapLaidOut() {
		setupMap();
	}

	/**
	 * Passes the intent contact, the loaded place's id if there is one, and the recent chat item.
	 */
	private void openInMaps() {
		BaseItem message = this.locationMessage;
		UiUtils.pickMapLocation(this, this.originalContact, message != null ? message.getId() : null, this.chatItem, false);
	}

	/**
	 * Lets code outside the class trigger openInMaps.
	 */
	public static void openMaps(LocationActivity activity) {
		activity.openInMaps();
	}

	public static void invokeRefreshOnContactUpdate(LocationActivity loc, ChatEntry inv, Contact updContact) {
		Objects.requireNonNull(loc);
		// Redraws only when the update concerns the given entry; a null activity throws
		// immediately.
		if (inv.sameAs(updContact)) {
			loc.updateMap();
		}
	}
}
