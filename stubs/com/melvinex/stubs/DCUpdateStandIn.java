/*
 * Stand-in for the display controller's firmware update receiver, part of a device that is not
 * rebuilt here: a TCP server on loopback that answers the app's update frames (0x60, 0x62, 0xAA
 * blocks, 0x65) and keeps the image it receives. Each answer goes out as a frame of its own. After
 * its answer to 0x65 it closes the connection, as the restarting device does.
 */
package com.melvinex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DCUpdateStandIn {
	private final ServerSocket mServer;
	public volatile int size = -1;
	public volatile byte[] image;
	public volatile boolean complete;
	public volatile int blocks;
	/** The link garbles the next block once. */
	public volatile boolean garbleNextBlock;
	/** The controller's own check of the whole image fails. */
	public volatile boolean refuseImage;

	public DCUpdateStandIn() throws IOException {
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket socket = mServer.accept()) {
				serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
			} catch (IOException e) {
				// the app went away
			}
		}, "update receiver");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return mServer.getLocalPort();
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		while (true) {
			int head = in.readUnsignedByte();
			if (head == 0xAA) {
				// 0xAA, length (command, data, checksum), 0x63, data, checksum of the data
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				int sum = 0;
				for (int i = 1; i < body.length - 1; i++) sum += body[i];
				boolean ok = (sum & 0xFF) == (body[body.length - 1] & 0xFF) && !garbleNextBlock;
				garbleNextBlock = false;
				if (ok) {
					received.write(body, 1, body.length - 2);
					blocks++;
				}
				answer(out, 0x64, ok ? 0 : 1);
			} else if (head == 0x55) {
				byte[] body = new byte[in.readUnsignedByte()];
				in.readFully(body);
				switch (body[0]) {
					case 0x60:
						received.reset();
						complete = false;
						answer(out, 0x61, 0);
						answer(out, 0x64, 0);
						break;
					case 0x62:
						size = ((body[2] & 0xFF) << 24) | ((body[3] & 0xFF) << 16) | ((body[4] & 0xFF) << 8) | (body[5] & 0xFF);
						answer(out, 0x64, 0);
						break;
					case 0x65:
						image = received.toByteArray();
						complete = image.length == size && !refuseImage;
						answer(out, 0x64, complete ? 0 : 1);
						// the display controller restarts into its new firmware
						return;
				}
			}
		}
	}

	private static void answer(OutputStream out, int code, int value) throws IOException {
		out.write(new byte[] {0x55, 2, (byte) code, (byte) value});
		out.flush();
		try {
			// apart from the next answer: the app reads each chunk as one frame
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
