package BraviTor;

import DorneTra.SPIT_Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Plays a SPIT peer in tests: a DatagramSocket on loopback that sends bytes made with SPIT_Message
 * and reads what it is sent.
 */
public class SPITPeer implements AutoCloseable
  {

    private final DatagramSocket m_Socket;

    public SPITPeer() throws IOException
      {
        m_Socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      }

    /** The client that the running server's side uses for this peer */
    public SPITServer_Client newClient()
      {
        return new SPITServer_Client(InetAddress.getLoopbackAddress(), m_Socket.getLocalPort());
      }

    public void send(byte[] p_Bytes, int p_Port) throws IOException
      {
        m_Socket.send(new DatagramPacket(p_Bytes, p_Bytes.length, InetAddress.getLoopbackAddress(), p_Port));
      }

    /** The next message, or null when none comes within the time */
    public SPIT_Message receive(int p_Milliseconds) throws IOException
      {
        DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[512], 512);

        m_Socket.setSoTimeout(p_Milliseconds);
        try
          {
            m_Socket.receive(o_DatagramPacket);
          }
        catch (SocketTimeoutException e)
          {
            return null;
          }
        return new SPIT_Message(o_DatagramPacket.getData());
      }

    @Override
    public void close()
      {
        m_Socket.close();
      }

  }
