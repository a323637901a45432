/*
 * Invitation codes come in two kinds, fixed by the constructor that built them: codes bound to one
 * username and codes with a count of remaining uses. fromJson rejects records with an empty code,
 * a non-positive timestamp or no field of the chosen kind, and converts seconds to milliseconds.
 * toJson writes seconds back, together with only the field for its kind. Three lazily cached
 * comparators order codes by code, by username or by timestamp. The code and username comparators
 * also accept a plain String, so a sorted list can be searched by that key. isExpired, isValid and
 * consumeRemaining decide whether a code can still be used and spend its uses.
 */
package app.channel;

import app.core.BaseComparator;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteCode {
    private static BaseComparator usernameComparator;
    private static BaseComparator codeComparator;
    private static BaseComparator timestampComparator;
    private String code;
    private int remaining;
    private long timestamp;
    /**
     * True selects the username kind; false means remaining holds the number of uses left.
     */
    private boolean usesUsername;
    private String username;

    public InviteCode(String code, String username, long timestamp) {
        this.code = code;
        this.username = username;
        this.timestamp = timestamp;
        this.usesUsername = true;
    }

    public InviteCode(String code, int remaining, long timestamp) {
        this.code = code;
        this.remaining = remaining;
        this.timestamp = timestamp;
        this.usesUsername = false;
    }

    /**
     * Needs a non-empty code and a positive timestamp; a missing timestamp reads as -1 and is
     * rejected. With withUsername the username must be non-empty; otherwise "remaining" must be
     * above 0. Example: timestamp 5 with remaining 3 gives a use-counted code at 5000 ms.
     */
    public static InviteCode fromJson(JSONObject json, boolean withUsername) {
        boolean hasRemaining = false;
        if (json == null) {
            return null;
        }
        String codeValue = json.optString("code");
        long seconds = json.optLong("timestamp", -1L);
        if (!ImageUtils.isEmpty(codeValue) && seconds > 0) {
            if (withUsername) {
                String usernameValue = json.optString("username");
                if (ImageUtils.isEmpty(usernameValue)) {
                    return null;
                }
                return new InviteCode(codeValue, usernameValue, seconds * 1000);
            }
            int remainingValue = json.optInt("remaining", 0);
            if (remainingValue > 0) {
                hasRemaining = true;
            }
            if (!hasRemaining) {
                return null;
            }
            return new InviteCode(codeValue, remainingValue, seconds * 1000);
        }
        return null;
    }

    public static BaseComparator getCodeComparator() {
        BaseComparator baseComparator = codeComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    // null and unsupported objects compare as the empty code; a String is taken as
                    // the code itself.
                    String str = "";
                    CharSequence charSequence = str;
                    if (obj != null) {
                        if (obj instanceof InviteCode) {
                            String firstCode = codeOf((InviteCode) obj);
                            if (firstCode == null) {
                                firstCode = str;
                            }
                            charSequence = firstCode;
                        } else if (obj instanceof String) {
                            charSequence = (String) obj;
                        } else {
                            charSequence = str;
                        }
                    }
                    if (other != null) {
                        if (other instanceof InviteCode) {
                            String otherCode = codeOf((InviteCode) other);
                            if (otherCode != null) {
                                str = otherCode;
                            }
                        } else if (other instanceof String) {
                            str = (String) other;
                        }
                    }
                    return StringUtils.compareCharSequences(charSequence, str);
                }
            };
            baseComparator = comparator;
            codeComparator = comparator;
        }
        return baseComparator;
    }

    public static BaseComparator getUsernameComparator() {
        BaseComparator baseComparator = usernameComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    String str = "";
                    CharSequence charSequence = str;
                    if (obj != null) {
                        if (obj instanceof InviteCode) {
                            String firstUsername = ((InviteCode) obj).getUsername();
                            if (firstUsername == null) {
                                firstUsername = str;
                            }
                            charSequence = firstUsername;
                        } else if (obj instanceof String) {
                            charSequence = (String) obj;
                        } else {
                            charSequence = str;
                        }
                    }
                    if (other != null) {
                        if (other instanceof InviteCode) {
                            String otherUsername = ((InviteCode) other).getUsername();
                            if (otherUsername != null) {
                                str = otherUsername;
                            }
                        } else if (other instanceof String) {
                            str = (String) other;
                        }
                    }
                    return StringUtils.compareCharSequences(charSequence, str);
                }
            };
            baseComparator = comparator;
            usernameComparator = comparator;
        }
        return baseComparator;
    }

    public static BaseComparator getTimestampComparator() {
        BaseComparator baseComparator = timestampComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    // Orders by ascending timestamp; anything that is not an InviteCode counts as
                    // 0.
                    return Long.compare(obj != null && (obj instanceof InviteCode) ? timestampOf((InviteCode) obj) : 0, other != null && (other instanceof InviteCode) ? timestampOf((InviteCode) other) : 0);
                }
            };
            baseComparator = comparator;
            timestampComparator = comparator;
        }
        return baseComparator;
    }

    static String codeOf(InviteCode inviteCode) {
        return inviteCode.code;
    }

    static long timestampOf(InviteCode inviteCode) {
        return inviteCode.timestamp;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getUsername() {
        return this.username;
    }

    // A code stays valid for 30 days; a timestamp in the future counts as expired too.
    public final boolean isExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        long time = this.timestamp;
        // 2592000000 ms is 30 × 86,400,000. A code stamped 31 days ago fails the second test and
        // is expired; one stamped 29 days ago passes both tests.
        if (time <= currentTimeMillis && time + 2592000000L > currentTimeMillis) {
            return false;
        }
        return true;
    }

    /**
     * A code tied to one username is used up once that user comes in.
     */
    public final boolean isSingleUse() {
        return this.usesUsername;
    }

    public final boolean isValid() {
        if (ImageUtils.isEmpty(this.code)) {
            return false;
        }
        // A username code needs a non-empty username; a counted code needs at least one use left.
        return (this.usesUsername && !ImageUtils.isEmpty(this.username)) || (!this.usesUsername && this.remaining > 0);
    }

    public final boolean consumeRemaining() {
        int i = this.remaining;
        // Username codes keep remaining at 0, so for them this always returns false. A counted
        // code at 1 returns true and drops to 0, and the next call returns false.
        if (i <= 0) {
            return false;
        }
        this.remaining = i - 1;
        return true;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", this.code);
            // Milliseconds are cut back to whole seconds.
            json.put("timestamp", this.timestamp / 1000);
            if (this.usesUsername) {
                json.put("username", this.username);
            } else {
                json.put("remaining", this.remaining);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Carries only the code and the username, each when non-empty; the timestamp and the use count
     * are left out.
     */
    public final JSONObject toPartialJson() {
        JSONObject json = new JSONObject();
        try {
            if (!ImageUtils.isEmpty(this.code)) {
                json.put("code", this.code);
            }
            if (!ImageUtils.isEmpty(this.username)) {
                json.put("username", this.username);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
