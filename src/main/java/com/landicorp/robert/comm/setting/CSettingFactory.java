/*
 * Builds a CSetting from an AudioCommParam, loading the parameters from an XML classpath resource
 * when the caller passes null. MHCreate reads the MH resource and returns a CMHSetting; F2FCreate
 * reads the other resource and returns a plain CSetting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

public class CSettingFactory {
	private static final String TAG_AUDIO_STRING = "audio";
	private static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
	private static final String MH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/MHCommParams.xml";
	
	private static final String mBrand = Build.BRAND;
	private static final String mModel = Build.MODEL;
	private static final String mManufacturer = Build.MANUFACTURER;
	
	public static CSetting MHCreate(AudioCommParam param){
		CSetting setting = null;
		
		if(param == null){
			param = new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING).LoadFromResource(MH_PATH_RESOURCE_STRING);
		}
		
		setting = new CMHSetting(param);
		
		return setting;
	}
	
    public static CSetting F2FCreate(AudioCommParam param){
        CSetting setting = null;

        if(param == null){
            param = new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING).LoadFromResource(PATH_RESOURCE_STRING);
        }

        // If the loader yields null, initSetting falls back to the AudioCommParam defaults.
        setting = new CSetting(param);

        return setting;
    }
	
}
