/*
 * Holds a playable history entry with an author, a caption, a status that getType returns, and one
 * boolean flag. The flag is exposed through integer property slot 3. setIntProperty, getFlag and
 * hasIntProperty all honour only that slot: writes to any other slot are ignored, and reads from
 * them give 0. The full constructor stamps the entry with the current device time and the next
 * proxy id.
 */
package app.history2;

import app.channel.BaseChannelUser;
import app.chat.AppServices;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;

public final class MediaEntry extends BaseItem
{
  private final boolean playable;
  private ChannelUser source;
  private String caption;
  private boolean flagged;
  private int status;

  @Override
  public final int getFlag(int flag)
  {
    // Any nonzero value written through setIntProperty reads back as 1 here. For example,
    // setIntProperty(3, 5) followed by getFlag(3) gives 1.
    switch (flag)
    {
      case 3:
        return flagged ? 1 : 0;

      default:
        return 0;
    }
  }

  @Override
  public final void setSource(ChannelUser source)
  {
    this.source = source;
  }

  /**
   * The status set here is what getType returns, not a separate type field.
   */
  public final void setStatus(int status)
  {
    this.status = status;
  }

  @Override
  public final void setContentType(String caption)
  {
    this.caption = caption;
  }

  @Override
  public final void setIntProperty(int flag, int value)
  {
    switch (flag)
    {
      case 3:
        flagged = value != 0;
        break;
    }
  }

  @Override
  public final boolean isLive()
  {
    return playable;
  }

  @Override
  public final int getType()
  {
    return status;
  }

  @Override
  public final int getReadCount()
  {
    return 0x10;
  }

  @Override
  public final String getCaption()
  {
    return caption;
  }

  @Override
  public final boolean hasIntProperty(int type)
  {
    return type == 3;
  }

  public final boolean isFlagged()
  {
    return flagged;
  }

  @Override
  public final ChannelUser getAuthor()
  {
    return source;
  }

  public MediaEntry(boolean playable)
  {
    this.playable = playable;
    this.enabled = true;
  }

  public MediaEntry(boolean playable, String title, BaseChannelUser author, String caption, boolean flagged, int status)
  {
    super(ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId());
    this.playable = playable;
    this.title = title;
    this.enabled = true;
    this.source = author;
    this.caption = caption;
    this.flagged = flagged;
    this.status = status;
  }
}
