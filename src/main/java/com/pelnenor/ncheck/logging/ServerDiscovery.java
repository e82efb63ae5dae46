/*
 * Finds a server on the local network by UDP broadcast. One socket with a 5-second timeout sends a
 * two-byte header plus the payload text. It sends first to the configured discovery address, then
 * to the broadcast address of each active non-loopback interface, and waits for one reply after
 * each send. The first reply that contains the payload text and a positive number returns {sender
 * IP, port}. Otherwise the method returns null.
 */
package com.pelnenor.ncheck.logging;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerDiscovery {
    private static final String TAG = "j";

    /**
     * Returns the first run of digits, for example 5000 from a reply ending in " 5000", or -1 if
     * there is none. A run too large for int throws, and the callers' catch blocks treat that as
     * no answer.
     */
    private static int parseServerPort(String response) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher m = pattern.matcher(response);
        if (m.find()) {
            return Integer.valueOf(m.group());
        } else {
            return -1;
        }
    }

    public static String[] discoverServer() {
        // Try-with-resources closes the socket on every path, including the early returns.
        try(final DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // receive throws SocketTimeoutException after 5000 ms, which the per-target catch
            // absorbs, so each silent target adds up to five seconds.
            socket.setSoTimeout(5000);

            final byte[] payload = "NCheck".getBytes();

            final byte[] requestHeader = new byte[]{(byte) 0, (byte) 6};
            final byte[] requestBuffer = new byte[requestHeader.length + payload.length];

            System.arraycopy(requestHeader, 0, requestBuffer, 0, requestHeader.length);
            System.arraycopy(payload, 0, requestBuffer, requestHeader.length, payload.length);

            // Broadcast the message to the default broadcast address
            try {
                DatagramPacket packet = new DatagramPacket(requestBuffer, requestBuffer.length, InetAddress.getByName(SettingsManager.getInstance().getDiscoveryAddress()), SettingsManager.getInstance().getDiscoveryPort());
                socket.send(packet);

                byte[] responseRawData = new byte[50000];
                DatagramPacket response = new DatagramPacket(responseRawData, responseRawData.length);
                socket.receive(response);

                // The whole 50000-byte buffer is decoded, but trim strips the trailing zero bytes
                // because it removes every char at or below a space.
                String responseString = new String(response.getData()).trim();
                if (responseString.contains("NCheck")) {
                    String ip = response.getAddress().getHostAddress();
                    int port = parseServerPort(responseString);
                    if (port > 0) {
                        return new String[]{ip, String.valueOf(port)};
                    }
                    Log.d(TAG, ">>> Server IP: " + response.getAddress().getHostAddress());
                } else {
                    Log.d(TAG, ">>> Message: " + responseString);
                }

                Log.d(TAG, ">>> Request packet sent to: " + SettingsManager.getInstance().getDiscoveryAddress() + " (DEFAULT)");
            } catch (Exception ex2) {
            }

            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isLoopback() || !networkInterface.isUp())
                    continue; // Don't want to broadcast to the loopback interface or a network interface that is inactive.

                for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    final InetAddress broadcast = interfaceAddress.getBroadcast();
                    // IPv6 addresses have no broadcast address, so those entries are skipped.
                    if (broadcast == null)
                        continue;

                    // Broadcast the message over all the network interfaces
                    try {
                        final DatagramPacket sendPacket = new DatagramPacket(requestBuffer, requestBuffer.length, broadcast, SettingsManager.getInstance().getDiscoveryPort());
                        socket.send(sendPacket);

                        final byte[] responseRawData = new byte[50000];
                        final DatagramPacket receivePacket = new DatagramPacket(responseRawData, responseRawData.length);
                        socket.receive(receivePacket);

                        String responseString = new String(receivePacket.getData()).trim();
                        if (responseString.contains("NCheck")) {
                            String ip = receivePacket.getAddress().getHostAddress();
                            int port = parseServerPort(responseString);
                            if (port > 0) {
                                return new String[]{ip, String.valueOf(port)};
                            }
                        } else {
                            Log.d(TAG, ">>> Message: " + responseString);
                        }
                    } catch (Exception ex) {
                    }

                    Log.d(TAG, ">>> Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
                }
            }
            Log.d(TAG, ">>> Done looping over all network interfaces. Now waiting for a reply!");
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
        }

        return null;
    }
}
