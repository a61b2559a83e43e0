package stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the part of Android's AudioTrack that Robolectric leaves out: 16-bit PCM written from
 * short arrays (Robolectric's ShadowAudioTrack takes only byte writes to its data listeners and drops
 * the rest). The samples go to the same listeners, as little-endian bytes, and the write returns once
 * they have had their playing time, as a streaming track paces its writer. Runs that play audio use
 * it with {@code @Config(shadows = PcmAudioTrack.class)}.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrack extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
		int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking);
		try {
			Thread.sleep(sizeInShorts * 1000L / ((long) track.getSampleRate() * track.getChannelCount()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return written < 0 ? written : written / 2;
	}
}
