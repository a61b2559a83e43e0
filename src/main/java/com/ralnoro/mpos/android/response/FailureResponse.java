/*
 * Turns a server failure reply into an integer failure code, and falls back to a fixed code
 * derived from the constant hex string "3031" whenever parsing fails.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Server Failure Response Command
 */
public class FailureResponse implements IResponse{

    /**
     * The Failure Code
     */
    int failureCode;

    /**
     * Instantiates a new Failure Response command.
     *
     * @param failureResponse failure response data
     */
    public FailureResponse(String failureResponse){
        try{
            String exceptionCode = "";
            String transactionDesc = "";
            // A non-empty reply is split into a two-character exception code and a remainder; a
            // one-character reply throws here and takes the fallback.
            if(!failureResponse.isEmpty()){
                exceptionCode = failureResponse.substring(0, 2);
                transactionDesc = failureResponse.substring(2);
            }else{
                failureCode = Integer.parseInt(DataTypeConverter.hexStringToString("3031"));
            }

            // Codes 01 to 04 all parse the trimmed remainder after
            // DataTypeConverter.hexStringToString as a decimal integer, so "02" followed by X
            // yields the number read from X. Any other prefix parses the whole trimmed reply
            // instead.
            if(exceptionCode.equalsIgnoreCase("01")){
                this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(transactionDesc.trim()));
            }else if(exceptionCode.equalsIgnoreCase("02")){
                this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(transactionDesc.trim()));
            }else if(exceptionCode.equalsIgnoreCase("04")){
                this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(transactionDesc.trim()));
            }else if(exceptionCode.equalsIgnoreCase("03")){
                this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(transactionDesc.trim()));
            }else{
                this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(failureResponse.trim()));
            }
        }catch (Exception ex){
            // Any exception from substring, decoding or parseInt above lands here and sets the
            // fallback code.
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString("3031"));
        }
    }

    /**
     * Gets failure code.
     *
     * @return failure code {@link #failureCode}
     */
    public int getFailureCode() {
        return failureCode;
    }

    /**
     * Sets failure code.
     *
     * @param failureCode failure code {@link #failureCode}
     */
    public void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
    }
}
