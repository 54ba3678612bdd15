package com.nordeto.radionova.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the radio station's stream server, which can't be reached here. It listens on
 * 127.0.0.1 and answers every request with an endless audio/mpeg stream, as a radio server does:
 * one second of silent MP3 frames sent again and again until the listener goes away.
 */
public class StreamServer implements Closeable {

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 144 * 128000 / 44100 bytes a frame. */
	private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
	private static final int FRAME_LENGTH = 417;
	/** 1152 samples a frame at 44.1 kHz: 38 frames are about one second. */
	private static final int FRAMES = 38;

	private final HttpServer mServer;
	private final byte[] mClip = new byte[FRAME_LENGTH * FRAMES];

	/**
	 * @param port the port to listen on, or 0 for a free one
	 */
	public StreamServer(int port) throws IOException {
		// Side information and main data left at zero decode as silence.
		for (int frame = 0; frame < FRAMES; frame++) {
			System.arraycopy(FRAME_HEADER, 0, mClip, frame * FRAME_LENGTH, FRAME_HEADER.length);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::stream);
		// Each listener gets its own thread, which must not keep the JVM alive.
		mServer.setExecutor(task -> {
			Thread thread = new Thread(task, "StreamServer listener");
			thread.setDaemon(true);
			thread.start();
		});
		mServer.start();
	}

	public String getStreamUri() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/radionova.mp3";
	}

	private void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// No length: the stream goes on while the listener reads.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream body = exchange.getResponseBody()) {
			while (true) {
				body.write(mClip);
			}
		} catch (IOException listenerGone) {
			exchange.close();
		}
	}

	/**
	 * Closes the port and ends every stream.
	 */
	@Override
	public void close() {
		mServer.stop(0);
	}
}
