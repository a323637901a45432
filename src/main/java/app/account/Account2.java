/*
 * Account2 holds one account's credentials, token, status flags, server settings and profile, plus
 * an id that makeId derives from the trimmed username and the extracted network domain. Accounts
 * are read with fromJson or loadFromJson and written with toJson, copied through copyFrom, clone,
 * fromAccount and withUsername, and compared through matchesServer, isRelatedTo and isSameAs.
 * Per-account data lives in AppStorage under keys from buildKey, so getSettings, getExtras and the
 * two store methods need username and networkUrl to be set first. The setters that return a
 * boolean report whether they changed a field, and isActive combines device features, stored
 * settings and the enabled-state preference.
 */
package app.account;

import accounts.AccountPreferences;
import accounts.ServiceKind;
import accounts.StreamListener;

import androidx.annotation.Nullable;

import app.avatar.StoredItem;

import app.chat.ConstantEntry;

import app.channel.UserCacheModule;

import app.contacts.model.Contact;
import app.contacts.model.ContactList;

import app.core.BaseComparator;

import app.chat.AppServices;
import app.core2.AppStorage;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;

import app.profile2.UserProfile;

import app.settings2.SettingEntry;

import app.ui.AccountSettings;
import app.ui.Customizations;

import app.util2.DelegatingSettings;
import app.util2.StringUtils;

import account.SharedDeviceAccountsSetting;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Account2 implements accounts.Account2 {
	/**
	 * Created on the first getComparator call and then shared by every later caller.
	 */
	private static BaseComparator comparator;

	/**
	 * Always trimmed through normalizeUsername. An empty value means isLoggedIn is false, and
	 * buildKey returns null for it.
	 */
	@NonNull
	private String username = "";
	@NonNull
	private String password = "";
	@NonNull
	private String token = "";
	@NonNull
	private ServiceKind tokenType = ServiceKind.Seldezo;
	private boolean useAuthTokens;
	@NonNull
	private String customStatus = "";
	/**
	 * Only 2 or 3 are kept here; loadFromJson and setStatusAndSolo turn any other value into 2.
	 */
	private int status = 2;
	private boolean solo;
	/**
	 * Holds only what StringUtils.extractDomain returns. The constructor and loadFromJson set
	 * customNetwork from whether this is empty.
	 */
	protected String networkUrl = "";
	@NonNull
	private AccountSettings serverSettings;
	protected boolean customNetwork;
	private boolean locked;
	@NonNull
	private String accountId = "";
	private boolean mdmAccount;
	@NonNull
	private final UserProfile profile;
	/**
	 * Kept as null rather than empty through ImageUtils.emptyToNull; getHost turns null back into
	 * "".
	 */
	private String deviceId;
	/**
	 * Null when no config string was given, and toJson then leaves the serversConfig key out.
	 */
	protected String serversConfig;

	/**
	 * Returns null when the text fails to parse and when loadFromJson rejects it. A null text
	 * becomes "", which JSONObject rejects, so it also yields null; every exception is swallowed.
	 */
	public static Account2 fromJson(@Nullable String jsonText, @NonNull Customizations customizations) {
		try {
			JSONObject json = new JSONObject((jsonText == null) ? "" : jsonText);

			Account2 account = new Account2();
			if (account.loadFromJson(json, customizations))
				return account;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns null for an empty username, so each path helper below yields null for a logged-out
	 * account. Otherwise the suffix is appended after a dot to the account id.
	 */
	private static String buildKey(@Nullable String username, @Nullable String networkUrl, @NonNull String suffix) {
		if (ImageUtils.isEmpty(username))
			return null;

		return makeId(username, networkUrl) + "." + suffix;
	}

	/**
	 * The username and, when present, the network url are each passed through
	 * ImageUtils.toLowerCaseChars and joined with a newline before StringUtils.encodeString. A
	 * null or empty url adds nothing, so only the username is encoded.
	 */
	public static String makeId(String username, String networkUrl) {
		String result = ImageUtils.toLowerCaseChars((username == null) ? "" : username);
		if (!ImageUtils.isEmpty(networkUrl))
			result += "\n" + ImageUtils.toLowerCaseChars(networkUrl);

		return StringUtils.encodeString(result);
	}

	/**
	 * Orders by display name, then by getCustomStatus, both lower-cased. A null or non-account
	 * argument counts as empty strings, so it sorts before any account with a non-empty name.
	 */
	public static BaseComparator getComparator() {
		if (comparator == null) {
			comparator = new BaseComparator() {
				@Override
				public int compare(Object left, Object right) {
					String leftName = "";
					String leftStatus = "";
					if ((left != null) && (left instanceof accounts.Account2)) {
						accounts.Account2 leftAccount = (accounts.Account2) left;
						leftName = leftAccount.getDisplayName();
						leftName = (leftName == null) ? "" : leftName;

						leftStatus = leftAccount.getCustomStatus();
						leftStatus = (leftStatus == null) ? "" : leftStatus;
					}

					String rightName = "";
					String rightStatus = "";
					if ((right != null) && (right instanceof accounts.Account2)) {
						accounts.Account2 rightAccount = (accounts.Account2) right;
						rightName = rightAccount.getDisplayName();
						rightName = (rightName == null) ? "" : rightName;

						rightStatus = rightAccount.getCustomStatus();
						rightStatus = (rightStatus == null) ? "" : rightStatus;
					}

					// Compare display names first.
					int result = ImageUtils.toLowerCaseChars(leftName).compareTo(ImageUtils.toLowerCaseChars(rightName));
					// Compare network names second, when display names are equal.
					return (result != 0) ? result : ImageUtils.toLowerCaseChars(leftStatus).compareTo(ImageUtils.toLowerCaseChars(rightStatus));
				}
			};
		}

		return comparator;
	}

	@NonNull
	public static Account2 fromAccount(@NonNull accounts.Account2 account, boolean syncContacts, @Nullable String certificate) {
		// Copies every field from the source, then replaces the token with the certificate while
		// keeping the source's service type, and sets the auth-token flag from syncContacts.
		Account2 newAccount = new Account2(account);
		newAccount.setTokenAndType(certificate, account.getServiceType());
		newAccount.setUseAuthTokens(syncContacts);

		return newAccount;
	}

	@NonNull
	public static Account2 withUsername(@NonNull accounts.Account2 account, @NonNull String username) {
		Account2 newAccount = new Account2(account);
		// setUsername also recomputes the id, so the copy gets an id that matches the new name.
		newAccount.setUsername(username);

		return newAccount;
	}

	public static String makeAddress(String username, String authority) {
		// For example, ("user", authority) gives "user@domain" when extractDomain finds a domain,
		// and just "user" otherwise.
		String networkUrl = StringUtils.extractDomain(authority);
		return !ImageUtils.isEmpty(networkUrl) ? username + "@" + networkUrl : username;
	}

	public Account2(@NonNull String username, @Nullable String password, @Nullable String networkUrl, @NonNull AccountSettings settings) {
		this.username = Account2.normalizeUsername(username);
		this.password = (password != null) ? password : "";
		this.networkUrl = StringUtils.extractDomain(networkUrl);
		serverSettings = settings;
		// customNetwork is true exactly when a domain could be extracted from networkUrl.
		customNetwork = !ImageUtils.isEmpty(this.networkUrl);
		profile = new UserProfile();
		accountId = Account2.makeId(this.username, this.networkUrl);
	}

	public Account2() {
		// Gives the same id and settings that reset produces; the other fields keep their empty
		// initial values.
		accountId = Account2.makeId("", "");
		serverSettings = DelegatingSettings.INSTANCE;
		profile = new UserProfile();
	}

	public Account2(@Nullable accounts.Account2 account) {
		profile = new UserProfile();

		// A null source makes copyFrom call reset, which gives an empty account.
		copyFrom(account);
	}

	/**
	 * Validates before assigning anything, so a false return leaves this object unchanged. That
	 * happens for an empty username, or for a custom network whose settings are not active.
	 */
	public boolean loadFromJson(@NonNull JSONObject json, @NonNull Customizations customizations) {
		String username = Account2.normalizeUsername(json.optString("username"));
		if (ImageUtils.isEmpty(username))
			return false;

		AccountSettings settings;
		String networkUrl = json.optString("networkUrl");
		boolean customNetwork;
		String serversConfig;
		// A custom network uses its own serversConfig when present and the default config
		// otherwise; the default network never keeps a serversConfig.
		if (!ImageUtils.isEmpty(networkUrl)) {
			customNetwork = true;

			serversConfig = json.optString("serversConfig", "");
			if (!ImageUtils.isEmpty(serversConfig))
				settings = customizations.parseServerConfig(serversConfig);
			else
				settings = customizations.getDefaultConfig();

			if (!settings.isActive())
				return false;
		} else {
			customNetwork = false;
			settings = customizations.getDefaultConfig();
			serversConfig = null;
		}

		this.username = username;
		String password = json.optString("password");
		this.password = (password != null) ? password : "";
		String token = json.optString("token");
		this.token = (token != null) ? token : "";
		tokenType = ServiceKind.fromValue(json.optString("tokenType"));
		// When the key is missing, the flag follows whether the chosen settings have a
		// certificate.
		useAuthTokens = json.optBoolean("useAuthTokens", settings.hasCertificate());
		String customStatus = json.optString("customStatus");
		this.customStatus = (customStatus != null) ? customStatus : "";
		// Line breaks are removed so the status stays on one line: "a\r\nb" becomes "a b".
		this.customStatus = StringUtils.replaceAll(this.customStatus, "\n", " ");
		this.customStatus = StringUtils.replaceAll(this.customStatus, "\r", "");
		int status = json.optInt("status", 2);
		if ((status != 2) && (status != 3))
			status = 2;
		this.status = status;
		this.solo = json.optBoolean("solo", false);
		this.networkUrl = StringUtils.extractDomain(networkUrl);
		this.customNetwork = customNetwork;
		this.serverSettings = settings;
		this.serversConfig = serversConfig;
		// An empty or missing id is stored as null.
		deviceId = ImageUtils.emptyToNull(json.optString("deviceUniqueIdentifier", ""));
		mdmAccount = json.optBoolean("mdmAccount");
		profile.loadJson(json.optJSONObject("profile"));
		// Set after loadJson so the title always equals the username, replacing any title that
		// came from the stored profile.
		profile.setTitle(username);
		accountId = Account2.makeId(this.username, this.networkUrl);

		return true;
	}

	public static String normalizeUsername(String username) {
		return (username == null) ? "" : username.trim();
	}

	@Override
	@NonNull
	public JSONObject toJson() {
		// Null deviceId and serversConfig are left out, so loadFromJson falls back to its defaults
		// for them. A JSONException stops the filling and returns the keys put so far.
		JSONObject json = new JSONObject();
		try {
			json.put("username", username);
			json.put("password", password);
			json.put("token", token);
			json.put("tokenType", tokenType.getKey());
			json.put("useAuthTokens", useAuthTokens);
			json.put("customStatus", customStatus);
			json.put("status", status);
			json.put("solo", solo);
			if (deviceId != null)
				json.put("deviceUniqueIdentifier", deviceId);
			json.put("networkUrl", networkUrl);
			if (serversConfig != null)
				json.put("serversConfig", serversConfig);
			json.put("profile", profile.toJson());
			json.put("mdmAccount", mdmAccount);
		} catch (
				JSONException e) {
		}

		return json;
	}

	/**
	 * Returns every field to its empty default and recomputes the id from the empty username and
	 * url, matching the no-argument constructor.
	 */
	public void reset() {
		username = "";
		password = "";
		token = "";
		tokenType = ServiceKind.Seldezo;
		useAuthTokens = false;
		customStatus = "";
		status = 2;
		solo = false;
		networkUrl = "";
		serverSettings = DelegatingSettings.INSTANCE;
		serversConfig = null;
		customNetwork = false;
		profile.reset();
		locked = false;
		deviceId = null;
		mdmAccount = false;
		accountId = Account2.makeId(this.username, this.networkUrl);
	}

	@Override
	@Nullable
	public final JSONObject getSettings() {
		// Reads the stored text under this account's contacts key. Missing or unparsable text
		// gives null, because "" is not valid JSON.
		String key = getContactsPath(username, networkUrl);
		String settingsText = ((AppStorage) AppStorage.getInstance()).getSecret(key);
		try {
			return new JSONObject((settingsText != null) ? settingsText : "");
		} catch (JSONException e) {
		}

		return null;
	}

	@Override
	@Nullable
	public final JSONObject getExtras() {
		// Same read as getSettings, but under the adhocs key.
		String key = getAdhocsPath(username, networkUrl);
		String text = ((AppStorage) AppStorage.getInstance()).getSecret(key);
		try {
			return new JSONObject((text != null) ? text : "");
		} catch (JSONException e) {
		}

		return null;
	}

	@Override
	public final void restoreFromJson(@Nullable JSONObject adhocs) {
		// Writes under the adhocs key through putStringIfAbsent, and a null object is written as
		// "{}".
		String key = getAdhocsPath(username, networkUrl);
		((AppStorage) AppStorage.getInstance()).putStringIfAbsent(key, (adhocs != null) ? adhocs.toString() : "{}");
	}

	@Override
	public final void loadFromJson(@Nullable JSONObject settings) {
		// Same as restoreFromJson, but under the contacts key that getSettings reads.
		String key = getContactsPath(username, networkUrl);
		((AppStorage) AppStorage.getInstance()).putStringIfAbsent(key, (settings != null) ? settings.toString() : "{}");
	}

	@Override
	public final boolean isLoggedIn() {
		return !ImageUtils.isEmpty(username);
	}

	@Override
	@NonNull
	public final String toString() {
		String result = username;
		return (ImageUtils.isEmpty(networkUrl)) ? result : result + "@" + networkUrl;
	}

	@Override
	public final boolean matchesServer(@Nullable String networkUrl, @Nullable String username) {
		// Both the username and the network url must match by StringUtils.compareText.
		return (StringUtils.compareText(this.username, username) == 0) && (StringUtils.compareText(this.networkUrl, networkUrl) == 0);
	}

	@Override
	public boolean isSameAs(accounts.Account2 account) {
		// isRelatedTo checks name and network first. The rest compares each stored field with the
		// getter this class maps it to, and serversConfig is compared ignoring case.
		return (account != null)
				&& isRelatedTo(account)
				&& password.equals(account.getServerUrl()) && token.equals(account.getToken())
				&& (tokenType == account.getServiceType()) && (useAuthTokens == account.isSynced())
				&& customStatus.equals(account.getAvatarUrl()) && (status == account.getStatus()) && (solo == account.isEnabled())
				&& (StringUtils.compareIgnoreCase(serversConfig, account.getNickname()) == 0)
				&& (mdmAccount == account.isReady());
	}

	@Override
	@NonNull
	public accounts.Account2 clone() {
		return new Account2(this);
	}

	/**
	 * Returns true only when something changed. A null token is stored as "" and a null type as
	 * Seldezo.
	 */
	public boolean setTokenAndType(@Nullable String token, @Nullable ServiceKind tokenType) {
		if (token == null)
			token = "";
		if (tokenType == null)
			tokenType = ServiceKind.Seldezo;

		// Compared after the null substitution, so null and "" count as the same token.
		if (this.token.equals(token) && (this.tokenType == tokenType))
			return false;

		this.token = token;
		this.tokenType = tokenType;

		return true;
	}

	public boolean setUseAuthTokens(boolean useAuthTokens) {
		if (this.useAuthTokens == useAuthTokens)
			return false;

		this.useAuthTokens = useAuthTokens;

		return true;
	}

	public boolean setCustomStatus(@NonNull String customStatus) {
		// Cleans line breaks the same way as loadFromJson before comparing, so with a current
		// value of "a b", a new value "a\nb" reports no change.
		customStatus = (customStatus == null) ? "" : customStatus;
		customStatus = StringUtils.replaceAll(customStatus, "\n", " ");
		customStatus = StringUtils.replaceAll(customStatus, "\r", "");
		if (this.customStatus.equals(customStatus))
			return false;

		this.customStatus = customStatus;

		return true;
	}

	public boolean setStatusAndSolo(int status, boolean solo) {
		// An out-of-range status is forced to 2 first, so (5, same solo) on an account already at
		// status 2 reports no change.
		if ((status != 2) && (status != 3))
			status = 2;

		if ((this.status == status) && (this.solo == solo))
			return false;

		this.status = status;
		this.solo = solo;

		return true;
	}

	public static String getPicturePath(@Nullable String username, @Nullable String networkUrl) {
		return buildKey(username, networkUrl, "picture");
	}

	public static String getSettingsPath(@Nullable String username, @Nullable String networkUrl) {
		return buildKey(username, networkUrl, "settings");
	}

	public static String getAdhocsPath(@Nullable String username, @Nullable String networkUrl) {
		return buildKey(username, networkUrl, "adhocs");
	}

	public static String getContactsPath(@Nullable String username, @Nullable String networkUrl) {
		return buildKey(username, networkUrl, "contacts");
	}

	public static String getRecentsPath(@Nullable String username, @Nullable String networkUrl) {
		return buildKey(username, networkUrl, "recents");
	}

	public boolean setPassword(@Nullable String password) {
		if (password == null)
			password = "";
		if (this.password.equals(password))
			return false;

		this.password = password;

		return true;
	}

	public void copyFrom(@Nullable accounts.Account2 account) {
		if (account == null) {
			reset();
			return;
		}

		// Reads each field through the getter this class pairs with it (getServerUrl for password,
		// getCustomStatus for networkUrl, getNickname for serversConfig), then recomputes the id
		// from the copied username and url.
		username = account.getDisplayName();
		password = account.getServerUrl();
		token = account.getToken();
		tokenType = account.getServiceType();
		useAuthTokens = account.isSynced();
		customStatus = account.getAvatarUrl();
		status = account.getStatus();
		solo = account.isEnabled();
		networkUrl = account.getCustomStatus();
		serversConfig = account.getNickname();
		serverSettings = account.getSession();
		customNetwork = account.isBlocked();
		account.getProfile().copyFrom(profile);
		locked = account.isConnected();
		deviceId = ImageUtils.emptyToNull(account.getHost());
		mdmAccount = account.isReady();
		accountId = Account2.makeId(username, networkUrl);
	}

	public final void setUsername(String username) {
		this.username = normalizeUsername(username);
		accountId = Account2.makeId(this.username, networkUrl);
	}

	public final void setServerSettings(@NonNull AccountSettings settings, @Nullable String serversConfig) {
		// An empty config is stored as null. useAuthTokens is also reset from the settings'
		// certificate, so a separate setUseAuthTokens value must be applied after this call.
		serversConfig = ImageUtils.isEmpty(serversConfig) ? null : serversConfig;

		serverSettings = settings;
		this.serversConfig = app.core.StringUtils.nullIfEmpty(serversConfig);
		this.useAuthTokens = settings.hasCertificate();
	}

	public final boolean setProfile(StoredItem profile) {
		if (profile == null) {
			this.profile.reset();
			return true;
		}

		return this.profile.isSameAs(profile);
	}

	public boolean setMdmAccount(boolean mdmAccount) {
		if (this.mdmAccount == mdmAccount)
			return false;

		this.mdmAccount = mdmAccount;
		return true;
	}

	public final void setDeviceId(String deviceId) {
		// An empty id is stored as null.
		this.deviceId = ImageUtils.emptyToNull(deviceId);
	}

// region Account2

	@Nullable
	@Override
	public StreamListener getListener() {
		return null;
	}

	@Override
	@Nullable
	public Contact getContact(@NonNull String name, boolean group) {
		return null;
	}

	@NonNull
	@Override
	public final ServiceKind getServiceType() {
		return tokenType;
	}

	@Override
	public final boolean isMuted() {
		// True only when the settings need no update and the token type is not Webex.
		return !serverSettings.needsUpdate() && (tokenType != ServiceKind.Webex);
	}

	@NonNull
	protected final AccountPreferences getAccountEnabledState() {
		return StoreModule.INSTANCE.provideStore().getAccountPreferences(this);
	}

	@NonNull
	@Override
	public final SettingEntry<Boolean> getBoolState() {
		EntryStore store = AppServices.getAccountStore();
		// Without an account store, the state is a fixed copy of isActive taken at call time.
		if (store == null)
			return new ConstantEntry<>(isActive());

		return new SharedDeviceAccountsSetting(store, this);
	}

	@NonNull
	@Override
	public final ContactList getServer() {
		return UserCacheModule.INSTANCE.provideUserCache().getContactList(this);
	}

	@Override
	public final long getLastSeen() {
		// Picks one of two fixed values, chosen by isActive.
		return isActive() ? 50943L : 34559L;
	}

	@Override
	public void updateState(@NonNull String error, boolean requiresReload, long authTime, int resetDelay) {
		// NO-OP
	}

	@Override
	@NonNull
	public final String getId() {
		return accountId;
	}

	@NonNull
	@Override
	public final String getServerUrl() {
		return password;
	}

	@NonNull
	@Override
	public final String getAvatarUrl() {
		return customStatus;
	}

	@Override
	public final String getCustomStatus() {
		return networkUrl;
	}

	@NonNull
	@Override
	public final String getToken() {
		return token;
	}

	@NonNull
	@Override
	public final String getDisplayName() {
		return username;
	}

	@NonNull
	@Override
	public final String getHost() {
		return (deviceId == null) ? "" : deviceId;
	}

	@NonNull
	@Override
	public final StoredItem getProfile() {
		return profile;
	}

	@Override
	@Nullable
	public final String getNickname() {
		return serversConfig;
	}

	@Override
	public final int getStatus() {
		return status;
	}

	@NonNull
	@Override
	public final AccountSettings getSession() {
		return serverSettings;
	}

	@Override
	@Nullable
	public final String getUsername() {
		return username;
	}

	@Override
	public final boolean isSynced() {
		return useAuthTokens;
	}

	@Override
	public final boolean isEnabled() {
		return solo;
	}

	@Override
	public final boolean isBlocked() {
		return customNetwork;
	}

	@Override
	public final boolean isRegistered() {
		return !ImageUtils.isEmpty(token);
	}

	@Override
	public final boolean isLinkedTo(@Nullable String username) {
		return StringUtils.compareText(username, deviceId) == 0;
	}

	@Override
	public final boolean getVerified() {
		return !ImageUtils.isEmpty(password);
	}

	@Override
	public final boolean isRelatedTo(@Nullable accounts.Account2 account) {
		// A null account is compared as an empty name and network.
		return matchesServer((account != null) ? account.getCustomStatus() : "", (account != null) ? account.getDisplayName() : "");
	}

	@Override
	public final boolean login(@Nullable String authority, @Nullable String username, @Nullable String serverUrl) {
		// Requires a server match, and the stored password text must equal serverUrl by
		// compareText.
		return matchesServer(authority, username) && (StringUtils.compareText(password, serverUrl) == 0);
	}

	@Override
	public final boolean isReady() {
		return mdmAccount;
	}

	@Override
	public final boolean isOnline() {
		return getAccountEnabledState().isDirty();
	}

	@Override
	public final boolean isConnected() {
		return locked;
	}

	@Override
	public final void setFavorite(boolean favorite) {
		// Sets the same locked flag that isConnected reads; while it is true, isActive returns
		// false.
		locked = favorite;
	}

	@Override
	public final boolean isActive() {
		// The cheap checks run first, so storage is read and isOnline is asked only after the
		// network, lock and device-feature checks pass; a locked account returns false without
		// touching storage.
		if (!customNetwork || locked || (!DeviceInfo2.hasTouchscreen() && !DeviceInfo2.hasCamera()))
			return false;
		JSONObject json = getSettings();
		json = (json != null) ? json.optJSONObject("settings") : null;
		return (json != null) && json.optBoolean("enableSharedDeviceAccounts") && isOnline();
	}

// endregion
}
