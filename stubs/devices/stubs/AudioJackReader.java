package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.SquareEncode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.setting.CSetting;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for a Landi card reader on the phone's audio jack (RP750x, RP350x, RP100x), with Robolectric
 * as the Android host: it hears the PCM the SDK plays (ShadowAudioTrack's data listener, with
 * PcmAudioTrack for the 16-bit writes) and speaks into what the SDK records (ShadowAudioRecord's
 * source, fed in real time: silence when it has nothing to say). The run plugs it in: the wired
 * headset state and the sticky headset-plug broadcast are the host's.
 * <p>
 * The signal, 44100 Hz 16-bit mono at 3675 baud (12 samples a bit): the reader speaks square waves
 * (the level flips at each bit boundary and once more mid-bit for a 1; a byte is start 0, eight data
 * bits least significant first, even parity, stop 1; a packet is 0.1 s of silence, 40 one bits, the
 * frame, ten 05 bytes, six zero bits), as SquareEncode writes and the phone's SquareDecode reads. It
 * hears the same code from the RP750x and RP350x side (F2F); from the RP100x side (MH) it hears sine
 * waves, one cycle for a 1 and half a cycle for a 0, bytes most significant bit first, a packet being
 * 00 bytes, C9, the frame, eight 00 bytes, between stretches of silence.
 * <p>
 * The frames, 02 | type | number (2) | length (2, bit 15: more sub-frames follow) | data | LRC | 03:
 * the phone's P (its link parameters, the link's start) is answered with a P carrying the reader's
 * model; each D sub-frame is acknowledged with an A numbered one above it, and once the command is
 * whole (a repeat is only acknowledged) the reader's progress goes as M frames and its answer as D
 * sub-frames of at most 256 bytes, numbered by the reader's own count; an N gets the last answer
 * again; C is answered with C, S with S; a D that fails its check gets an N. The commands go to an
 * Rp750xReader (or the Rp350x, Rp100x variants below).
 */
public class AudioJackReader {

	private static final int RATE = 44100;
	private static final int BIT = RATE / 3675;
	private static final int GAP = RATE / 10;

	public final Rp750xReader reader;
	private final boolean mh;
	private final SquareDecode decode = new SquareDecode();
	private final SquareEncode encode;
	private final PackageTool unpack = new PackageTool();
	private final PackageTool pack = new PackageTool();
	private final ConcurrentLinkedQueue<short[]> speech = new ConcurrentLinkedQueue<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = this::hear;
	private short[] saying;
	private int said;
	private short[] burst = new short[1 << 16];
	private int burstLength;
	private int zeros;
	private int number = 0x0100;
	private byte[] lastAnswer;

	/**
	 * @param mh whether the phone speaks to it in the MH code (the RP100x's link), else in square waves
	 */
	public AudioJackReader(Rp750xReader reader, boolean mh) {
		this.reader = reader;
		this.mh = mh;
		CSetting setting = new CSetting();
		decode.InitDecoder(setting);
		encode = new SquareEncode(setting);
		ShadowAudioTrack.addAudioDataListener(ear);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(sizeInShorts * 1000L / RATE);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				say(audioData, offsetInShorts, sizeInShorts);
				return sizeInShorts;
			}
		});
	}

	/** Unplugs it from the host's audio. */
	public void stop() {
		ShadowAudioTrack.removeAudioDataListener(ear);
		ShadowAudioRecord.clearSource();
	}

	private synchronized void say(short[] out, int offset, int size) {
		Arrays.fill(out, offset, offset + size, (short) 0);
		for (int i = offset; i < offset + size; i++) {
			if (saying == null || said == saying.length) {
				saying = speech.poll();
				said = 0;
				if (saying == null) {
					return;
				}
			}
			out[i] = saying[said++];
		}
	}

	private synchronized void hear(AudioTrack track, byte[] pcm, AudioFormat format) {
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		if (mh) {
			hearMh(samples);
		} else if (decode.DecodeDataStream(samples) > 0) {
			for (byte[] frame; (frame = decode.GetDecodeResult()) != null; ) {
				frame(frame);
			}
		}
	}

	/** Gathers a packet's samples up to the silence after it (within a packet no two samples in a row are 0). */
	private void hearMh(short[] samples) {
		for (short sample : samples) {
			if (sample == 0 && burstLength == 0) {
				continue;
			}
			if (burstLength == burst.length) {
				burst = Arrays.copyOf(burst, burst.length * 2);
			}
			burst[burstLength++] = sample;
			zeros = sample == 0 ? zeros + 1 : 0;
			if (zeros == 3) {
				packetMh(burstLength - 3);
				burstLength = 0;
				zeros = 0;
			}
		}
	}

	/** A bit is a 1 when it ends on the level it starts on (a whole cycle), a 0 when on the other. */
	private void packetMh(int length) {
		byte[] bytes = new byte[length / BIT / 8];
		for (int bit = 0; bit < bytes.length * 8; bit++) {
			if ((burst[bit * BIT] > 0) == (burst[bit * BIT + BIT - 1] > 0)) {
				bytes[bit / 8] |= 0x80 >> (bit % 8);
			}
		}
		int start = 0;
		while (start < bytes.length && bytes[start] == 0) {
			start++;
		}
		if (start < bytes.length - 9 && bytes[start] == (byte) 0xC9) {
			frame(Arrays.copyOfRange(bytes, start + 1, bytes.length - 8));
		}
	}

	private void frame(byte[] frame) {
		CommPackage received = new CommPackage(frame);
		int type = received.getFrameType();
		int frameNumber = received.getFrameNumber() & 0xFFFF;
		switch (type) {
			case 'P':
				// a new link: its numbers start again
				unpack.ResetContext();
				send('P', next(1), reader.getClass().getSimpleName().getBytes(StandardCharsets.US_ASCII));
				break;
			case 'D':
				int result = unpack.AddPack(received);
				if (result != 0 && result != -10 && result != -11) {
					send('N', frameNumber + 1, new byte[0]);
					break;
				}
				send('A', frameNumber + 1, new byte[0]);
				if (result == 0) {
					List<byte[]> progress = new ArrayList<>();
					lastAnswer = reader.answer(unpack.UnPackData(), progress);
					for (byte[] message : progress) {
						send('M', next(1), message);
					}
					answer();
				}
				break;
			case 'N':
				if (lastAnswer != null) {
					answer();
				}
				break;
			case 'C':
			case 'S':
				send(type, next(1), new byte[0]);
				break;
			default: // A: the phone has the answer
				break;
		}
	}

	private void answer() {
		send('D', next((lastAnswer.length + 255) / 256), lastAnswer);
	}

	/** The first of count numbers from the reader's count. */
	private int next(int count) {
		int first = number;
		number = (number + Math.max(count, 1)) & 0xFFFF;
		return first;
	}

	/** Speaks the data as sub-frames numbered from frameNumber, each after 0.1 s of silence. */
	private void send(int type, int frameNumber, byte[] data) {
		pack.ResetContext();
		pack.SetPackSize(256);
		pack.SetPackNum((short) frameNumber);
		int count = pack.PackData((byte) type, data);
		for (int i = 0; i < count; i++) {
			byte[] frame = pack.GetPackByIndex(i).getPackData();
			short[] samples = new short[GAP + encode.LengthOfEncodeData(frame)];
			encode.EncodeData(samples, encode.EncodeMuteStream(samples, 0, GAP), frame, frame.length);
			speech.add(samples);
		}
	}

	/** An RP350x: the RP750x's commands, but its capabilities carry 13 bytes (model, firmware) before the serial number. */
	public static class Rp350x extends Rp750xReader {

		public Rp350x(String serial, Card card) {
			super(serial, card);
		}

		@Override
		public synchronized byte[] answer(byte[] command, List<byte[]> progress) {
			if (!"FF0002".equals(hex(Arrays.copyOf(command, 3)))) {
				return super.answer(command, progress);
			}
			commands.add(hex(command));
			return unhex(hex(String.format("%-13s", "RP350x 2.0.1").getBytes(StandardCharsets.US_ASCII))
					+ hex(serial.getBytes(StandardCharsets.US_ASCII)) + "9000");
		}
	}

	/**
	 * An RP100x (a swiper): FF0302 waits for a swipe and answers, for tracks 1 and 2, 00, the length (2)
	 * and the characters less 20 (track 1) or 30 (track 2); the swipe is read as the RP750x reads one at
	 * EMV start, so the encrypted data status (FF84) that follows gives its track 2.
	 */
	public static class Rp100x extends Rp750xReader {

		public Rp100x(String serial, Card card) {
			super(serial, card);
		}

		@Override
		public synchronized byte[] answer(byte[] command, List<byte[]> progress) {
			if (!"FF0302".equals(hex(Arrays.copyOf(command, 3)))) {
				return super.answer(command, progress);
			}
			// 02, then per track its number, 00 00, the length (2), the characters; then the status word
			byte[] read = super.answer(unhex("FF811000000000"), progress);
			commands.set(commands.size() - 1, hex(command));
			if (read.length == 2 || read[0] != 0x02) {
				return read.length == 2 ? read : unhex("8E0A");
			}
			ByteArrayOutputStream tracks = new ByteArrayOutputStream();
			for (int i = 1; i < read.length - 2; ) {
				int length = (read[i + 3] & 0xFF) << 8 | read[i + 4] & 0xFF;
				tracks.write(0);
				tracks.write(length >> 8);
				tracks.write(length);
				for (int j = 0; j < length; j++) {
					tracks.write(read[i + 5 + j] - (read[i] == 1 ? 0x20 : 0x30));
				}
				i += 5 + length;
			}
			tracks.write(0x90);
			tracks.write(0x00);
			return tracks.toByteArray();
		}
	}
}
