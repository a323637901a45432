/*
 * Stand-in for the data binding runtime's BaseObservable (the runtime is not served): keeps the
 * property callbacks and tells them of changes.
 */
package androidx.databinding;

import java.util.ArrayList;

public class BaseObservable implements Observable {
    private final ArrayList<OnPropertyChangedCallback> callbacks = new ArrayList<>();

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Tells the callbacks that the property with this BR id changed (0: all of them). */
    public void notifyPropertyChanged(int fieldId) {
        ArrayList<OnPropertyChangedCallback> copy;
        synchronized (callbacks) {
            copy = new ArrayList<>(callbacks);
        }
        for (OnPropertyChangedCallback callback : copy) {
            callback.onPropertyChanged(this, fieldId);
        }
    }

    public void notifyChange() {
        notifyPropertyChanged(0);
    }
}
