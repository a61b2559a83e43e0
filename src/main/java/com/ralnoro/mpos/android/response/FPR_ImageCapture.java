/*
 * Separates a hex reply into a fingerprint template and an image, and decodes each one from hex
 * pairs to characters.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class FPR_ImageCapture implements IResponse{
    String fprTemplateData;
    String fprImageData;

    public FPR_ImageCapture(String mResponseData) {
        // The first four hex digits give the template length in bytes, which is doubled to hex
        // digits. For example, "0003" gives 6, so the template is characters 4 to 10 and the image
        // runs from 10 to the end.
        int templateLen = (int) Long.parseLong(mResponseData.substring(0, 4).trim(), 16);
        templateLen *= 2;
        fprTemplateData = decodeHexText(mResponseData.substring(4, 4 + templateLen));
        fprImageData = decodeHexText(mResponseData.substring(4 + templateLen));

    }
    private  String decodeHexText(String PID_Data)
    {
        String strPID_ASCII = "";
        String strPID_Num = "";
        int decodedVal;
        // The loop stops at length minus one, so a trailing odd hex digit is dropped.
        for(int iCnt=0;iCnt < PID_Data.length()-1;iCnt+=2)
        {
            decodedVal = Integer.parseInt(PID_Data.substring(iCnt,iCnt+2), 16);
            strPID_ASCII  += (char)decodedVal;
            strPID_Num += decodedVal;
        }

        return strPID_ASCII;
    }
    public String getFprTemplateData() {
        return fprTemplateData;
    }

    public void setFprTemplateData(String fprTemplateData) {
        this.fprTemplateData = fprTemplateData;
    }

    public String getFprImageData() {
        return fprImageData;
    }

    public void setFprImageData(String fprImageData) {
        this.fprImageData = fprImageData;
    }

}
