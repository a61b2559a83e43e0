package com.valnetia.roamreaderunifiedapi.constants;

import com.bbpos.swiper.SwiperController;

/**
 * State of a reader, as DeviceManager.getStatus reports it.
 */
public enum DeviceStatus {
    STATE_IDLE,
    STATE_RECORDING,
    STATE_DECODING;

    /**
     * The swiper controller's state under the same name.
     */
    public static DeviceStatus getReaderState(SwiperController.SwiperControllerState state) {
        return valueOf(state.name());
    }
}
