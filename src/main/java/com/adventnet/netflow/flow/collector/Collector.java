/*
 * Receives flow export datagrams. start opens one UDP socket per comma-separated port in
 * NetFlowUtil.NETFLOW_LISTENER_PORT and runs a named thread per socket. Each thread owns its
 * buffer and one decoder per format, picks the decoder from the datagram's leading version number,
 * and calls reinitPacket then process; unknown versions go to the error bag. closeChannels closes
 * every socket, which makes the blocked receives throw and the loops end.
 */
package com.adventnet.netflow.flow.collector;

import com.adventnet.netflow.flow.packets.AbstractFlowPacket;
import com.adventnet.netflow.flow.packets.V5_Packet;
import com.adventnet.netflow.flow.packets.V9_Packet;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Packet;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.sflow.SFPacket;
import com.adventnet.netflow.utils.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for flow exports on each UDP port of NetFlowUtil.NETFLOW_LISTENER_PORT, one thread a
 * port, and hands each datagram to the decoder of its format: NetFlow v5, v9, IPFIX or sFlow v5.
 */
public class Collector
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static Collector collector = null;
    /**
     * Static and copy-on-write, so closeChannels can iterate while start may still be adding
     * sockets.
     */
    private static final List<DatagramSocket> channels = new CopyOnWriteArrayList<DatagramSocket>();

    public static synchronized Collector getInstance()
    {
        if (collector == null) {
            collector = new Collector();
        }
        return collector;
    }

    public void start()
    {
        // A port that fails to parse or bind is logged and skipped, and the other ports still get
        // listeners; for example, "2055, x" listens on 2055 only.
        for (String port : NetFlowUtil.NETFLOW_LISTENER_PORT.split(",")) {
            try {
                final DatagramSocket socket = new DatagramSocket(Integer.parseInt(port.trim()));
                channels.add(socket);
                Thread listener = new Thread(new Runnable() {
                    public void run()
                    {
                        listen(socket);
                    }
                }, "NetFlow-Collector-" + port.trim());
                listener.start();
                nfLogger.info("Listening for flows on UDP port " + port.trim());
            } catch (Exception e) {
                nfLogger.log(Level.SEVERE, "Cannot listen on UDP port " + port, e);
            }
        }
    }

    private void listen(DatagramSocket socket)
    {
        TRHandler trHandler = TRHandler.getHandlerInstance();
        // Decoders are built per thread and reused for every datagram on that thread, so no two
        // threads share one decoder instance.
        AbstractFlowPacket v5 = new V5_Packet(null, null, 0, trHandler, 24, 48);
        AbstractFlowPacket v9 = new V9_Packet();
        AbstractFlowPacket ipfix = new IPFIX_Packet();
        AbstractFlowPacket sflow = new SFPacket(trHandler);
        // 65536 bytes covers the largest UDP payload, so no datagram is cut short.
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                // receive shrinks the packet's length to the size of the last datagram. Without
                // this reset, a later, larger datagram would be truncated to that size.
                p.setLength(buf.length);
                socket.receive(p);
                // The first two bytes give 5, 9 or 10 for NetFlow v5, v9 and IPFIX. sFlow starts
                // with a four-byte version, so its first two bytes are 0 and the four-byte value
                // is 5. A datagram under four bytes gets -1 and counts as unknown.
                long version = p.getLength() < 4 ? -1 : Util.to_number(buf, 0, 2);
                AbstractFlowPacket decoder = version == 5 ? v5 : version == 9 ? v9 : version == 10 ? ipfix
                        : (version == 0 && Util.to_number(buf, 0, 4) == 5) ? sflow : null;
                if (decoder == null) {
                    nfLogger.fine("Export version " + version + " not known, from " + p.getAddress().getHostAddress());
                    NetFlowUtil.getInstance().addToErrorBag(p.getAddress().getHostAddress(), -1);
                    continue;
                }
                // V9_Packet keeps buf itself, not a copy, so process must finish before the next
                // receive overwrites it; both run on this thread, one after the other.
                decoder.reinitPacket(p);
                decoder.process();
            } catch (Exception e) {
                // After closeChannels closes the socket, receive throws and the loop condition
                // ends the thread; that expected error is not logged.
                if (!socket.isClosed()) {
                    nfLogger.log(Level.SEVERE, "Exception while receiving flows", e);
                }
            }
        }
    }

    /**
     * Closes the listeners; their threads end.
     */
    public static void closeChannels()
    {
        for (DatagramSocket socket : channels) {
            socket.close();
        }
        channels.clear();
    }
}
