package app.profile2;

/**
 * Told the outcome of a profile request: the profile found, or a failure.
 */
public interface BaseUploader {
   void onSuccess(Object token, String url, int kind, Peer peer);

   void onFailure(Object token, String url, int kind);
}
