package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the swiper maker's SwiperController (com.bbpos.swiper SDK, not available), as the
 * G2x and G4x managers drive it. It plays an audio-jack swiper: the swiper is present while the
 * AudioManager reports a wired headset; after startSwiper() it swipes the card given to setCard
 * and reports it through the listener on the main looper. It holds no keys: its "encrypted" track
 * is the tracks' ASCII in hex, and its KSN counter goes up by one each swipe.
 */
public class SwiperController {

    public enum SwiperControllerState {
        STATE_IDLE,
        STATE_RECORDING,
        STATE_DECODING
    }

    public enum DecodeResult {
        DECODE_SWIPE_FAIL,
        DECODE_TAP_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_CARD_NOT_SUPPORTED
    }

    public interface SwiperStateChangedListener {
        void onWaitingForDevice();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onSwiperHere(boolean isSwiperHere);

        void onTimeout();

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onInterrupted();

        void onDecodeError(DecodeResult decodeResult);

        void onWaitingForCardSwipe();

        void onError(String errorState);

        void onNoDeviceDetected();

        void onGetKsnCompleted(String ksn);

        void onCardSwipeDetected();
    }

    private static SwiperController instance;
    private static String cardTrack1;
    private static String cardTrack2;

    private final Context context;
    private final SwiperStateChangedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SwiperControllerState state = SwiperControllerState.STATE_IDLE;
    private double swipeTimeoutSeconds = -1;
    private BigInteger ksn = new BigInteger("FFFF9876543210E00000", 16);

    private SwiperController(Context context, SwiperStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static String getSwiperAPIVersion() {
        return "1.0.0";
    }

    public static void createInstance(Context context, SwiperStateChangedListener listener) {
        instance = new SwiperController(context, listener);
    }

    /**
     * Null before createInstance and after deleteSwiper.
     */
    public static SwiperController getInstance() {
        return instance;
    }

    /**
     * The card the next swipe reads, as its track 1 and track 2 characters (sentinels optional).
     * A swiper already waiting swipes it at once.
     */
    public static synchronized void setCard(String track1, String track2) {
        cardTrack1 = track1;
        cardTrack2 = track2;
        if (instance != null && instance.state == SwiperControllerState.STATE_RECORDING) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.handler.post(instance::swipe);
        }
    }

    /**
     * "$formatID$encTrack$partialTrack", leaving out the parts that are null.
     */
    public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
        StringBuilder packed = new StringBuilder();
        for (String part : new String[]{formatID, encTrack, partialTrack}) {
            if (part != null)
                packed.append('$').append(part);
        }
        return packed.toString();
    }

    public synchronized SwiperControllerState getSwiperState() {
        return state;
    }

    public boolean isDevicePresent() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    public void isSwiperHere() {
        final boolean present = isDevicePresent();
        handler.post(() -> listener.onSwiperHere(present));
    }

    public String getSwiperFirmwareVersion() {
        return "1.00";
    }

    public synchronized void getSwiperKsn() {
        if (!isDevicePresent()) {
            handler.post(listener::onNoDeviceDetected);
            return;
        }
        final String current = String.format("%020X", ksn);
        handler.post(() -> listener.onGetKsnCompleted(current));
    }

    /**
     * Waits for a swipe. Without a card given, it waits until setCard, or reports onTimeout once
     * the swipe timeout (seconds; 0 or less waits without end) has passed.
     */
    public synchronized void startSwiper() {
        if (state != SwiperControllerState.STATE_IDLE)
            throw new IllegalStateException("swiper is " + state);
        if (!isDevicePresent()) {
            handler.post(listener::onNoDeviceDetected);
            return;
        }
        state = SwiperControllerState.STATE_RECORDING;
        handler.post(listener::onWaitingForCardSwipe);
        if (cardTrack1 != null || cardTrack2 != null) {
            handler.post(this::swipe);
        } else if (swipeTimeoutSeconds > 0) {
            handler.postDelayed(() -> {
                synchronized (SwiperController.this) {
                    state = SwiperControllerState.STATE_IDLE;
                }
                listener.onTimeout();
            }, (long) (swipeTimeoutSeconds * 1000));
        }
    }

    public synchronized void stopSwiper() {
        handler.removeCallbacksAndMessages(null);
        state = SwiperControllerState.STATE_IDLE;
    }

    public void deleteSwiper() {
        stopSwiper();
        if (instance == this)
            instance = null;
    }

    public synchronized void setSwipeTimeout(double seconds) {
        swipeTimeoutSeconds = seconds;
    }

    /**
     * Audio settings of the real swiper; the stand-in has no audio link, so these change nothing.
     */
    public void setDetectDeviceChange(boolean detect) {
    }

    public void setFskRequired(boolean required) {
    }

    public void setChargeUpTime(double seconds) {
    }

    public void setKsnChargeUpTime(double seconds) {
    }

    private void swipe() {
        HashMap<String, String> decodeData;
        synchronized (this) {
            if (state != SwiperControllerState.STATE_RECORDING)
                return;
            state = SwiperControllerState.STATE_DECODING;
            listener.onCardSwipeDetected();
            decodeData = decode(cardTrack1, cardTrack2);
            if (decodeData != null) {
                decodeData.put("ksn", String.format("%020X", ksn));
                ksn = ksn.add(BigInteger.ONE);
            }
            state = SwiperControllerState.STATE_IDLE;
        }
        if (decodeData == null)
            listener.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
        else
            listener.onDecodeCompleted(decodeData);
    }

    /**
     * Null when track 2 has no PAN=YYMM.
     */
    private static HashMap<String, String> decode(String track1, String track2) {
        String track = track2 == null ? "" : track2.replace(";", "").replace("?", "");
        int separator = track.indexOf('=');
        if (separator < 1 || track.length() < separator + 5)
            return null;
        String pan = track.substring(0, separator);
        StringBuilder masked = new StringBuilder(pan);
        for (int i = Math.min(6, pan.length()); i < pan.length() - 4; i++)
            masked.setCharAt(i, 'X');
        HashMap<String, String> decodeData = new HashMap<String, String>();
        decodeData.put("formatID", "99");
        decodeData.put("maskedPAN", masked.toString());
        decodeData.put("expiryDate", track.substring(separator + 1, separator + 5));
        decodeData.put("partialTrack", masked + track.substring(separator));
        String[] track1Fields = track1 == null ? new String[0] : track1.split("\\^");
        if (track1Fields.length >= 3)
            decodeData.put("cardholderName", track1Fields[1].trim());
        StringBuilder encTrack = new StringBuilder();
        for (byte b : ((track1 == null ? "" : track1) + track2).getBytes(StandardCharsets.US_ASCII))
            encTrack.append(String.format("%02X", b));
        decodeData.put("encTrack", encTrack.toString());
        return decodeData;
    }
}
