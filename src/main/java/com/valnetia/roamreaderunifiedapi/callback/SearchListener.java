package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Results of DeviceManager.searchDevices: each reader found, then the end of the search.
 */
public interface SearchListener {

    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
