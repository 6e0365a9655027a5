// Stand-in for the ping daemon, the local service that reads the licence dongle
// and stores registrations; neither can be had here. It answers the registration
// write (command 9) and the dongle check (command 7) on UDP 127.0.0.1:65402 and
// keeps the last registration in memory. It stands for a licence server, so the
// dongle check always answers verifies 0.
// Start: java stubs/PingDaemon.java

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class PingDaemon
{
    public static void main(String [] args) throws Exception
    {
        DatagramSocket sock = new DatagramSocket(65402, InetAddress.getByName("127.0.0.1"));
        System.out.println("ping daemon stand-in listening on 127.0.0.1:65402");
        byte [] pk = {}, regn = {}, scv = {};
        byte [] buf = new byte[500];
        while (true) {
            DatagramPacket req = new DatagramPacket(buf, buf.length);
            sock.receive(req);
            if (req.getLength() < 14 || !new String(buf, 0, 13).equals("daemonRequest"))
                continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("daemonRespons".getBytes());
            out.write(buf[13]);  // the command answered
            if (buf[13] == 9) {
                int n1 = 0xff & buf[14], n2 = 0xff & buf[15], n3 = 0xff & buf[16];
                pk = Arrays.copyOfRange(buf, 17, 17+n1);
                regn = Arrays.copyOfRange(buf, 17+n1, 17+n1+n2);
                scv = Arrays.copyOfRange(buf, 17+n1+n2, 17+n1+n2+n3);
                out.write(new byte[] {0, 0, 0});  // dongle, regn valid, scv valid
            } else if (buf[13] == 7) {
                out.write(new byte[] {0, (byte)pk.length, (byte)regn.length, 0});  // verifies, lengths
                out.write(pk);
                out.write(regn);  // the key code is empty
                out.write(scv.length);
                out.write(scv);
            } else {
                continue;
            }
            sock.send(new DatagramPacket(out.toByteArray(), out.size(), req.getSocketAddress()));
        }
    }
}
