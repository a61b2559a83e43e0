package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc MSR Response Command
 */
public class MsrResponse implements IResponse{

    /**
     * Track 1 Data
     */
    private String track1;

    /**
     * Track 2 Data
     */
    private String track2;

    /**
     * Track 3 Data
     */
    private String track3;

    /**
     * Key Serial Number
     */
    private String ksn;

    /**
     * Track1 Lenght
     */
    int track1Length;

    /**
     * Track2 Length
     */
    int track2Length;

    /**
     * Track3 Length
     */
    int track3Length;

    /**
     * Masked PAN
     */
    private String maskedPanData;

    /**
     * Instantiates a new MSR Response.
     *
     * @param kpcResponse Kpc response
     */
    public MsrResponse(String kpcResponse){
        // The first three bytes hold the track 1, 2 and 3 lengths in bytes, and each is doubled to
        // count hex characters.
        track1Length = (int) Long.parseLong(kpcResponse.substring(0,2).trim(), 16);
        track1Length *= 2; // 2 hex chars for one byte
        track2Length = (int) Long.parseLong(kpcResponse.substring(2,4).trim(), 16);
        track2Length *= 2; // 2 hex chars for one byte
        track3Length = (int) Long.parseLong(kpcResponse.substring(4,6).trim(), 16);
        track3Length *= 2; // 2 hex chars for one byte

        int index = 6 + track1Length; // skip the length header and any track 1 data
        // Only track 2 is extracted; track1 and track3 stay null unless set. With a zero track 2
        // length, ksn and maskedPanData stay null too.
        if(track2Length != 0){
            //extract track two info
            track2 = kpcResponse.substring(index, index + track2Length);
            ksn = kpcResponse.substring(kpcResponse.length()-40, kpcResponse.length()-20);
            setMaskedPanData(DataTypeConverter.hexStringToString(kpcResponse.substring(kpcResponse.length()-20)));
        }
    }

    /**
     * Gets track 1 data.
     *
     * @return track 1 data
     */
    public String getTrack1() {
        return track1;
    }

    /**
     * Sets track 1 data.
     *
     * @param track1 track 1 data
     */
    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    /**
     * Gets track 2 data.
     *
     * @return track 2 data
     */
    public String getTrack2() {
        return track2;
    }

    /**
     * Sets track 2 data.
     *
     * @param track2 track 2 data
     */
    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    /**
     * Gets track 3 data.
     *
     * @return track 3 data
     */
    public String getTrack3() {
        return track3;
    }

    /**
     * Sets track 3 data.
     *
     * @param track3 track 3 data
     */
    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    /**
     * Gets key serial number
     *
     * @return key serial number
     */
    public String getKsn() {
        return ksn;
    }

    /**
     * Sets key serial number
     *
     * @param ksn key serial number
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /**
     * Gets PAN.
     *
     * @return the PAN
     */
    public String getMaskedPanData() {
        return maskedPanData;
    }

    /**
     * Sets PAN.
     *
     * @param PanData PAN
     */
    public void setMaskedPanData(String PanData) {
        // Keeps the first 6 characters, inserts 9 asterisks and keeps the rest: "1234567890"
        // becomes "123456*********7890". Input shorter than 6 characters throws.
        this.maskedPanData = PanData.substring(0,6) + "*********" + PanData.substring(6);
    }
}
