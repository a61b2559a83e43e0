package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Holds card data decoded from hex and split on "|" into eight fields, owner name first and class
 * of vehicle last.
 */
public class ICCDLResponse implements IResponse {

    /**
     * owner name
     */
    String ownerName;

    /**
     * registration number
     */

    String registrationNumber;

    /**
     * date of birth
     */
    String dateOfBirth;

    /**
     * issuing authority
     */
    String issuingAuthority;

    /**
     * issue date
     */
    String issueDate;
    /**
     * DL sequence number
     */
    String dlSeqNum;

    /**
     * valid till
     */
    String validTill;

    /**
     * class of vehicle
     */
    String classOfVehicle;

    /**
     * Parsing comand response
     * @param kpcResponse kpc response data
     */
    public ICCDLResponse(String kpcResponse) {
        // Fewer than eight fields throws ArrayIndexOutOfBoundsException. The split keeps trailing
        // empty fields, so an empty class of vehicle still occupies its position.
        String[] responseData = DataTypeConverter.hexStringToString(kpcResponse).split("\\|", -1);
        // The field count is logged before indexing, so a short reply shows in the log before the
        // exception.
        Log.i("SPlit Data size", ""+responseData.length);
        ownerName = responseData[0];
        registrationNumber = responseData[1];
        dateOfBirth = responseData[2];
        issuingAuthority = responseData[3];
        issueDate = responseData[4];
        dlSeqNum = responseData[5];
        validTill = responseData[6];
        classOfVehicle = responseData[7];
    }

    /**
     * Get OwnerName
     * @return String
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Get registration number
     * @return string
     */
    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Get date of birth
     * @return string
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Get Issuing authority
     * @return string
     */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    /**
     * Get issue date
     * @return string
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Get Issue sequence number
     * @return string
     */
    public String getDLSeqNum() {
        return dlSeqNum;
    }

    /**
     * Get valid till
     * @return string
     */
    public String getValidTill() {
        return validTill;
    }

    /**
     * Get Class of vehicle
     * @return string
     */
    public String getClassOfVehicle() {
        return classOfVehicle;
    }

}
