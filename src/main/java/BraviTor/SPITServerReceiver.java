/*
 * Runs a receive loop that reads datagrams from the owner's receive socket and hands each message
 * that parses, with the sender's address and port, to SPITServer_Client.parseSPIT_Message. The
 * owner's stop flag is checked on every pass. A missing or closed socket, or any receive exception
 * other than a timeout, sets that flag, so the loop ends on the next check. A timeout only starts
 * another pass, and a message whose OP part is null is dropped.
 */
package BraviTor;

import DorneTra.SPIT_Message;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

class SPITServerReceiver implements Runnable
  {

    /**
     * Server whose stop flag and receive socket this loop reads and updates through SPITServer's
     * static accessors.
     */
    final SPITServer owner;

    SPITServerReceiver(SPITServer owner)
      {
        this.owner = owner;
      }

    @Override
    public void run()
      {
        byte byteArray_BytesReceived[];
        DatagramPacket o_DatagramPacket;
        InetAddress o_ClientInetAddress;
        int intClientPort;
        SPIT_Message o_SPIT_Message;

        // One 512-byte buffer is reused for every datagram, and each packet wraps it again on the
        // next pass.
        byteArray_BytesReceived = new byte[512];

        while (SPITServer.isStopRequested(this.owner) == false)
          {

            // The socket check runs under SPITServer's shared receive lock, but the receive call
            // below runs outside it.
            synchronized (SPITServer.getReceiveLock())
              {
                if ((SPITServer.getReceiveSocket(this.owner) == null) ||
                    (SPITServer.getReceiveSocket(this.owner).isClosed() == true))
                  {
                    SPITServer.setStopRequested(this.owner, true);
                    continue;
                  }
              }

            o_DatagramPacket = new DatagramPacket(byteArray_BytesReceived,
                byteArray_BytesReceived.length);

            try
              {
                SPITServer.getReceiveSocket(this.owner).receive(o_DatagramPacket);
              }
            catch (SocketTimeoutException e_SocketTimeoutException)
              {
                // nur im Fall von 'Timeout' machen wir weiter
                // bei allen anderen Exceptions setzen wir
                // 'StopRequested' noch fest...
                o_DatagramPacket = null;
                continue;
              }
            catch (Exception e)
              {
                // alle anderen Exceptions beenden den Empfang
                SPITServer.setStopRequested(this.owner, true);
                o_DatagramPacket = null;
              }

            if (o_DatagramPacket == null)
              {
                continue;
              }

            // The whole buffer array is passed to the message, not only the received length.
            o_SPIT_Message = new SPIT_Message(o_DatagramPacket.getData());
            //Falls Fehler, dann wird die Nachricht einfach verworfen
            if (o_SPIT_Message.getOPPart() == null)
              {
                o_SPIT_Message = null;
                continue;
              }

            // Sender address and port come from the packet so the parser can tell which client
            // sent the message.
            o_ClientInetAddress = o_DatagramPacket.getAddress();
            intClientPort = o_DatagramPacket.getPort();

            //Das zum parsen
            SPITServer_Client.parseSPIT_Message(o_ClientInetAddress, intClientPort, o_SPIT_Message);
          }
      }

  }
