/*
 * Wraps one mutable boolean, false unless the constructor sets it, read and replaced through the
 * getter and setter.
 */
package app.util2;

public final class BooleanHolder {

    private boolean flag;

    public BooleanHolder() {}

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
}
