package com.nordeto.radionova.stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's MP3 decoder, which Robolectric, the host, lacks: without one ExoPlayer
 * enables no audio renderer and a live stream ends at once. It does not decode the samples: each
 * MPEG audio frame becomes as much 16-bit PCM silence as the frame's header says it holds.
 */
public class Mp3Decoder {

	private static final String NAME = "stand-in.mp3.decoder";

	/**
	 * Adds the decoder to Robolectric's codec list, which is emptied before every test.
	 */
	public static void install() {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName(NAME)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48000, 2))
						.build())
				.build());
		// At most 1152 samples of two channels a frame.
		ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 2,
				(frame, pcm) -> pcm.put(new byte[pcmLength(frame)])));
	}

	private static int pcmLength(ByteBuffer frame) {
		// A buffer under four bytes gives no PCM here. Unlike a real decoder, nothing past the
		// header bytes is ever read, so a frame's contents never affect the output.
		if (frame.remaining() < 4) {
			return 0;
		}
		int version = (frame.get(frame.position() + 1) >> 3) & 3; // 3: MPEG-1
		int layer = (frame.get(frame.position() + 1) >> 1) & 3; // 3: Layer I, 1: Layer III
		int channels = ((frame.get(frame.position() + 3) >> 6) & 3) == 3 ? 1 : 2;
		int samples = layer == 3 ? 384 : (layer == 1 && version != 3) ? 576 : 1152;
		return samples * channels * 2;
	}
}
