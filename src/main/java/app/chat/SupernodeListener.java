/*
 * Callback that receives status codes and a completion signal from a supernode operation.
 */
package app.chat;

public interface SupernodeListener {
   void onStatus(int status);

   void onDone();
}
