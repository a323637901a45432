/*
 * Holds the history record of an image, sent or received, in many fields. Generic accessors keyed
 * by a slot number reach those fields: int slots 0 to 8, long slots 0 to 4, and string slots 0 to
 * 4 and 6. Many named getters and setters are aliases for the same fields. State checks such as
 * isRead, isAllowAdd, isReviewed and isExpired combine the direction flag with status, phase,
 * attempts and the result code. Constructors build a record from an id, or from an incoming
 * ImageMessageBase or MediaMessage.
 */
package app.history2;

import app.channel.BaseChannelUser;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.ServerClock;
import app.core2.ImageUtils;
import app.message.ImageMessageBase;
import app.message.MediaMessage;
import androidx.annotation.NonNull;

public class RemoteMedia extends BaseItem
{
  /**
   * Set by every constructor. isLive and isIncomingMessage return it, and true marks the
   * constructors that take a title and source.
   */
  private final boolean local;
  private String metadata;
  private String[] keywords;
  private String album;
  private String description;
  private String sourceUrl;
  protected String thumbnail;
  protected String previewPath;
  private String cachePath;
  private String cacheKey;
  private ChannelUser source;
  private long duration;
  private int quality;
  private int width;
  private int height;
  private int orientation;
  private int status;
  /**
   * Int slot 8. isSynced holds only while this is 0, so any nonzero value also blocks isAllowAdd.
   */
  private int attempts = 0;
  private int resultCode;
  private String resultMessage;
  private long timestamp;
  private int phase;
  private int limit;
  private long dateAdded;
  private long fileSize;

  @Override
  public final boolean isDelayed()
  {
    // Only an outgoing record whose status and phase are both 0 counts as delayed.
    return !local && status == 0 && phase == 0;
  }

  @Override
  public final boolean isRead()
  {
    // An outgoing record always counts as read. An incoming one counts as read only when status is
    // 1, phase is 1 or 2, or attempts is nonzero.
    return !local || status == 1 || phase == 2 || phase == 1 || attempts != 0;
  }

  @Override
  public final int getFlag(int flag)
  {
    // Uses the same slot-to-field mapping as setIntProperty, so a value written to slot n reads
    // back from slot n. Unknown slots give 0.
    switch (flag)
    {
      case 8:
        return attempts;
      case 7:
        return height;
      case 4:
        return orientation;
      case 5:
        return quality;
      case 0:
        return status;
      case 1:
        return phase;
      case 6:
        return width;
      case 2:
        return limit;
      case 3:
        return resultCode;
    }
    return 0;
  }

  @Override
  public final long getOffset(int offset)
  {
    // Slot 4 is the size field inherited from BaseItem. Other slots fall through to the
    // superclass.
    switch (offset)
    {
      case 0:
        return dateAdded;
      case 1:
        return timestamp;
      case 2:
        return fileSize;
      case 3:
        return duration;
      case 4:
        return size;
    }
    return super.getOffset(offset);
  }

  @Override
  public final String getString(int type)
  {
    switch (type)
    {
      // Slot 0 joins the keyword array with commas, mirroring the comma split in
      // setStringProperty. Every slot handled here returns "" instead of null.
      case 0:
        String joined = ImageUtils.joinStrings(keywords, ",");
        return joined != null ? joined : "";
      case 1:
        return album != null ? album : "";
      case 2:
        return resultMessage != null ? resultMessage : "";
      case 3:
        return cachePath != null ? cachePath : "";
      case 4:
        return sourceUrl != null ? sourceUrl : "";
      case 6:
        return cacheKey != null ? cacheKey : "";
    }
    return super.getString(type);
  }

  /**
   * Only phase 1 yields a nonzero value: 8 for an incoming record and 4 for an outgoing one.
   */
  public final int getRenderFlags()
  {
    if (local)
    {
      if (phase == 1) return 8;
    }
    else
    {
      if (phase == 1) return 4;
    }
    return 0;
  }

  @Override
  public final boolean isEncrypted()
  {
    // True only for an outgoing record whose limit is not Integer.MAX_VALUE and for which
    // isAllowAdd holds.
    return !local && !isQueued() && limit != 0x7fffffff && isAllowAdd();
  }

  /**
   * An item still waiting to be received, as a download task's paused state (isIncomingMessage).
   */
  public final boolean isQueued()
  {
    return isIncomingMessage();
  }

  @Override
  public final void setStringProperty(int type, String text)
  {
    switch (type)
    {
      case 0:
        keywords = ImageUtils.splitString(text, ",");
        break;
      case 1:
        album = text;
        break;
      case 2:
        resultMessage = text;
        break;
      case 3:
        cachePath = text;
        break;
      case 4:
        sourceUrl = text;
        break;
      case 6:
        cacheKey = text;
        break;
      default:
        super.setStringProperty(type, text);
    }
  }

  @Override
  public final void setLongProperty(int offset, long value)
  {
    switch (offset)
    {
      case 0:
        dateAdded = value;
        break;
      case 1:
        timestamp = value;
        break;
      case 2:
        fileSize = value;
        break;
      case 3:
        duration = value;
        break;
      case 4:
        size = value;
        break;
      default:
        super.setLongProperty(offset, value);
    }
  }

  @Override
  public final boolean isReviewed()
  {
    // Holds for an incoming record that has a source URL, was created less than 7,200,000 ms (two
    // hours) ago, and has neither a reviewer (thumbnail) nor a previewPath. For example, a record
    // created one hour ago with an empty reviewer passes.
    return !ImageUtils.isEmpty(sourceUrl) && local && created + 7200000L > ServerClock.getDeviceTime() && ImageUtils.isEmpty(thumbnail) && ImageUtils.isEmpty(previewPath);
  }

  @Override
  public final void setTimes(int status, long dateAdded)
  {
    this.status = status;
    this.dateAdded = dateAdded;
  }

  public final void updateCacheKey(Contact contact, long timeSent)
  {
    // fileSize is set first because buildKey reads this.fileSize. getTimeSent and getFileSize
    // return that same value afterwards.
    fileSize = timeSent;
    cacheKey = BaseItem.buildKey(contact, this.fileSize);
  }

  public final void setResult(int resultCode, String resultMessage)
  {
    this.resultCode = resultCode;
    this.resultMessage = resultMessage;
  }

  // Local entries without a result are marked with result code 3 once they are a week old
  @Override
  public final boolean isExpired(long now)
  {
    // 604,800,000 ms is seven days. Setting resultCode to 3 and clearing cachePath means a second
    // call returns false.
    if (resultCode == 0 && local && enabled && created + 604800000L <= now)
    {
      resultCode = 3;
      cachePath = null;
      return true;
    }
    return false;
  }

  @Override
  public final boolean hasRequiredProperty(int flag)
  {
    // These are the same string slots that getString and setStringProperty handle, including slot
    // 6, the cache key.
    return flag == 0 || flag == 1 || flag == 2 || flag == 3 || flag == 4 || flag == 6 || super.hasRequiredProperty(flag);
  }

  @Override
  public final boolean hasOptionalProperty(int flag)
  {
    // Unlike the required set, slot 6 is not optional here.
    return super.hasOptionalProperty(flag) || flag == 0 || flag == 1 || flag == 2 || flag == 3 || flag == 4;
  }

  @Override
  public final boolean isSynced()
  {
    return attempts == 0;
  }

  @Override
  public final boolean isAllowAdd()
  {
    // Requires attempts to be 0 and either status 0, or status 2, 3 or 4 with phase other than 1.
    // For example, status 3 with phase 1 gives false.
    return isSynced() && ((status == 0) || (((status == 2) || (status == 3) || (status == 4)) && (phase != 1)));
  }

  @Override
  public final ChannelUser getAuthor()
  {
    return source;
  }

  @Override
  public final String getCacheKey()
  {
    return cacheKey;
  }

  public final String getCachePath()
  {
    return cachePath;
  }

  @Override
  public final int getStatus()
  {
    return status;
  }

  public final int getResultCode()
  {
    return resultCode;
  }

  public final String getResultMessage()
  {
    return resultMessage;
  }

  @Override
  public final String getSubchannelName()
  {
    // Returns metadata, the field that setMetadata writes. getFromAddress and getReviewId read the
    // same field.
    return metadata;
  }

  public final String[] getKeywords()
  {
    return keywords;
  }

  // The names ImageSender reads an incoming image's download fields under: its servers, its
  // upload id, author, subchannel, "for" user and the time it was taken.
  public final String[] getChunkUrls()
  {
    return keywords;
  }

  public final String getMediaId()
  {
    return album;
  }

  public final ChannelUser getUser()
  {
    return getAuthor();
  }

  public final String getAuthorName()
  {
    // Returns null when no author is set.
    return source != null ? source.getNick() : null;
  }

  public final String getFromAddress()
  {
    return getSubchannelName();
  }

  public final String getSubject()
  {
    return subtitle;
  }

  public final long getStartTime()
  {
    return timestamp;
  }

  public final String getSourceUrl()
  {
    return sourceUrl;
  }

  @Override
  public final String getAddress()
  {
    // Every record returns the same MIME type, whatever its data.
    return "image/jpeg";
  }

  /**
   * Returns album, string slot 1: the same field that getMediaId reads and setEmergencyId writes.
   */
  @Override
  public final String getEmergencyId()
  {
    return album;
  }

  public final void setPhase(int phase)
  {
    this.phase = phase;
  }

  /**
   * The transfer's phase (its progress) and limit (Integer.MAX_VALUE: failed for good), under
   * the names the image rows and the gallery read.
   */
  public final int getTransferState()
  {
    return phase;
  }

  public final int getTransferResult()
  {
    return limit;
  }
  @Override
  public final String getMediaUrl()
  {
    // Returns description, which the constructors and setDescription fill.
    return description;
  }

  @Override
  public final long getTimeReceived()
  {
    // Returns duration, long slot 3, which setTimeReceived writes.
    return duration;
  }

  @Override
  public final long getTimeSent()
  {
    return fileSize;
  }

  /**
   * The size the transfer counts (the same field getTimeSent reads).
   */
  public final long getFileSize()
  {
    return fileSize;
  }

  @Override
  public final void setSourceUrl(String serverUrl)
  {
    sourceUrl = serverUrl;
  }

  public final void setCachePath(String path)
  {
    cachePath = path;
  }

  @Override
  public final void setReviewer(String thumbnail)
  {
    this.thumbnail = thumbnail;
  }

  /**
   * The moderator who approved or rejected the image, as setReviewer stored it.
   */
  public final String getModeratorName()
  {
    return thumbnail;
  }

  @Override
  public final void setOrientation(int orientation)
  {
    this.orientation = orientation;
  }

  @Override
  public final void setStatusCode(int resultCode)
  {
    // Writes width (int slot 6), which getRetries returns.
    width = resultCode;
  }

  @Override
  public final int getPosition()
  {
    return phase;
  }

  @Override
  public final int getRetries()
  {
    return width;
  }

  @Override
  public final int getRetryCount()
  {
    // Returns height (int slot 7), which setTransferStatus writes.
    return height;
  }

  @Override
  public final void setIntProperty(int flag, int value)
  {
    switch (flag)
    {
      case 8:
        attempts = value;
        break;
      case 7:
        height = value;
        break;
      case 4:
        orientation = value;
        break;
      case 5:
        quality = value;
        break;
      case 0:
        status = value;
        break;
      case 1:
        phase = value;
        break;
      case 6:
        width = value;
        break;
      case 2:
        limit = value;
        break;
      case 3:
        resultCode = value;
        break;
    }
  }

  public final void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  @Override
  public final void setDownloaded(int stored)
  {
    // Writes limit (int slot 2). getTransferResult, getVoteRecipients and getSequence read it, and
    // isEncrypted compares it with Integer.MAX_VALUE.
    limit = stored;
  }

  @Override
  public final void setTransferStatus(int transferStatus)
  {
    height = transferStatus;
  }

  @Override
  public final void setDescription(String description)
  {
    this.description = description;
  }

  @Override
  public final void setSource(ChannelUser source)
  {
    // Stores the owner of the given user, not the user itself. A null argument clears the author.
    this.source = source != null ? source.getOwner() : null;
  }

  @Override
  public final String getCaption()
  {
    return previewPath;
  }

  @Override
  public final void setContentType(String contentType)
  {
    // previewPath is what getCaption returns and what isReviewed requires to be empty.
    previewPath = contentType;
  }

  @Override
  public final void setRetryCount(int retryCount)
  {
    // A nonzero count makes isSynced false, which blocks isAllowAdd and marks an incoming record
    // as read.
    attempts = retryCount;
  }

  @Override
  public final boolean isLive()
  {
    return local;
  }

  /**
   * An image keeps no text of its own (its title is its conversation's name).
   */
  @Override
  public final String getText()
  {
    return null;
  }

  // The constructor's flag is the direction: the history index and the receive path pass true.
  @Override
  public boolean isIncomingMessage()
  {
    return local;
  }

  @Override
  public final int getVoteRecipients()
  {
    return limit;
  }

  /**
   * Slot 2 (limit) under the name the gallery reads; Integer.MAX_VALUE as isEncrypted treats it.
   */
  public final int getSequence()
  {
    return limit;
  }

  @Override
  public final void setMetadata(String metadata)
  {
    this.metadata = metadata;
  }

  /**
   * The review the server put the image under (its metadata).
   */
  public final String getReviewId()
  {
    return metadata;
  }

  @Override
  public final String getSource()
  {
    // Returns thumbnail, the value that setReviewer stores.
    return thumbnail;
  }

  @Override
  public final int getRecipients()
  {
    return attempts;
  }

  @Override
  public final int getReadCount()
  {
    return 0x8;
  }

  public final long getTimestamp2()
  {
    return timestamp;
  }

  @Override
  public final long getTimestamp()
  {
    // Returns dateAdded (long slot 0), whereas getTimestamp2 and getStartTime return timestamp
    // (long slot 1).
    return dateAdded;
  }

  @Override
  public final int getTransferredBytes()
  {
    // Returns quality (int slot 5).
    return quality;
  }

  @Override
  public final int getTransferStatus()
  {
    // Returns orientation (int slot 4), which setOrientation writes.
    return orientation;
  }

  @Override
  public final boolean hasIntProperty(int type)
  {
    // Every int slot from 0 to 8 is backed by a field.
    return type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8;
  }

  public final void setEmergencyId(String emergencyId)
  {
    album = emergencyId;
  }

  public final void setKeywords(String[] keywords)
  {
    this.keywords = keywords;
  }

  public final void setQuality(int quality)
  {
    this.quality = quality;
  }

  @Override
  public final void setTimeReceived(long timeReceived)
  {
    duration = timeReceived;
  }

  public RemoteMedia(boolean local)
  {
    // Leaves every other field at its default and uses BaseItem's no-argument constructor.
    this.local = local;
  }

  private RemoteMedia(long id, String accountId, boolean local, String title, ChannelUser source, String description, long timeSent)
  {
    // Title, source and enabled are set only for an incoming record. enabled is true only when a
    // source is given, and isExpired checks enabled.
    super(id, true, accountId);
    this.local = local;
    if (local)
    {
      this.title = title;
      this.source = source;
      this.enabled = source != null;
    }
    this.description = description;
    this.timestamp = timeSent;
  }

  public RemoteMedia(long id, String description, long timeSent)
  {
    // Builds an outgoing record with the app id as account. When timeSent is 0 or negative, the id
    // becomes the timestamp: timeSent 0 with id 1234 gives timestamp 1234.
    this(id, HistoryQueue.getAppId(), false, null, null, description, timeSent > 0 ? timeSent : id);
  }

  public RemoteMedia(long id, String accountId, String title, ChannelUser source, String description)
  {
    // Builds an incoming record with timestamp 0.
    this(id, accountId, true, title, source, description, 0);
  }

  /**
   * An incoming image message (ImageMessageHandler): where the image is stored (its servers and
   * upload id), its subchannel and "for" user, its content type, review result and the time it was
   * taken.
   */
  public RemoteMedia(@NonNull ImageMessageBase message)
  {
    // The message's sent time serves as the id, and the account id is null.
    this(message.getSentTime(), null, true, message.getContact().getName(), message.getAuthorChannelUser(), message.getSource(), 0);
    timestamp = message.getTtsMillis();
    metadata = message.getSubchannel();
    keywords = message.getAltServers();
    album = message.getSessionId();
    // Sets fileSize to the sent time before building the cache key from it.
    updateCacheKey(message.getContact(), message.getSentTime());
    dateAdded = message.getSentTime();
    previewPath = message.getExtra();
    resultCode = message.getResultCode();
    resultMessage = message.getReviewerName();
    subtitle = message.getDestinationName();
    // The server's id of the image ("vid"), which votes on it name.
    setServerId(ImageUtils.emptyToNull(message.getCaption()));
  }

  public RemoteMedia(@NonNull MediaMessage message)
  {
    // The author must be a BaseChannelUser, or the cast throws. The timestamp passed here as 0 is
    // replaced right after.
    this(message.getId(), null, true, message.getContact().getName(), (BaseChannelUser) message.getAuthorChannelUser(), message.getSource(), 0);
    timestamp = message.getTimestamp();
    // A null metadata value stays null instead of being turned into text.
    metadata = (message.getMetadata() == null) ? null : message.getMetadata().toString();
    keywords = message.getKeywords();
    album = message.getAlbum();
    updateCacheKey(message.getContact(), message.getTimeSent());
    this.pinned = false;
    long id = message.getId();
    // Status 0 with phase still 0 makes isAllowAdd true for this record, provided attempts is 0.
    status = 0;
    dateAdded = id;
    thumbnail = message.getThumbnail();
    previewPath = message.getPreviewPath();
    resultCode = message.getResultCode();
    resultMessage = message.getResultMessage();
    subtitle = message.getLocation().getName();
    // offset takes the message's server time, separate from the timestamp set above.
    offset = message.getServerTime();
  }
}
