package stubs;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an RP750x card reader (a Landi-made EMV reader with PIN pad and display): its command
 * layer, whatever link carries it (Rp750xBluetooth: RFCOMM). A command is FF INS P1 P2, a length
 * (two bytes for INS 81, one byte for 05 and 08, none otherwise), data, 00; the answer is its data
 * then a status word, 9000 when done (else the error's value, e.g. C10B card blocked, 8E04 unknown
 * command). While a command runs the reader may report progress: C001 card inserted, C002 swipe,
 * C003 PIN entry. It answers from the card the run gives it and the terminal data the host sends.
 * The commands, and what each answer holds:
 * <ul>
 * <li>FF00020000 capabilities: 15 bytes (model and firmware, ASCII) then the serial number (ASCII).
 * <li>FF00000000 reset: ends any transaction.
 * <li>FF0400xx00 display: xx 00 clear, 03 backlight on, 02 off. FF0500cc LL row col text 00: text.
 * FF0A000000 beep. FF080008 LL value 00: TDES PIN entry (value: language 2, format 1, key 4, 18 zero
 * bytes, last four PAN digits 2, flag 1, delay 2, ...): ISO 9564 format 0 block, encrypted (8 bytes),
 * then the key serial number (10 bytes).
 * <li>FF8100/01/02/04 load AIDs (count, then length, AID, 6 more bytes each) / clear AIDs / load a
 * CA key (RID 5, index 1, ...) / clear keys. FF8106 user interface options.
 * <li>FF8107 ss: DOL ss (00 amount, 01 online, 02 response) is the list of tag, maximum length.
 * A DOL answer is its tags' values in that order: a reader (DFxx) element or a variable-length
 * binary one as a two-byte length then the value, every other one at exactly its maximum length.
 * <li>FF8110 EMV start (terminal TLVs): chip, one application: 00 then the amount DOL; several:
 * 01, count, then per application AID length, AID, label length, label, priority; swipe: 02 then per
 * track number, 00 00, two-byte length, track characters (tracks 1 and 2).
 * FF8112 final selection (AID): 00 then the amount DOL. FF8113 transaction data (TLVs): the card asks
 * for authorisation online: 01 then the online DOL. FF8115 complete (TLVs): the card approves
 * (cryptogram information 40) when the authorisation response code 8A is 00, 10 or 11, else declines
 * (00): 00 then the response DOL. FF8116 stop.
 * <li>FF84000000 encrypted data status: with track data read in this transaction (swipe: track 2; chip:
 * tag 57): 02, 29, the key serial number as 20 ASCII hex digits in a 41-byte field, 00 00 C2, the
 * length, the encrypted data; without: 00.
 * </ul>
 */
public class Rp750xReader {

	/** A card the run gives the reader: chip (with its applications) or magnetic stripe. */
	public static class Card {
		public final boolean chip;
		public final String pan;
		/** YYMM */
		public final String expiry;
		public final String name;
		public final String pin;
		/** AID to label, in the card's order. */
		public final Map<String, String> apps = new LinkedHashMap<>();
		/** A status word the card makes the reader answer EMV start with (e.g. C10B blocked); 0 for none. */
		public int statusWord;

		public Card(boolean chip, String pan, String expiry, String name, String pin) {
			this.chip = chip;
			this.pan = pan;
			this.expiry = expiry;
			this.name = name;
			this.pin = pin;
		}

		/**
		 * "kind,pan,expiry,name,pin" then any "AID=label" (a chip card's applications) and "sw=XXXX";
		 * kind is chip or swipe; fields left out take those of a Visa test card.
		 */
		public static Card parse(String spec) {
			String[] fields = Arrays.copyOf(spec.split(","), 5);
			Card card = new Card(!"swipe".equals(fields[0]), or(fields[1], "4761739001010010"), or(fields[2], "2812"),
					or(fields[3], "TEST/CARDHOLDER"), or(fields[4], "1234"));
			for (String field : spec.split(",")) {
				if (field.startsWith("sw=")) {
					card.statusWord = Integer.parseInt(field.substring(3), 16);
				} else if (field.contains("=")) {
					card.apps.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
				}
			}
			if (card.apps.isEmpty()) {
				card.apps.put("A0000000031010", "VISA CREDIT");
			}
			return card;
		}

		private static String or(String value, String otherwise) {
			return value == null || value.isEmpty() ? otherwise : value;
		}
	}

	public static final String SERIAL = "RP750X0123456789";
	private static final byte[] KEY = unhex("0123456789ABCDEFFEDCBA9876543210");
	private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";

	public final String serial;
	public volatile Card card;
	/** Every command received, in hex, in order. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	/** The texts written to the display, in order, each as "row,column:text". */
	public final List<String> texts = new CopyOnWriteArrayList<>();
	public volatile int beeps;
	public volatile boolean backlight;
	/** The loaded AIDs (to their terminal application version) and CA keys (RID and index). */
	public final Map<String, String> aids = new LinkedHashMap<>();
	public final List<String> keys = new CopyOnWriteArrayList<>();
	private final Map<Integer, List<byte[]>> dols = new HashMap<>();
	private final Map<String, byte[]> terminal = new HashMap<>();
	private final Random random = new Random();
	private String app;
	private byte[] track;
	private String cid;
	private byte[] un;
	private int atc;
	private int ksnCounter;

	public Rp750xReader(String serial, Card card) {
		this.serial = serial;
		this.card = card;
	}

	/** The answer (data then status word) to a command; progress reports are added to progress. */
	public synchronized byte[] answer(byte[] command, List<byte[]> progress) {
		commands.add(hex(command));
		int ins = command[1] & 0xFF;
		int p1 = command[2] & 0xFF;
		int p2 = command[3] & 0xFF;
		byte[] data = ins == 0x81 ? Arrays.copyOfRange(command, 6, 6 + ((command[4] & 0xFF) << 8 | command[5] & 0xFF))
				: ins == 0x05 || ins == 0x08 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)) : new byte[0];
		try {
			switch (ins << 8 | p1) {
				case 0x0002:
					return ok(String.format("%-15s", "RP750x 1.0.5").getBytes(StandardCharsets.US_ASCII), serial.getBytes(StandardCharsets.US_ASCII));
				case 0x0000:
				case 0x8116:
					app = null;
					track = null;
					return ok();
				case 0x0400:
					if (p2 == 0x02 || p2 == 0x03) {
						backlight = p2 == 0x03;
					}
					return ok();
				case 0x0500:
					texts.add((data[0] & 0xFF) + "," + (data[1] & 0xFF) + ":" + new String(data, 2, data.length - 2, StandardCharsets.US_ASCII));
					return ok();
				case 0x0A00:
					beeps++;
					return ok();
				case 0x0800:
					return p2 == 0x08 ? pin(progress) : status(0x8E04);
				case 0x8100:
					for (int i = 1, n = 0; n < (data[0] & 0xFF); n++, i += (data[i] & 0xFF) + 7) {
						aids.put(hex(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF))), hex(Arrays.copyOfRange(data, i + 1 + (data[i] & 0xFF), i + 3 + (data[i] & 0xFF))));
					}
					return ok();
				case 0x8101:
					aids.clear();
					return ok();
				case 0x8102:
					keys.add(hex(Arrays.copyOf(data, 6)));
					return ok();
				case 0x8104:
					keys.clear();
					return ok();
				case 0x8106:
					return ok();
				case 0x8107:
					List<byte[]> dol = new ArrayList<>();
					for (int i = 0; i < data.length; ) {
						int end = tagEnd(data, i) + 1;
						dol.add(Arrays.copyOfRange(data, i, end));
						i = end;
					}
					dols.put(p2, dol);
					return ok();
				case 0x8110:
					return start(data, progress);
				case 0x8112:
					String aid = hex(data);
					if (card == null || !card.apps.containsKey(aid)) {
						return status(0xC104);
					}
					select(aid);
					return dol(0x00, 0);
				case 0x8113:
					tlvs(data);
					cid = "80";
					un = unhex(String.format("%08X", random.nextInt()));
					atc++;
					return dol(0x01, 1);
				case 0x8115:
					tlvs(data);
					String arc = new String(terminal.getOrDefault("8A", new byte[0]), StandardCharsets.US_ASCII);
					cid = "00".equals(arc) || "10".equals(arc) || "11".equals(arc) ? "40" : "00";
					return dol(0x02, 0);
				case 0x8400:
					if (track == null) {
						return ok(new byte[] {0});
					}
					byte[] encrypted = encrypt(track);
					return ok(new byte[] {0x02, 0x29}, Arrays.copyOf(ksn().getBytes(StandardCharsets.US_ASCII), 41), new byte[] {0, 0, (byte) 0xC2, (byte) encrypted.length}, encrypted);
				default:
					return status(0x8E04);
			}
		} catch (RuntimeException e) {
			return status(0x8E05);
		}
	}

	private byte[] start(byte[] data, List<byte[]> progress) {
		terminal.clear();
		tlvs(data);
		app = null;
		track = null;
		cid = null;
		un = null;
		if (card == null) {
			return status(0x8E0A);
		}
		progress.add(unhex(card.chip ? "C001" : "C002"));
		if (card.statusWord != 0) {
			return status(card.statusWord);
		}
		if (!card.chip) {
			String track1 = "%B" + card.pan + "^" + card.name + "^" + card.expiry + "1011000000000000?";
			String track2 = ";" + card.pan + "=" + card.expiry + "1011000000000?";
			track = track2.getBytes(StandardCharsets.US_ASCII);
			return ok(new byte[] {0x02}, block(1, track1), block(2, track2));
		}
		if (card.apps.size() == 1) {
			select(card.apps.keySet().iterator().next());
			return dol(0x00, 0);
		}
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		list.write(1);
		list.write(card.apps.size());
		int priority = 0;
		for (Map.Entry<String, String> entry : card.apps.entrySet()) {
			byte[] aid = unhex(entry.getKey());
			byte[] label = entry.getValue().getBytes(StandardCharsets.US_ASCII);
			list.write(aid.length);
			list.write(aid, 0, aid.length);
			list.write(label.length);
			list.write(label, 0, label.length);
			list.write(++priority);
		}
		return ok(list.toByteArray());
	}

	private void select(String aid) {
		app = aid;
		track = unhex(value("57"));
	}

	/** ISO 9564 format 0 (PIN field XOR the 12 PAN digits before the check digit), encrypted, then the key serial number. */
	private byte[] pin(List<byte[]> progress) {
		progress.add(unhex("C003"));
		if (card == null || card.pin == null) {
			return status(0xFFFF);
		}
		byte[] block = unhex(String.format("0%X%s", card.pin.length(), card.pin) + "FFFFFFFFFFFFFF".substring(card.pin.length()));
		byte[] panField = unhex("0000" + card.pan.substring(card.pan.length() - 13, card.pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return ok(encrypt(block), unhex(ksn()));
	}

	/** A fresh key serial number (20 hex digits) for each use: this reader's prefix and a counter. */
	private String ksn() {
		return String.format("FFFF%011X%05X", serial.hashCode() & 0xFFFFFFFFL, ++ksnCounter);
	}

	/** The values of DOL selector's tags, after the answer's first byte. */
	private byte[] dol(int selector, int first) {
		List<byte[]> entries = dols.get(selector);
		if (entries == null) {
			return status(0xC105);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(first);
		for (byte[] entry : entries) {
			String tag = hex(Arrays.copyOf(entry, entry.length - 1));
			Parameter parameter = Parameter.getEnum(Long.parseLong(tag, 16));
			String hexValue = value(tag);
			byte[] value = hexValue == null ? new byte[0] : unhex(hexValue);
			if (parameter.isProprietary() || parameter.isVariableLength() && parameter.getTagValueFormat() == ValueFormat.BINARY) {
				out.write(value.length >> 8);
				out.write(value.length);
				out.write(value, 0, value.length);
			} else {
				ValueFormat format = parameter.getTagValueFormat();
				byte[] fixed = new byte[entry[entry.length - 1] & 0xFF];
				boolean text = format != ValueFormat.BINARY && format != ValueFormat.NUMERIC && format != ValueFormat.COMPRESSED_NUMERIC;
				Arrays.fill(fixed, (byte) (text ? 0x20 : format == ValueFormat.COMPRESSED_NUMERIC ? 0xFF : 0));
				int length = Math.min(value.length, fixed.length);
				System.arraycopy(value, 0, fixed, format == ValueFormat.NUMERIC ? fixed.length - length : 0, length);
				out.write(fixed, 0, fixed.length);
			}
		}
		return ok(out.toByteArray());
	}

	/** A data element's value in hex: the card's, the reader's, or the terminal's; null when none. */
	private String value(String tag) {
		String pan = card.pan + (card.pan.length() % 2 == 0 ? "" : "F");
		switch (tag) {
			case "5A":
				return pan;
			case "57":
				return (card.pan + "D" + card.expiry + "2011000000000" + (card.pan.length() % 2 == 0 ? "" : "F"));
			case "5F20":
				return hex(card.name.getBytes(StandardCharsets.US_ASCII));
			case "5F24":
				return card.expiry + "31";
			case "5F25":
				return String.format("%02d", Integer.parseInt(card.expiry.substring(0, 2)) - 5) + card.expiry.substring(2) + "01";
			case "5F34":
				return "01";
			case "4F":
			case "84":
				return app;
			case "50":
			case "9F12":
				return hex(card.apps.get(app).getBytes(StandardCharsets.US_ASCII));
			case "82":
				return "5800";
			case "8C":
				return CDOL1;
			case "8E":
				return "000000000000000042031E031F00";
			case "9F10":
				return "06010A03A00000";
			case "9F34":
				return "1E0300";
			case "95":
				return "0000000000";
			case "9B":
				return "E800";
			case "5F36":
				return "02";
			case "9F09":
				return aids.get(app);
			case "9F1E":
				return hex(serial.substring(Math.max(0, serial.length() - 8)).getBytes(StandardCharsets.US_ASCII));
			case "9F27":
				return cid;
			case "9F36":
				return String.format("%04X", atc);
			case "9F37":
				return un == null ? null : hex(un);
			case "9F26":
				return cid == null ? null : cryptogram();
			default:
				byte[] value = terminal.get(tag);
				return value == null ? null : hex(value);
		}
	}

	/** The card's application cryptogram: over the CDOL1 data, the interchange profile and the counter. */
	private String cryptogram() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(unhex(value("5A")));
			for (String tag : new String[] {"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36", "9F27"}) {
				String value = value(tag);
				digest.update(value == null ? new byte[0] : unhex(value));
			}
			return hex(Arrays.copyOf(encrypt(digest.digest()), 8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the TLVs the host sends into the terminal data (one-byte lengths, as the host writes them). */
	private void tlvs(byte[] data) {
		for (int i = 0; i < data.length; ) {
			int end = tagEnd(data, i);
			int length = data[end] & 0xFF;
			terminal.put(hex(Arrays.copyOfRange(data, i, end)), Arrays.copyOfRange(data, end + 1, end + 1 + length));
			i = end + 1 + length;
		}
	}

	/** The index after the BER tag starting at i. */
	private static int tagEnd(byte[] data, int i) {
		if ((data[i++] & 0x1F) == 0x1F) {
			while ((data[i++] & 0x80) != 0) {
				// a further tag byte follows
			}
		}
		return i;
	}

	private static byte[] block(int number, String trackText) {
		byte[] text = trackText.getBytes(StandardCharsets.US_ASCII);
		byte[] block = new byte[5 + text.length];
		block[0] = (byte) number;
		block[3] = (byte) (text.length >> 8);
		block[4] = (byte) text.length;
		System.arraycopy(text, 0, block, 5, text.length);
		return block;
	}

	/** TDES (ECB) under the reader's key, the data padded with zeros to whole blocks. */
	private static byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY, 24), "DESede"));
			return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ok(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		out.write(0x90);
		out.write(0x00);
		return out.toByteArray();
	}

	private static byte[] status(int word) {
		return new byte[] {(byte) (word >> 8), (byte) word};
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
