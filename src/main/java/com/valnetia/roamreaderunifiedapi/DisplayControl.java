package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

/**
 * The reader's display. Each call reports its outcome through the handler.
 */
public interface DisplayControl {

    void enableBackLight(boolean isBackLightEnable, DeviceResponseHandler handler);

    void clearDisplay(DeviceResponseHandler handler);

    void startScreensaver(DeviceResponseHandler handler);

    void stopScreensaver(DeviceResponseHandler handler);

    /**
     * @param displayMode hex digits sent as they are
     */
    void setDisplayMode(String displayMode, DeviceResponseHandler handler);

    void setBackLightControl(boolean enableOnStartup, byte backlightBrightness, DeviceResponseHandler handler);

    /**
     * @param textData the text as ASCII hex
     */
    void writeText(int row, int column, DisplayTextCharset charset, String textData, DeviceResponseHandler handler);
}
