/*
 * Downloads a record's data over HTTP and passes the received chunks to RecordSync according to
 * the record's type, then reports through the LoadCallback. load starts fetch, and each fetch
 * registers a one-shot TransferCallback on a new HttpClient. An image may need a second request
 * for item.getTag(), whose chunks are synced together with the first ones. All requests of one
 * loader share a single error counter.
 */
package app.history2;

import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.contacts.model.Contact;
import app.util2.Counter;

public final class MediaLoader
{
  private final Counter lock = new Counter(0);
  private final RecordInfo item;
  private final String path;
  private final Contact source;
  private LoadCallback callback;

  private void fetch(RecordInfo item, String path, Contact source)
  {
    var client = new HttpClient();
    client.register(new TransferCallback()
    {
      @Override
      public final void onData(Network network, byte[][] chunks)
      {
        client.register(null);
        if (chunks == null)
        {
          finish(false);
          return;
        }
         
        var type = item.getType();
        if (type.equals("audio"))
        {
          RecordSync.syncRecord(item, chunks, source);
          finish(true);
        }
        else if (type.equals("image"))
        {
          // When the fetched path equals item.getAuthor(), the chunks are stored on the item and a
          // second fetch for the tag follows. That later response goes to syncPair together with
          // the stored chunks.
          if (path.equals(item.getAuthor()))
          {
            item.setChunks(chunks);
            fetch(item, item.getTag(), source);
          }
          else
          {
            RecordSync.syncPair(item, item.getChunks(), chunks, source);
            finish(true);
          }
        }
      }

      @Override
      public final void onError(Network network, int error, String message)
      {
        client.register(null);
        int retries;
        synchronized (lock)
        {
          lock.increment();
          retries = lock.getValue();
        }
        // The first error gives a count of 1 and retries the same path. A second error on any
        // request of this loader finishes the load as failed.
        if (retries <= 1)
        {
          fetch(item, path, source);
          return;
        }
        finish(false);
      }
    });
    client.get(path, null, true, true, null);
  }

  protected final void finish(boolean success)
  {
    // callback is cleared after it is called, so any later finish call finds null and does
    // nothing.
    var callback = this.callback;
    if (callback != null)
    {
      callback.onLoadFinished(success, item);
      this.callback = null;
    }
  }

  protected MediaLoader()
  {
    this.item = null;
    this.path = null;
    this.source = null;
    this.callback = null;
  }

  public MediaLoader(RecordInfo item, String path, Contact source, LoadCallback callback)
  {
    this.item = item;
    this.path = path;
    this.source = source;
    this.callback = callback;
  }

  public final void load()
  {
    fetch(item, path, source);
  }
}
