/*
 * Holds a plain history item with a direction flag, an author and a caption, and reports a fixed
 * read count of 32. The caption is written by setContentType and read back by getCaption.
 */
package app.history2;

import app.channel.BaseChannelUser;
import app.chat.AppServices;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;

public final class LocalMedia extends BaseItem
{
  private final boolean local;
  private ChannelUser source;
  private String caption;

  @Override
  public final void setSource(ChannelUser source)
  {
    this.source = source;
  }

  @Override
  public final boolean isLive()
  {
    return local;
  }

  @Override
  public final int getReadCount()
  {
    return 32;
  }

  @Override
  public final String getCaption()
  {
    return caption;
  }

  @Override
  public final void setContentType(String caption)
  {
    this.caption = caption;
  }

  @Override
  public final ChannelUser getAuthor()
  {
    return source;
  }

  /**
   * Uses BaseItem's no-argument constructor, so time and id are left to it; only the direction and
   * enabled are set here.
   */
  public LocalMedia(boolean local)
  {
    this.local = local;
    this.enabled = true;
  }

  public LocalMedia(boolean local, String title, BaseChannelUser source, String caption)
  {
    // Stamps the item with the current device time and the next id from the app proxy.
    super(ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId());
    this.local = local;
    this.title = title;
    this.enabled = true;
    this.source = source;
    this.caption = caption;
  }
}
