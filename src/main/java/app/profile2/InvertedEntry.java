package app.profile2;

import app.util2.BooleanHolder;

/**
 * A profile read queued on the profile cache; run by its drain task, it hands the cached profile
 * (or a failure) to the uploader unless the request was cancelled.
 */
final class InvertedEntry {
   private final String name;
   private final String category;
   private final int type;
   private final BaseUploader uploader;
   private final Object tag;
   private final BooleanHolder cancelFlag;

   InvertedEntry(String name, String category, int type, BaseUploader uploader, Object tag, BooleanHolder cancelFlag) {
      this.name = name;
      this.category = category;
      this.type = type;
      this.uploader = uploader;
      this.tag = tag;
      this.cancelFlag = cancelFlag;
   }

   void execute(ProfileCache cache) {
      if (this.cancelFlag != null && this.cancelFlag.getFlag()) {
         return;
      }
      Peer profile = cache.getProfile(this.name, this.category, this.type);
      if (profile != null) {
         this.uploader.onSuccess(this.tag, this.name, this.type, profile);
      } else {
         this.uploader.onFailure(this.tag, this.name, this.type);
      }
   }
}
