package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * Open states the Landi readers compare against.
 */
final class LandiDeviceStatus {

    static final OpenDeviceStatus OPEN_DEVICE_SUCCESS = OpenDeviceStatus.OPEN_DEVICE_SUCCESS;

    private LandiDeviceStatus() {
    }
}
