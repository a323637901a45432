/*
 * Holds an integer counter with a dirty flag and publishes it through RxJava subjects. The count
 * subject starts at 0 and replays its latest value to new subscribers, while the dirty subject
 * only ever emits true, from markDirty. increment and decrement set dirty and emit the count.
 * Changing the count and emitting it happen in separate lock sections, so an emitted value is read
 * at emit time and may already include a later change.
 */
package app.core;

import androidx.annotation.NonNull;

/**
 * count never drops below 0 through decrement. Subjects are notified while holding the lock.
 */
public final class CounterState {

   protected int count;
   private boolean dirty;
   @NonNull
   private io.reactivex.rxjava3.subjects.BehaviorSubject countSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
   @NonNull
   private io.reactivex.rxjava3.subjects.PublishSubject dirtySubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

   public CounterState() {
      this.countSubject.onNext(0);
   }

   public final void decrement() {
      boolean changed = false;
      synchronized(this) {
         // At 0 nothing changes: dirty stays as it was and no value is emitted.
         if (this.count > 0) {
            changed = true;
            --this.count;
            this.dirty = true;
         }
      }

      if (changed) {
         this.notifyCount();
      }
   }

   public final void increment() {
      synchronized(this) {
         ++this.count;
         this.dirty = true;
      }

      this.notifyCount();
   }

   public final synchronized void markDirty() {
      this.dirty = true;
      this.dirtySubject.onNext(Boolean.valueOf(true));
   }

   public final boolean setCount(int value) {
      boolean changed = false;
      synchronized(this) {
         // Dirty is cleared even when value equals the current count; the return value only
         // reports whether the count changed.
         this.dirty = false;
         if (this.count != value) {
            this.count = value;
            changed = true;
         }
      }

      if (changed) {
         this.notifyCount();
      }

      return changed;
   }

   public final synchronized int getCount() {
      return this.count;
   }

   @NonNull
   public final io.reactivex.rxjava3.core.Observable<Integer> getCountObservable() {
      return this.countSubject;
   }

   @NonNull
   public final io.reactivex.rxjava3.core.Observable<Boolean> getDirtyObservable() {
      return this.dirtySubject;
   }

   public final synchronized boolean isDirty() {
      return this.dirty;
   }

   protected final synchronized void notifyCount() {
      this.countSubject.onNext(Integer.valueOf(this.count));
   }

   @Override
   public final String toString() {
      return Integer.toString(this.count);
   }
}
