package app.chat;

/**
 * Command request named "enable_udp".
 */
final class UdpEnableSetting extends CommandRequest
{
  public UdpEnableSetting(SessionManager controller)
  {
    super(controller, "enable_udp");
  }
}
