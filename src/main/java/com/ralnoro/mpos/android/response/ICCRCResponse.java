package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Holds card data decoded from hex and split on "|" into nine fields, from owner name to insurance
 * validity.
 */
public class ICCRCResponse implements IResponse {

    /**
     * active rc data
     */
    String rcData;

    /**
     owner name
     */
    String ownerName;

    /**
     *registration number
     */
    String registrationNum;

    /**
     * validity
     */
    String registrationValidity;

    /**
     * issuing Authority
     */
    String issuingAuthority;

    /**
     * owner serial number
     */
    String ownerSerial;

    /**
     * insurance comapny name
     */
    String insuranceCompanyName;

    /**
     * policy number
     */
    String insPolicyNum;

    /**
    insurance type
     */
    String insurancetype;
    /**
     * validity
     */
    String insuranceValidTill;

    /**
     * Parsing comand response
     * @param kpcResponse kpc response data
     */
    public ICCRCResponse(String kpcResponse){
        // Fewer than nine fields throws ArrayIndexOutOfBoundsException, and nothing is caught
        // here. The split keeps trailing empty fields, so an empty insurance validity still
        // occupies its position.
        String[] responseData = DataTypeConverter.hexStringToString(kpcResponse).split("\\|", -1);
        // Fields are read by position: owner, registration number, registration validity,
        // authority, owner serial, insurer, policy, insurance type, insurance validity.
        ownerName = responseData[0];
        registrationNum = responseData[1];
        registrationValidity = responseData[2];
        issuingAuthority = responseData[3];
        ownerSerial = responseData[4];
        insuranceCompanyName = responseData[5];
        insPolicyNum = responseData[6];
        insurancetype = responseData[7];
        insuranceValidTill = responseData[8];
    }

    /**
     * Get response data
     * @return string
     */
    public String getRcData() {
        // rcData is not filled by the constructor, so it stays null until setRcData is called.
        return rcData;
    }

    /**
     * Set RC data
     * @param rcData
     */
    public void setRcData(String rcData) {
        this.rcData = rcData;
    }

    /**
     * Owner name
     * @return string
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Get registration number
     * @return string
     */
    public String getRegistrationNum() {
        return registrationNum;
    }

    /**
     * Get registration validity
     * @return string
     */
    public String getRegistrationValidity() {
        return registrationValidity;
    }

    /**
     * Get registration authority
     * @return string
     */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    /**
     * Owner serial number
     * @return string
     */
    public String getOwnerSerial() {
        return ownerSerial;
    }

    /**
     * Get insurance company name
     * @return  string
     */
    public String getInsuranceCompanyName() {
        return insuranceCompanyName;
    }

    /**
     * Insurance policy number
     * @return string
     */
    public String getInsPolicyNum() {
        return insPolicyNum;
    }

    /**
     * Insurance  type
     * @return string
     */
    public String getInsurancetype() {
        return insurancetype;
    }

    /**
     * Get insurance Maturity date
     * @return string
     */
    public String getInsuranceValidTill() {
        return insuranceValidTill;
    }
}
