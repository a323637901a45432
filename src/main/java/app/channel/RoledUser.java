/*
 * Adds a role bit set to NamedUser. setRoles clears conflicting bits before storing them, and the
 * constructor goes through setRoles too. Equality, copies and the "r" JSON field all include the
 * stored bits.
 */
package app.channel;

import androidx.annotation.NonNull;
import app.contacts.model.RoleFlag;

import org.json.JSONException;
import org.json.JSONObject;

public class RoledUser extends NamedUser {
    protected int roles;

    protected RoledUser() {
    }

    protected RoledUser(String name, String fullName, int roles) {
        super(name, fullName);
        setRoles(roles);
    }

    @Override
    public boolean equals(Object obj) {
        // Needs NamedUser equality and identical role bits.
        if (super.equals(obj) && (obj instanceof RoledUser)) {
            if (this.roles == ((RoledUser) obj).roles) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getExtraJsonName() {
        return "cuwfnar";
    }

    @Override
    @NonNull
    public BaseChannelUser getOwner() {
        // The copy passes the stored bits back through setRoles; they are already normalized, so
        // they stay the same.
        return new RoledUser(getName(), this.fullName, this.roles);
    }

    @Override
    public final int getRoleBits() {
        return this.roles;
    }

    // Admin drops the moderator bit; any of owner, admin or moderator drops the muted bit.
    @Override
    public final void setRoles(int i) {
        if ((RoleFlag.ROLE_ADMIN.getMask() & i) != 0) {
            i &= ~RoleFlag.ROLE_MODER.getMask();
        }
        int mask = RoleFlag.ROLE_OWNER.getMask() | RoleFlag.ROLE_ADMIN.getMask();
        int moderMask = RoleFlag.ROLE_MODER.getMask();
        // This test runs after the admin step, so moderator still counts only when it survived.
        // Moderator plus muted keeps moderator alone; admin plus moderator plus muted keeps admin
        // alone.
        if ((moderMask & i) != 0) {
            mask |= moderMask;
        }
        if ((mask & i) != 0) {
            i &= ~RoleFlag.ROLE_MUTED.getMask();
        }
        this.roles = i;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("r", this.roles);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
