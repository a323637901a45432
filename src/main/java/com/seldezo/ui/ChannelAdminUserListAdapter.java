/*
 * Drives a menu dialog of actions on one user within a channel admin list. Each item is a Counter
 * whose value is a menu id; bindItemView turns that id into a label and icon, and onItemClick runs
 * the matching SessionManager call only when the id fits the list type the activity reports. While
 * the dialog is open, a listener registered in onReady rebuilds the list on some events and can
 * dismiss the dialog, and onDismissed unregisters it, so the two must run in pairs.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.contacts.model.ContactNames;
import app.core2.AppState;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;
import app.request.LoginRequest;
import app.util2.Counter;

import java.util.ArrayList;

final class ChannelAdminUserListAdapter extends MenuDialogController {
  // Constructor
  ChannelAdminUserListAdapter(ChannelAdminUserListActivity activity, ArrayList items, String channelName) {
    super(true, true);
		this.activity = activity;
    this.items = items;
    // The channelName argument is stored as userName and is passed as the user argument of every
    // action, while the channel itself always comes from the activity.
    this.userName = channelName;
  }

  final ChannelAdminUserListActivity activity;
  private EventListener listener;
  final ArrayList items;
  final String userName;

	@Override
	public final int getItemCount() {
		return this.items.size();
	}

	@Override
	public final void onItemClick(View item, int index) {
		if(index >= 0 && index < this.items.size()) {
			Counter counter = (Counter)this.items.get(index);
			int which = counter.getValue();
		
      final SessionManager manager = ChatProvider.getChat();
			// Only one menu id acts for each list type: list type 1, for example, reacts only to
			// menu_unblock_user, so any other item clicked in that list does nothing, and unknown
			// list types do nothing at all.
			switch(ChannelAdminUserListActivity.getListType(this.activity)) {
        case 2: {
          if(which == R.id.menu_rem_trust) {
            manager.renameChannel(ChannelAdminUserListActivity.getChannelName(this.activity), this.userName);
          }
          break;
        }
				case 1: {
					if(which == R.id.menu_unblock_user) {
						final String channelName = ChannelAdminUserListActivity.getChannelName(this.activity);
						final String userName = this.userName;
            // Unblocking is queued with postTask rather than run here; the channel and user names
            // are copied into final locals so the lambda captures fixed values.
            manager.postTask(() -> SessionManager.unblockUser(manager, channelName, userName));
					}
					break;
        }
        case 3: {
          if(which == R.id.menu_rem_moder) {
            manager.updateTopic(ChannelAdminUserListActivity.getChannelName(this.activity), this.userName);
          }
          break;
        }
        case 4: {
          if(which == R.id.menu_rem_admin) {
            manager.setStatus(ChannelAdminUserListActivity.getChannelName(this.activity), this.userName);
          }
          break;
        }
        case 5: {
          if(which == R.id.menu_rem_gag) {
            manager.sendReaction(ChannelAdminUserListActivity.getChannelName(this.activity), this.userName);
          }
          break;
        }
				case 6: {
					if(which == R.id.menu_block_user) {
						manager.setMuteUntil(ChannelAdminUserListActivity.getChannelName(this.activity), this.userName, 0L);
					}
					break;
				}
			}
		}
	}

  @Override
  public final boolean isItemEnabled(int index) {
    if(index >= 0 && index < this.items.size()) {
      // An in-range item is enabled only while the client is online; an out-of-range index is
      // always disabled.
      return ClientHolder.getClient().isOnline();
    }
    return false;
  }

	@Override
	public final void bindItemView(View itemView, int index) {
    TextFormatter lp = AppState.getLanguageManager();
		ImageView imageView = (ImageView)itemView.findViewById(R.id.info_icon);
		TextView textView = (TextView)itemView.findViewById(R.id.name_text);
		String name = null;
		String icon = null;
		if(index >= 0 && index < this.items.size()) {
			Counter counter = (Counter)this.items.get(index);
			int which = counter.getValue();
			// An id that matches none of these branches leaves name and icon null, so the label is
			// cleared and the icon is hidden.
			if (which == R.id.menu_unblock_user) {
				name = lp.lookupString("unblock");
				icon = "ic_unblock_user";
			}
			else if(which == R.id.menu_rem_gag) {
        name = lp.lookupString("menu_remove_gagged");
        icon = "ic_ungag_user";
      }
      else if(which == R.id.menu_rem_trust) {
        name = lp.lookupString("menu_remove_trusted");
        icon = "ic_trust_user";
      }
			else if(which == R.id.menu_block_user) {
				name = lp.lookupString("block");
				icon = "ic_block_user";
			}
			else if(which == R.id.menu_rem_moder) {
				name = lp.lookupString("menu_remove_moderator");
				icon = "ic_remove_moderator";
			}
			else if(which == R.id.menu_rem_admin) {
				name = lp.lookupString("menu_remove_admin");
				icon = "ic_remove_administrator";
			}
		}

		textView.setText(name);
		if(icon != null) {
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		
		Icons.setDrawable(imageView, icon);

		// Enabled state follows isItemEnabled, so items are drawn disabled whenever the client is
		// offline at bind time.
		boolean enabled = this.isItemEnabled(index);
		imageView.setEnabled(enabled);
		itemView.setEnabled(enabled);
	}

	@Override
	public final void onReady() {
		// Each lifecycle callback is forwarded to EventDispatcher with the listener itself as the
		// source; only showItem has logic of its own.
		this.listener = new EventListener() {
			@Override
			public final void setLoading(boolean loading) {
				EventDispatcher.onFlagChanged(this, loading);
			}

			@Override
			public final void reload() {
				EventDispatcher.onStart(this);
			}

			@Override
			public final void showContent() {
				EventDispatcher.onResume(this);
			}

			@Override
			public final void dismiss() {
				EventDispatcher.onReset(this);
			}

			@Override
			public final void close2() {
				EventDispatcher.onStop(this);
			}

			@Override
			public final void showMessage(String message) {
				EventDispatcher.onNameChanged(this, message);
			}

			@Override
			public final void showItem(@NonNull Event message) {
				int code = message.getType();
				// Events 0, 1, 54 and 21 to 24 rebuild the list. Event 85 never rebuilds: it
				// dismisses the dialog only when the list type is 6, the request's username equals
				// the activity's channel name and its mode is 5 or 7; every other code is ignored.
				if (code != 0 && code != 1 && code != 54) {
					if (code == 85) {
						if (ChannelAdminUserListActivity.getListType(ChannelAdminUserListAdapter.this.activity) == 6) {
							LoginRequest lr = (LoginRequest)message;
							if (ContactNames.namesEqual(lr.getUsername(), ChannelAdminUserListActivity.getChannelName(ChannelAdminUserListAdapter.this.activity))) {
								int mode = lr.getMode();
								if (mode != 5 && mode != 7) {
									return;
								}
								ChannelAdminUserListAdapter.this.dismiss();
								return;
							}
						}
						return;
					}
					switch (code) {
						case 21:
						case 22:
						case 23:
						case 24:
							break;
						default:
							return;
					}
				}

				ChannelAdminUserListAdapter.this.rebuildList();
			}
		};
		SeldezoBaseApplication.addEventListener(this.listener);
	}
	
	@Override
	public final void onDismissed() {
		// The dialog is released from the activity before the listener is unregistered, and the
		// field is nulled so the dismissed dialog keeps no reference to it.
		this.activity.clearDialog(this.dialog);
		SeldezoBaseApplication.removeEventListener(this.listener);
		this.listener = null;
	}
}
