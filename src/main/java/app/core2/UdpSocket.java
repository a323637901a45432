/*
 * Wraps a DatagramSocket as a PacketStream. canSend binds the socket when this instance owns it,
 * setDestination resolves the peer, writeBytes sends to it and readPacket blocks up to five
 * seconds for one datagram. Errors are not thrown; they are kept in a status string that getName
 * returns and each call clears first. A second instance can borrow another's socket, and then it
 * neither opens nor closes it. flush wakes a blocked reader by sending a byte to the socket
 * itself, and close calls it before releasing the socket.
 */
package app.core2;

import app.chat.Log2;
import app.connection.PacketBuffer;
import app.connection.PacketStream;
import app.ui.ProxyEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class UdpSocket implements PacketStream {
  private DatagramSocket socket;
  private InetAddress destination;
  private ProxyEndpoint destinationEndpoint;
  private int destPort;
  /**
   * False when the socket was borrowed from another UdpSocket.
   */
  private boolean ownsSocket;
  private boolean listening;
  /**
   * Set by flush. Once true, readPacket discards whatever arrives until canSend opens a new socket
   * and clears it.
   */
  private boolean flushReceived;
  /**
   * Last error text; null means the last call succeeded.
   */
  private String status;
  private final byte[] receiveBuffer;

  public UdpSocket() {
    this(null);
  }

  public UdpSocket(PacketStream streamToShare) {
    destinationEndpoint = null;
    destination = null;
    destPort = 0;
    ownsSocket = true;
    socket = null;
    listening = false;
    flushReceived = false;
    status = null;

    // One 64 KiB receive buffer reused by every readPacket call, large enough for any UDP
    // datagram.
    receiveBuffer = new byte[65536];

    if (streamToShare != null) {
      ownsSocket = false;
      // The shared stream must be a UdpSocket or the cast throws. Its socket is taken as it is at
      // this moment, so sharing an unopened stream leaves this one without a socket.
      socket = ((UdpSocket) streamToShare).socket;
    }
  }

  @Override
  public boolean isOpen() {
    return socket != null;
  }

  @Override
  public void setDestination(ProxyEndpoint addr) {
    status = null;
    // An unresolvable host still records the port and endpoint, so getDestination returns it while
    // writeBytes reports "Unknown destination". An unusable address leaves the previous
    // destination in place.
    if ((addr != null) && (addr.isUsable())) {
      try {
        destination = InetAddress.getByName(addr.getHost());
      } catch (UnknownHostException err) {
        destination = null;
        status = "Unknown host";
      }
      destPort = addr.getPort();
      destinationEndpoint = addr;
    } else {
      status = "Invalid address";
    }
  }

  @Override
  public ProxyEndpoint getDestination() {
    return destinationEndpoint;
  }

  @Override
  public void close() {
    status = null;
    // Flushing first wakes any thread blocked in receive before the socket goes away.
    if (listening) {
      flush();
    }
    DatagramSocket c = socket;
    // The field is cleared before closing so other callers see the stream as closed. ownsSocket is
    // reset afterwards so a later canSend can open a fresh socket.
    socket = null;
    if ((ownsSocket) && (c != null)) {
      c.disconnect();
      c.close();
    }
    destination = null;
    destPort = 0;
    listening = false;
    ownsSocket = true;
  }

  @Override
  public int getLocalPort() {
    DatagramSocket skt = socket;
    int result = 0;
    if (skt != null) {
      result = skt.getLocalPort();
    }
    return result;
  }

  @Override
  public void flush() {
    DatagramSocket skt = socket;
    if ((skt != null) && (listening)) {
      flushReceived = true;
      byte[] buf = new byte[1];
      int localPort = skt.getLocalPort();
      // getLocalPort gives -1 once the socket is closed.
      if (localPort != -1) {
        DatagramPacket p = new DatagramPacket(buf, 0, buf.length, skt.getLocalAddress(), localPort);
        try {
          skt.send(p);
        } catch (Throwable t) {
        }
      }
    }
  }

  @Override
  public void setExpedited(boolean value) {
    DatagramSocket s = socket;
    if (s != null) {
      // Zero is the default class. EF is DSCP 46, which sits in the top six bits of the byte, so
      // 46 << 2 = 0xb8.
      int cls = 0;
      if (value) {
        // DSCP EF (expedited forwarding)
        cls = 0xb8;
      }
      try {
        s.setTrafficClass(cls);
        Log2.logInfo("New UDP socket class: " + s.getTrafficClass());
      } catch (SocketException err) {
        Log2.logException("Failed to set socket traffic class for " + s.getInetAddress(), err);
      }
    }
  }

  @Override
  public boolean writeBytes(byte[] buf, int off, int len) {
    status = null;
    DatagramSocket skt = socket;
    if (skt != null) {
      // Range check example: off 10 and len 20 on a 25-byte buffer fails because 30 > 25.
      if ((buf == null) || (off < 0) || (len <= 0) || ((off + len) > buf.length)) {
        status = "Invalid data";
      } else {
        try {
          InetAddress addr = destination;
          if (addr != null) {
            DatagramPacket p = new DatagramPacket(buf, off, len, addr, destPort);
            skt.send(p);
            return true;
          } else {
            status = "Unknown destination";
          }
        } catch (IOException err) {
          status = "Can't send data";
        }
      }
    } else {
      status = "Not connected";
    }
    return false;
  }

  @Override
  public PacketBuffer readPacket() {
    status = null;
    DatagramSocket skt = socket;
    if (skt != null) {
      DatagramPacket p = null;
      try {
        // receive blocks for at most the 5-second timeout set in canSend. A timeout lands in the
        // catch and returns null with a status.
        p = new DatagramPacket(receiveBuffer, 0, receiveBuffer.length, destination, destPort);
        skt.receive(p);
      } catch (Throwable ex) {
        status = "Can't read data (" + ex.getClass() + "; " + ex.getMessage() + ")";
        return null;
      }
      int offset = p.getOffset();
      int len = p.getLength();
      boolean f = flushReceived;
      // The packet was built at offset 0, so copying from index 0 of the shared buffer takes
      // exactly the received bytes. The copy stays intact when the next read reuses the buffer.
      if ((!f) && (offset >= 0) && (len > 0)) {
        ProxyEndpoint senderEndpoint = null;
        InetAddress senderAddr = p.getAddress();
        if (senderAddr != null) {
          try {
            String senderHost = senderAddr.getHostAddress();
            // The sender is built from the numeric address. If that fails, the packet is still
            // returned with a null sender.
            senderEndpoint = new ProxyEndpoint(senderHost, true);
          } catch (Throwable ex) {
          }
        }
        if (senderEndpoint != null) {
          senderEndpoint.setPort(p.getPort());
        }
        byte[] buf = new byte[len];
        System.arraycopy(receiveBuffer, 0, buf, 0, len);
        return new PacketBuffer(buf, offset, len, senderEndpoint);
      } else {
        return null;
      }
    } else {
      status = "Not listening";
    }
    return null;
  }

  @Override
  public boolean canSend(int localPort) {
    status = null;
    // Only an owning instance without a socket opens one; a sharing or already-open instance just
    // reports whether it holds a socket.
    if ((ownsSocket) && (socket == null)) {
      flushReceived = false;
      // Ports outside 1..65535, such as 0 or 70000, become 0, which binds an ephemeral port.
      if ((localPort < 1) || (localPort > 65535)) {
        localPort = 0;
      }
      try {
        DatagramSocket s;
        if (localPort > 0) {
          s = new DatagramSocket(localPort);
        } else {
          s = new DatagramSocket();
        }
        s.setSoTimeout(5000);
        socket = s;
        // listening is set only after binding succeeds, so a failed open leaves flush and close
        // from touching the socket.
        listening = true;
      } catch (Exception err) {
        status = "Can't start listening";
      }
    }
    return socket != null;
  }

  @Override
  public String getName() {
    return status;
  }

  @Override
  public ProxyEndpoint getLocalEndpoint() {
    DatagramSocket skt = socket;
    if (skt != null) {
      ProxyEndpoint endpoint = null;
      InetAddress addr = skt.getLocalAddress();
      if (addr != null) {
        try {
          String host = addr.getHostAddress();
          endpoint = new ProxyEndpoint(host, true);
        } catch (Throwable ex) {
        }
      }
      if (endpoint != null) {
        endpoint.setPort(getLocalPort());
        return endpoint;
      }
    }
    return null;
  }
}
