/*
 * Runs each case once for G2x and once for G4x, each time with a fresh manager from
 * RoamReaderUnifiedAPI. Plugging the swiper in or out is done by toggling the wired-headset flag
 * on AudioManager, and SwiperController.setCard decides what the next swipe reads. Callbacks
 * arrive through the main looper, so tests call idle() before checking events or responses. Status
 * events and progress names share one ordered list, responses collect the answer maps, and
 * release() plus clearing the card after each test keeps runs apart.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The G2x and G4x swipers' jobs, through RoamReaderUnifiedAPI, on the SwiperController stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SwiperManagerTest {

    /**
     * The same card's tracks. The PAN, name and expiry in the expected answers all come from these
     * two strings.
     */
    private static final String TRACK1 = "%B4761739001010119^VISA TEST/CARD^25121011000000000000?";
    private static final String TRACK2 = ";4761739001010119=25121011000000000000?";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> types() {
        // Each Object[] holds the constructor arguments for one run, and the runner names the run
        // after the device type.
        return Arrays.asList(new Object[][]{{DeviceType.G2x}, {DeviceType.G4x}});
    }

    private final DeviceType type;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds status callbacks and progress message names in the order received, so tests can
     * compare whole sequences.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<Parameter, Object>> responses = new ArrayList<>();
    private final DeviceStatusHandler status = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            event("onConnected");
        }

        @Override
        public void onDisconnected() {
            event("onDisconnected");
        }

        @Override
        public void onError(String message) {
            event("onError " + message);
        }
    };
    /**
     * Progress messages go into events by name, and response maps go into responses.
     */
    private final DeviceResponseHandler response = new DeviceResponseHandler() {
        @Override
        public void onResponse(Map<Parameter, Object> data) {
            System.out.println("[" + type + "] onResponse " + data);
            responses.add(data);
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
            event(message.name());
        }
    };
    private DeviceManager manager;

    public SwiperManagerTest(DeviceType type) {
        this.type = type;
    }

    private void event(String event) {
        System.out.println("[" + type + "] " + event);
        events.add(event);
    }

    /** The swiper in the audio jack, or out of it. */
    private void plug(boolean in) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
    }

    /**
     * Runs everything queued on the main looper, and the callbacks checked afterwards have arrived
     * by then.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the card given with the swiper plugged in, and gives the one answer the swipe-wait returns. */
    private Map<Parameter, Object> swipe(String track1, String track2) {
        // Plugging in before initialize is what produces onConnected. The card is set before the
        // wait starts, so the swipe reads it.
        plug(true);
        manager.initialize(context, status);
        SwiperController.setCard(track1, track2);
        manager.getTransactionnManager().waitForMagneticCardSwipe(response);
        idle();
        // The sequence must be exact: connect, waiting, detected, with nothing else in between.
        assertEquals(Arrays.asList("onConnected", "WaitingforCardSwipe", "SwipeDetected"), events);
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    @Before
    public void manager() {
        manager = RoamReaderUnifiedAPI.getDeviceManager(type);
    }

    @After
    public void release() {
        // Releases the manager and clears the card so the next run starts unplugged and with no
        // card. Then idle() delivers any callbacks the release posted.
        manager.release();
        SwiperController.setCard(null, null);
        idle();
    }

    @Test
    public void initializeWithTheSwiperPluggedInReportsConnected() {
        plug(true);
        // initialize returns true whether or not the swiper is plugged in. The plug state shows
        // only in the callbacks.
        assertTrue(manager.initialize(context, status));
        idle();
        assertEquals(Collections.singletonList("onConnected"), events);
    }

    @Test
    public void initializeWithTheSwiperUnpluggedReportsNoConnection() {
        plug(false);
        assertTrue(manager.initialize(context, status));
        idle();
        assertFalse(events.contains("onConnected"));
    }

    @Test
    public void swipeWaitReturnsTheCardsTracksKsnAndMaskedPan() {
        Map<Parameter, Object> answer = swipe(TRACK1, TRACK2);
        String encrypted = (String) answer.get(Parameter.EncryptedTrack);
        // EncryptedTrack is hex whose bytes, read as ASCII, are track 1 followed directly by track
        // 2.
        assertEquals(TRACK1 + TRACK2, new String(HexUtils.convertHexToByteArray(encrypted), StandardCharsets.US_ASCII));
        // This is track 2 without its ';' and '?', with the PAN's middle six digits masked. Of the
        // 16 digits, "476173" and "0119" stay.
        String partial = "476173XXXXXX0119=25121011000000000000";
        Map<Parameter, Object> expected = new EnumMap<>(Parameter.class);
        expected.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
        expected.put(Parameter.ResponseCode, ResponseCode.Success);
        // Packed as "$", the format ID 99, "$", the encrypted hex, "$", and the partial track.
        expected.put(Parameter.PackedEncryptedTrack, "$99$" + encrypted + "$" + partial);
        expected.put(Parameter.EncryptedTrack, encrypted);
        expected.put(Parameter.FormatID, "99");
        expected.put(Parameter.PartialTrackData, partial);
        expected.put(Parameter.KSN, "FFFF9876543210E00000"); // the stand-in's first KSN
        expected.put(Parameter.PAN, "476173XXXXXX0119");
        // The name is read from track 1 between its '^' separators, and the expiry 2512 is the
        // four digits after '=' in track 2.
        expected.put(Parameter.CardHolderName, "VISA TEST/CARD");
        expected.put(Parameter.CardExpDate, "2512");
        // Map equality, so the answer must carry exactly these keys and no others.
        assertEquals(expected, answer);
    }

    @Test
    public void failedDecodeGivesTheSwipeFailError() {
        Map<Parameter, Object> expected = new EnumMap<>(Parameter.class);
        expected.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
        expected.put(Parameter.ResponseCode, ResponseCode.Error);
        expected.put(Parameter.ErrorCode, ErrorCode.G4X_DECODE_SWIPE_FAIL);
        // Track 2 without '=' cannot be decoded. The answer then has only the command, the Error
        // code and the decode-fail error code.
        assertEquals(expected, swipe(TRACK1, ";4761739001010119?"));
    }

    @Test
    public void typeStatusAndReleaseAnswerAsTheirCodeSays() {
        assertEquals(type, manager.getType());
        plug(true);
        manager.initialize(context, status);
        idle();
        // After connecting, the state is idle. While a swipe is awaited, it becomes recording.
        assertEquals(DeviceStatus.STATE_IDLE, manager.getStatus());
        manager.getTransactionnManager().waitForMagneticCardSwipe(response);
        idle();
        assertEquals(DeviceStatus.STATE_RECORDING, manager.getStatus());
        plug(false);
        // Unplugging alone makes getStatus return null, before any release.
        assertNull(manager.getStatus());
        events.clear();
        // release returns true and reports onDisconnected as its only event. After it,
        // SwiperController has no instance.
        assertTrue(manager.release());
        assertEquals(Collections.singletonList("onDisconnected"), events);
        assertNull(SwiperController.getInstance());
        plug(true);
        // Plugging back in after release does not restore a status, because the released manager
        // stays without one.
        assertNull(manager.getStatus());
    }
}
