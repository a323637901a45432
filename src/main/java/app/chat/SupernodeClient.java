/*
 * Finds a supernode and signs into it, then sends later status updates, details and kicks through
 * it. refreshLists loads fallback endpoints into candidates and known servers into nodes. If the
 * head of nodes is not usable, connect asks the candidates for a nearest-supernode list that
 * replaces nodes, then tries each node across the configured ports until a SubscribeTask succeeds.
 * A success fills currentNode, nodeName, session and flags, which the getters and updateStatus
 * read afterwards. The two lists and the port list are guarded by this object's lock; the
 * connection fields are written outside it.
 */
package app.chat;

import androidx.annotation.Nullable;
import app.channel.ChatEntry;
import app.common.CancelHook;
import app.connection.ConnectionQualityMonitor;
import app.connection.MessageStream;
import app.connection.RelayServer;
import app.core.Scheduler;
import app.core.ServerClock;
import app.core.TaskDispatcher;
import app.core.TaskQueue;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.request.BadRequestException;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;

import android.os.SystemClock;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class SupernodeClient {
   /**
    * Fallback endpoints that are asked for the nearest-supernode list. refreshLists shuffles them
    * and keeps at most two, and connect drops every entry that shares a host which returned no
    * list.
    */
   private final ArrayList candidates = new ArrayList();
   /**
    * Supernodes to sign into, tried from the head. The list is filled from
    * NetworkConfig.getServers or replaced by a fresh nearest list, and a node that does not accept
    * the sign-in is removed.
    */
   private final ArrayList nodes = new ArrayList();
   private final SessionManager service;
   private final ConnectionQualityMonitor qualityMonitor;
   /**
    * Ports from the active config, on each of which getAlternateNodes tries a host. When this is
    * null, only the endpoint's own port is tried.
    */
   private int[] supernodeIds;
   /**
    * Set by a successful sign-in and by setCurrentNode, and for a short span in connect it points
    * at the nearest node so the kick goes through it. getEndpoint, updateStatus and sendDetails
    * check it.
    */
   private ProxyEndpoint currentNode = null;
   private String nodeName = "";
   /**
    * Server key from the sign-in. It may stay null when TLS is used, because connect accepts a
    * missing key in that case.
    */
   private Key session = null;
   /**
    * Send-frequency value from SubscribeTask, read bit by bit by the two flag getters. It is reset
    * to 0 before each round of sign-in attempts.
    */
   private long flags;
   private boolean useTls = false;

   public SupernodeClient(SessionManager service, ConnectionQualityMonitor qualityMonitor) {
      this.service = service;
      this.qualityMonitor = qualityMonitor;
   }

   /**
    * Returns null when the endpoint has no host. Otherwise it returns the endpoint on its own port
    * first, if that port is valid, followed by the same host on every other configured port. If
    * the endpoint's port is not among the configured ports, only the endpoint itself is returned.
    * Example with ports {443, 80}: port 443 gives [443, 80], port 8080 gives [8080], and no valid
    * port gives [443, 80]. Each entry is a new object built after the shared prototype's port is
    * set.
    */
   @Nullable
   private List<ProxyEndpoint> getAlternateNodes(ProxyEndpoint item) {
      if (!item.hasHost()) {
         return null;
      } else {
         ArrayList<ProxyEndpoint> result = new ArrayList<>();
         ProxyEndpoint prototype = new ProxyEndpoint(item);
         int port = 0;
         if (prototype.hasValidPort()) {
            port = prototype.getPort();
            result.add(new ProxyEndpoint(prototype));
         }

         // refreshLists may replace the port list, so the list is read under the lock.
         synchronized(this) {
            if (this.supernodeIds != null) {
               if (port != 0) {
                  boolean found = false;

                  for(int i : this.supernodeIds) {
                     if (port == i) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     return result;
                  }
               }

               for(int id : this.supernodeIds) {
                  if (id != port) {
                     prototype.setPort(id);
                     result.add(new ProxyEndpoint(prototype));
                  }
               }
            }
         }

         return result;
      }
   }

   /**
    * Looks up the account's older locations through the current node and, if any new ones remain,
    * sends them a StatusUpdateRequest. With a parent queue every request runs on this thread and
    * stays queued while it runs, and a flushed queue ends the work. Without a queue, the kick
    * request is scheduled and timed by KickTimingLogger.
    */
   private void performKick(String accountName, String authToken, TaskQueue parent) {
      ProxyEndpoint endpoint = this.copyCurrentNode();
      Log2.logInfo("(SN) Starting a kick through " + endpoint);
      List<ProxyEndpoint> alternates = this.service.getHandlers();
      FindChannelRequest request = new FindChannelRequest(this.service, accountName, endpoint);
      long then = SystemClock.elapsedRealtime();
      DispatchRunnable8 action = null;
      if (parent != null) {
         action = new DispatchRunnable8(request, 0);
         parent.enqueue(action);
      }

      // Runs synchronously; the wrapper stays in the parent queue only while the request runs.
      request.run();
      if (parent != null) {
         parent.dequeue(action);
         if (parent.isFlushed()) {
            return;
         }
      }

      List<ProxyEndpoint> temp = request.getLocations();
      long ms = SystemClock.elapsedRealtime() - then;
      if (temp == null || temp.isEmpty()) {
         // An error message separates a failed lookup from a lookup that found nothing.
         String err = request.getErrorMessage();
         if (err == null) {
            Log2.logInfo("(SN) No old locations were found");
         } else {
            Log2.logError("(SN) Extracting of old locations failed in " + ms + " ms (" + err + ")");
         }
      } else {
         Log2.logInfo("(SN) Extracting of old locations took " + ms + " ms");

         // Keep only locations that have a timeout above 10 and are not already known
         int index = 0;
         ProxyEndpoint node;
         boolean ok;
         // Removes entries in place and advances the index only when an entry stays. A location is
         // kept only if its timeout is above 10 and it is not among the service's handlers; for
         // example, timeouts 5 and 30 plus one handler leave just the 30.
         while(index < temp.size()) {
            node = temp.get(index);
            if (node.getTimeout() <= 10 || alternates.contains(node)) {
               ok = false;
            } else {
               ok = true;
            }

            if (!ok) {
               temp.remove(index);
            } else {
               ++index;
            }
         }

         if (temp.isEmpty()) {
            Log2.logInfo("(SN) Skipping a kick");
         } else {
            // ms is reused here as the start time of the kick.
            ms = SystemClock.elapsedRealtime();
            Log2.logInfo("(SN) Performing a kick");
            SendWorker worker = new StatusUpdateRequest(this.service, accountName, authToken, temp, this.copyCurrentNode());
            if (parent == null) {
               worker.schedule((Scheduler)null, new KickTimingLogger(ms));
            } else {
               UiAction update = new UiAction(worker, 0);
               parent.enqueue(update);
               worker.run();
               parent.dequeue(update);
               if (!parent.isFlushed()) {
                  long diff = SystemClock.elapsedRealtime() - ms;
                  Log2.logInfo(new StringBuilder("(SN) Sync kicking took ").append(diff).append(" ms").toString());
               }
            }
         }
      }
   }

   /**
    * Rebuilds both lists and the port list from the active config under the lock. The fallbacks
    * are copied, shuffled and cut to two, the server list is copied into nodes, and any nodes set
    * earlier are dropped.
    */
   public final void refreshLists() {
      synchronized(this) {
         ProxyEndpoint[] accountSn = AppGlobals.getActiveConfig().getFallbacks();
         this.supernodeIds = AppGlobals.getActiveConfig().getPorts();
         this.candidates.clear();
         this.nodes.clear();
         // Both lists were just cleared, so offset is 0 and the shuffle and the trim work from the
         // head.
         int offset = this.candidates.size();
         if (accountSn != null) {
            for(ProxyEndpoint item : accountSn) {
               this.candidates.add(new ProxyEndpoint(item));
            }

            if (accountSn.length > 1) {
               int previous = 0;

               // Runs length - 1 rounds. Each round draws an index and swaps it with the head,
               // unless the index is 0 or repeats the previous draw. Example with A, B, C and
               // draws 2 then 1: C, B, A, then B, C, A, which the trim cuts to B, C.
               for(int i = 0; i < accountSn.length - 1; ++i) {
                  int next = AppServices.getProxy().nextRandom() % accountSn.length;
                  if (next != 0 && previous != next) {
                     ProxyEndpoint temp = (ProxyEndpoint)this.candidates.get(offset);
                     this.candidates.set(offset, (ProxyEndpoint)this.candidates.get(offset + next));
                     this.candidates.set(next + offset, temp);
                     previous = next;
                  }
               }
            }

            // Keeps at most two candidates, so connect asks no more than two fallback hosts for a
            // nearest list.
            while(this.candidates.size() > offset + 2) {
               this.candidates.remove(this.candidates.size() - 1);
            }
         }

         ProxyEndpoint[] servers = NetworkConfig.getServers();
         if (servers != null) {
            for(ProxyEndpoint item : servers) {
               this.nodes.add(new ProxyEndpoint(item));
            }
         }

      }
   }

   /**
    * Replaces nodes with the given items, or empties it when given null.
    */
   public final void setBackupNodes(@Nullable List<ProxyEndpoint> items) {
      synchronized(this) {
         this.nodes.clear();
         if (items != null) {
            this.nodes.addAll(items);
         }

      }
   }

   /**
    * Signs into a supernode or throws BadRequestException. parent is used without a null check,
    * and each loop stops once it is flushed. The steps are: find a usable first node, asking the
    * candidates if needed; optionally kick old locations through that node; then walk nodes until
    * a SubscribeTask succeeds.
    */
   public final void connect(boolean force, String accountName, String authToken, boolean useTls, TaskQueue parent) throws BadRequestException {
      this.useTls = useTls;
      Log2.logInfo(new StringBuilder("(SN) Sign into sn with tls ").append(useTls ? "enabled" : "disabled").toString());
      ProxyEndpoint check = null;
      synchronized(this) {
         if (!this.nodes.isEmpty()) {
            check = (ProxyEndpoint)this.nodes.get(0);
         }
      }

      // Without a usable first node the candidates are asked in turn, and any non-null answer,
      // even an empty one, ends the search.
      if (check == null || !check.isUsable()) {
         List<ProxyEndpoint> responses = null;

         while(responses == null && !parent.isFlushed()) {
            ProxyEndpoint candidate = null;
            synchronized(this) {
               if (this.candidates.size() > 0) {
                  candidate = new ProxyEndpoint((ProxyEndpoint)this.candidates.get(0));
               }
            }

            if (candidate == null) {
               break;
            }

            List<ProxyEndpoint> alternates = this.getAlternateNodes(candidate);
            if (alternates != null) {
               int x = 0;

               while(x < alternates.size() && responses == null && !parent.isFlushed()) {
                  ProxyEndpoint node = alternates.get(x);
                  if (node != null) {
                     FindNearestRequest request = new FindNearestRequest(this.service, node, accountName, authToken);
                     long then = SystemClock.elapsedRealtime();
                     request.run();
                     responses = request.getResults();
                     if (responses != null && responses.size() > 0) {
                        Log2.logInfo("(SN) Received a list of nearest supernodes from " + node + " for "
                                + (SystemClock.elapsedRealtime() - then) + " ms");
                     } else {
                        Log2.logInfo("(SN) Failed to receive a list of nearest supernodes from " + node + " for "
                                + (SystemClock.elapsedRealtime() - then) + " ms");
                     }
                  }

                  ++x;
               }
            }

            // A candidate host that returned no list on any port is removed along with every other
            // candidate on that host. The loop therefore moves on, and it ends when no candidates
            // remain.
            if (responses == null && !parent.isFlushed()) {
               synchronized(this) {
                  int y = 0;

                  while(y < this.candidates.size()) {
                     ProxyEndpoint plain = (ProxyEndpoint)this.candidates.get(y);
                     if (plain.hasSameHost(candidate)) {
                        this.candidates.remove(y);
                     } else {
                        ++y;
                     }
                  }
               }
            }
         }

         if (responses != null && !responses.isEmpty()) {
            check = responses.get(0);
         }

         // The answer, null or not, becomes both the stored server list and the backup nodes, so a
         // failed search also empties nodes.
         NetworkConfig.setServers(responses);
         this.setBackupNodes(responses);
      }

      // Error code 9 covers cancellation as well as the lack of a usable node.
      if (parent.isFlushed() || check == null || !check.isUsable()) {
         throw new BadRequestException(9, "can't find nearest supernodes");
      }

      // currentNode points at the chosen node for a moment, so performKick's copyCurrentNode sends
      // the kick through it.
      this.currentNode = check;
      this.nodeName = "";
      this.session = null;
      // Kicks here only when forced and the server kick setting is off. When the setting is on,
      // force is passed to SubscribeTask instead.
      boolean reconnect = AppState.getChannelInfo().isServerKickEnabled();
      if (force && !reconnect) {
         this.performKick(accountName, authToken, parent);
      }

      this.currentNode = null;
      this.nodeName = "";
      this.session = null;
      this.flags = 0L;
      List<ProxyEndpoint> responses = this.service.getHandlers();
      force = force && reconnect;
      // Stays 10 if no sign-in is attempted, for example when nodes is empty, and ends up as the
      // code of the thrown exception.
      int status = 10;

      connectLoop:
      while(!parent.isFlushed()) {
         ProxyEndpoint candidate = null;
         synchronized(this) {
            if (this.nodes.size() > 0) {
               ProxyEndpoint first = (ProxyEndpoint)this.nodes.get(0);
               if (first != null) {
                  candidate = new ProxyEndpoint(first);
               }
            }
         }

         if (candidate == null) {
            break;
         }

         // A node without a host gives a null list and goes straight to removal.
         List<ProxyEndpoint> alternates = this.getAlternateNodes(candidate);
         if (alternates != null) {
            int x = 0;

            while(x < alternates.size() && !parent.isFlushed()) {
               ProxyEndpoint node = alternates.get(x);
               ProxyEndpoint host = alternates.get(x);
               Pair<Integer, String> result;
               if (parent.isFlushed()) {
                  result = new Pair<>(10, "canceled");
               } else {
                  Log2.logInfo(new StringBuilder().append("(SN) Connecting to sn at ").append(host).append(this.useTls ? " with tls" : " without tls").toString());
                  long then = SystemClock.elapsedRealtime();
                  // The endpoint carries this call's TLS choice and the configured country, and
                  // the handler list and the adjusted force go with it.
                  SubscribeTask task = new SubscribeTask(this.service, new ProxyEndpoint(host, this.useTls, AppGlobals.getActiveConfig().getCountry()), accountName, authToken, responses, force);
                  DispatchTask2 connect = new DispatchTask2(task, 1);
                  parent.enqueue(connect);
                  task.run();
                  parent.dequeue(connect);
                  if (parent.isFlushed()) {
                     result = new Pair<>(10, "canceled");
                  } else {
                     List<ProxyEndpoint> alternate = task.getLocations();
                     String serverName = task.getServerName();
                     Key key = task.getServerKey();
                     MessageStream stream = task.getProxy();
                     // Success needs a stream, a non-empty server name, a non-empty location list,
                     // and either TLS or a server key.
                     if (stream != null && !ImageUtils.isEmpty(serverName) && alternate != null && !alternate.isEmpty() && (this.useTls || key != null)) {
                        if (this.qualityMonitor != null) {
                           this.qualityMonitor.resume();
                        }

                        this.nodeName = serverName;
                        this.currentNode = host;
                        this.session = key;
                        this.flags = task.getSendFrequency();
                        AppState.getChannelInfo().setAudioPacketSize(task.getMaxPacketSize());
                        this.service.setRoutes(alternate);
                        this.service.setLogger(task.getMediaKey());
                        this.service.setOfflineMessageDuration(task.getMediaDelayMs());
                        long date = task.getTimestamp();
                        // A timestamp of 0 or less leaves the server clock unchanged.
                        if (date > 0L) {
                           ServerClock.setServerTime(date);
                        }

                        int elapsed = (int)(SystemClock.elapsedRealtime() - then);
                        Log2.logInfo(new StringBuilder().append("(SN) Connected to sn ").append(serverName).append(" at ").append(host).append(" in ").append(elapsed).append(" ms").append(this.useTls ? " with tls" : " without tls").toString());
                        RelayServer.getInstance().setTcpPipe(stream, elapsed);
                        result = new Pair<>(-1, "");
                     } else {
                        long diff = SystemClock.elapsedRealtime() - then;
                        Log2.logError(new StringBuilder().append("(SN) Failed to connect to sn at ").append(host).append(" for ").append(diff).append(" ms").append(this.useTls ? " using TLS" : "").append(" (").append(task.getFailReason()).append(")").toString());
                        if (stream != null) {
                           stream.close();
                        }

                        // A fail code of -1 would read as success, so it becomes 10, and an empty
                        // reason becomes "logic error".
                        int errorCode = task.getFailCode();
                        if (errorCode == -1) {
                           errorCode = 10;
                        }

                        String errorMsg = task.getFailReason();
                        if (ImageUtils.isEmpty(errorMsg)) {
                           errorMsg = "logic error";
                        }

                        result = new Pair<>(errorCode, errorMsg);
                     }
                  }
               }

               status = result.first;
               // -1 ends both loops and skips the removal below, so the node that accepted the
               // sign-in stays at the head of nodes.
               if (status == -1) {
                  break connectLoop;
               }

               // Code 11 stops trying further ports of this node, which is then removed like any
               // other failed node.
               if (status == 11) {
                  Log2.logError("(SN) Discarding sn at " + node + " (" + result.second + ")");
                  break;
               }

               ++x;
            }
         }

         // Drops every entry with the same endpoint as the failed head, so the next round takes
         // the next node.
         if (!parent.isFlushed()) {
            synchronized(this) {
               int y = 0;

               while(y < this.nodes.size()) {
                  ProxyEndpoint plain = (ProxyEndpoint)this.nodes.get(y);
                  if (plain.isSameEndpoint(candidate)) {
                     this.nodes.remove(y);
                  } else {
                     ++y;
                  }
               }
            }
         }
      }

      ProxyEndpoint connected = this.currentNode;
      // Without a sign-in, the stored server list is cleared and the last status becomes the
      // exception code.
      if (status != -1 || connected == null || !connected.isUsable()) {
         NetworkConfig.setServers(null);
         throw new BadRequestException(status, "can't connect to a supernode");
      }
   }

   /**
    * Runs a synchronous UnsubscribeRequest with the account and details, but only once a node is
    * set.
    */
   public final void sendDetails(String accountName, String details) {
      if (this.currentNode != null) {
         UnsubscribeRequest request = new UnsubscribeRequest(this.service, accountName, details);
         request.run();
      }
   }

   /**
    * Sends the status through a StatusUpdateCommand when the signed-in node is usable and the
    * queue, if one is given, is not flushed. The queue entry and both callbacks go to
    * StatusUpdateRunnable. Otherwise onError is dispatched through callback straight away.
    */
   public final void updateStatus(int status, String text, String statusId, Scheduler callback, Runnable onSuccess, Runnable onError, TaskQueue parent) {
      ProxyEndpoint node = this.currentNode;
      if (node != null && node.isUsable() && (parent == null || !parent.isFlushed())) {
         StatusUpdateCommand sendWorker = new StatusUpdateCommand(this.service, status, text, statusId, AppState.getContactsStore());
         CancelHook connectTask = null;
         if (parent != null) {
            connectTask = new CancelHook(sendWorker, 1);
            parent.enqueue(connectTask);
         }

         Log2.logInfo(new StringBuilder("(SN) Update status to ").append(ChatEntry.statusName(status)).append(", cr ").append(this.service.getUnreadCount()).append(", ts ").append(sendWorker.getProfileTs()).toString());
         sendWorker.schedule(callback, new StatusUpdateRunnable(parent, connectTask, sendWorker, onSuccess, onError));
      } else {
         TaskDispatcher.dispatch(onError, callback);
      }
   }

   /**
    * Passes no queue, so the kick request is scheduled rather than run on this thread, and details
    * fills the authToken parameter.
    */
   public final void kick(String accountName, String details) {
      this.performKick(accountName, details, (TaskQueue)null);
   }

   /**
    * Builds an endpoint from currentNode with the current TLS choice and the active config's
    * country.
    */
   public final ProxyEndpoint copyCurrentNode() {
      return new ProxyEndpoint(this.currentNode, this.useTls, AppGlobals.getActiveConfig().getCountry());
   }

   public final void setCurrentNode(ProxyEndpoint node) {
      this.currentNode = node;
   }

   public final Key getSession() {
      return this.session;
   }

   /**
    * The node the client is signed into, with the TLS choice of that sign-in; null before one.
    * Requests that go through the server are sent there.
    */
   @Nullable
   public final ProxyEndpoint getEndpoint() {
      return this.currentNode != null ? this.copyCurrentNode() : null;
   }

   /**
    * The public key of the node at the endpoint: the signed-in node's key when it is that node,
    * else none is known.
    */
   @Nullable
   public final Key getKeyFor(@Nullable ProxyEndpoint target) {
      ProxyEndpoint node = this.currentNode;
      return (target != null && node != null && node.isSameEndpoint(target)) ? this.session : null;
   }

   public final String getNodeName() {
      return this.nodeName;
   }

   public final boolean isUseTls() {
      return this.useTls;
   }

   /**
    * Tests the bit with value 8 of the flags set by the sign-in.
    */
   public final boolean hasSpecialFlag() {
      return (this.flags & 8L) != 0L;
   }

   /**
    * Tests the lowest bit of the same flags.
    */
   public final boolean hasOtherFlag() {
      return (this.flags & 1L) != 0L;
   }
}
