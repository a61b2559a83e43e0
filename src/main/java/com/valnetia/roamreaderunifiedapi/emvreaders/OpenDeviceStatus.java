package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * Result of opening the reader's link.
 */
enum OpenDeviceStatus {
    OPEN_DEVICE_SUCCESS,
    OPEN_DEVICE_AUDIO_TRACK_FAILED,
    OPEN_DEVICE_FAILED,
    OPEN_DEVICE_FAILED_2,
    OPEN_DEVICE_FAILED_3,
    OPEN_DEVICE_AUDIO_RECORDFAILED,
    OPEN_DEVICE_SHAKE_FAILED;

    /**
     * The code openDevice returns: 0 success, -1, -2 and -3 the numbered failures; anything else
     * is OPEN_DEVICE_FAILED.
     */
    static OpenDeviceStatus fromCode(int code) {
        switch (code) {
            case 0:
                return OPEN_DEVICE_SUCCESS;
            case -2:
                return OPEN_DEVICE_FAILED_2;
            case -3:
                return OPEN_DEVICE_FAILED_3;
            default:
                return OPEN_DEVICE_FAILED;
        }
    }
}
