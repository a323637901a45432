/*
 * Receives a load's outcome together with the record it was loaded for.
 */
package app.history2;

public interface LoadCallback
{
  public void onLoadFinished(boolean success, RecordInfo item);
}
