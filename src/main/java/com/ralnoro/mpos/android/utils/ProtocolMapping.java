/*
 * Holds fixed lookup tables, filled by the static initializer when the class loads, that translate
 * between RequestType values, small integer ids and four-character hex code strings. Callers
 * translate either directly with RequestToKpc and kpcToRequest, or through the id with
 * RequestToMap then MapToKpc outbound and kpcToMap then MapToRequest inbound. The tables are
 * public and mutable HashMaps. Each direction is stored separately, so a new request type needs
 * entries in all six public tables or one of the routes returns null for it.
 */
package com.ralnoro.mpos.android.utils;

import com.ralnoro.mpos.android.RequestType;

import java.util.HashMap;
import java.util.Map;

public class ProtocolMapping {


    /**
     * Type to code directly; for every type in RequestToMap it holds the code reached through
     * RequestToMap then MapToKpc, for example NFC_READ_REQUEST gives id 80 and then "2201". It
     * also holds DATE_TIME_REQUEST, which RequestToMap does not.
     */
    public static Map<RequestType, String> RequestToKpc = new HashMap<>();
    /**
     * Code to type; keys are uppercase strings matched exactly, so a lookup of "21ff" finds
     * nothing and get returns null.
     */
    public static Map<String, RequestType> kpcToRequest = new HashMap<>();
    /**
     * Type to id; every id here is distinct, which lets MapToRequest invert it. A missing type
     * gives null, and unboxing that into an int throws NullPointerException.
     */
    public static Map<RequestType, Integer> RequestToMap = new HashMap<>();
    /**
     * Id to code, the second step of the outbound id route, for example 43 gives "24FF".
     */
    public static Map<Integer, String> MapToKpc = new HashMap<>();
    /**
     * Code to id, the first step of the inbound id route, for example "2E02" gives 87.
     */
    public static Map<String, Integer> kpcToMap = new HashMap<>();
    /**
     * Id to type, the last step of the inbound id route, for example 87 gives
     * TRANSACTION_RESPONSE.
     */
    public static Map<Integer, RequestType> MapToRequest = new HashMap<>();
    /**
     * Keyed by the same ids as RequestToMap, so key 40 is FPR_CAPTURE's id; holds only the three
     * FPR ids 40, 41 and 42.
     */
    private static Map<Integer, Integer> subcodeMap = new HashMap<>();

    static {
        // Ids are labels chosen per type, not derived from the codes: FPR_IMAGE_CAPTURE has id 44
        // yet its code "2402" lies between FPR_CAPTURE's "2401" (id 40) and FPR_STATE's "2406" (id
        // 41).
        RequestToMap.put(RequestType.INIT, 0);
        RequestToMap.put(RequestType.FPR_CAPTURE, 40);
        RequestToMap.put(RequestType.FPR_STATE, 41);
        RequestToMap.put(RequestType.FPR_PARAMS, 42);
        RequestToMap.put(RequestType.FPR_IMAGE_CAPTURE, 44);
        RequestToMap.put(RequestType.MSR_CAPTURE, 20);
        RequestToMap.put(RequestType.MSR_CANCEL, 21);
        RequestToMap.put(RequestType.FPR_CANCEL, 43);
        RequestToMap.put(RequestType.NFC_CANCEL, 83);
        RequestToMap.put(RequestType.CANCEL_ALL, 86);
        RequestToMap.put(RequestType.ICC_CANCEL, 48);
        RequestToMap.put(RequestType.PIN_CAPTURE, 30);
        RequestToMap.put(RequestType.NFC_READ_REQUEST, 80);
        RequestToMap.put(RequestType.NFC_KEYSTORE_REQUEST, 82);
        RequestToMap.put(RequestType.NFC_WRITE_DATA, 81);
        RequestToMap.put(RequestType.READ_ALL, 85);
        RequestToMap.put(RequestType.NFC_DEFAULT_SETTINGS, 84);
        RequestToMap.put(RequestType.EMV_ISSUERSCRIPT, 92);
        RequestToMap.put(RequestType.ICC_DL_DATA, 45);
        RequestToMap.put(RequestType.ICC_RC_DATA, 46);
        RequestToMap.put(RequestType.EMV_STOP_TRANSACTION, 93);
        RequestToMap.put(RequestType.TRANSACTION_RESPONSE, 87);
        RequestToMap.put(RequestType.UPDATE_FIRMWARE, 5);
        RequestToMap.put(RequestType.KEY_INJECTION, 56);
        RequestToMap.put(RequestType.CHECK_FIRMWARE_UPDATE, 55);
        RequestToMap.put(RequestType.CSR_KEY_INJECTION, 57);
        RequestToMap.put(RequestType.CSR_CERT_INJECTION, 59); //0x003B
        RequestToMap.put(RequestType.RKI_PROCESSED, 58);
        RequestToMap.put(RequestType.FIRMWARE_UPDATE_MODE, 6);
        RequestToMap.put(RequestType.GET_DATETIME, 3);
        RequestToMap.put(RequestType.SET_DATETIME, 2);
        RequestToMap.put(RequestType.GET_DEVICEINFO, 1);
        RequestToMap.put(RequestType.SET_SGTIN, 4);
        RequestToMap.put(RequestType.SET_BLUETOOTH_SETTING, 8);
        RequestToMap.put(RequestType.GET_BLUETOOTH_SETTING, 9);
        RequestToMap.put(RequestType.DEV_POWER_STATUS, 60);
        RequestToMap.put(RequestType.LOAD_PUBLICKEYS, 61);
        RequestToMap.put(RequestType.CLEAR_PUBLICKEYS, 62);
        RequestToMap.put(RequestType.FINISHED_PUBLICKEYS, 63);
        RequestToMap.put(RequestType.LOAD_AIDLIST, 64);
        RequestToMap.put(RequestType.CLEAR_AIDLIST, 65);
        RequestToMap.put(RequestType.FINISHED_AIDLIST, 66);

        // Codes group by their leading pair: every code starting "24" belongs to an FPR_ type,
        // "22" to NFC_ types, "21" to MSR_ types, and every code ending "FF" to a cancel request.
        MapToKpc.put(0, "0000");
        MapToKpc.put(40, "2401");
        MapToKpc.put(44, "2402");
        MapToKpc.put(41, "2406");
        MapToKpc.put(42, "2407");
        MapToKpc.put(84, "2204");
        MapToKpc.put(20, "2101");
        MapToKpc.put(21, "21FF");
        MapToKpc.put(43, "24FF");
        MapToKpc.put(83, "22FF");
        MapToKpc.put(86, "2EFF");
        MapToKpc.put(48, "23FF");
        MapToKpc.put(30, "2501");
        MapToKpc.put(80, "2201");
        MapToKpc.put(82, "2203");
        MapToKpc.put(81, "2202");
        MapToKpc.put(85, "2E01");
        MapToKpc.put(92, "2303");
        MapToKpc.put(45, "2301");
        MapToKpc.put(46, "2302");
        MapToKpc.put(93, "2304");
        // Id 7 has no RequestToMap entry; an inbound "4002" still resolves through kpcToMap to 7
        // and then through MapToRequest to DATE_TIME_REQUEST.
        MapToKpc.put(7, "4002");
        MapToKpc.put(87, "2E02");
        MapToKpc.put(5, "0011");
        MapToKpc.put(56, "0050");
        MapToKpc.put(55, "0012");
        MapToKpc.put(57, "0051");
        MapToKpc.put(59, "0053");
        MapToKpc.put(58, "0052");
        MapToKpc.put(6, "0010");
        MapToKpc.put(3, "0003");
        MapToKpc.put(2, "0002");
        MapToKpc.put(1, "0001");
        MapToKpc.put(4, "0040");
        MapToKpc.put(8, "0030");
        MapToKpc.put(9, "0031");
        MapToKpc.put(60, "0004");
        // Ids 61 to 66 run in step with codes "2305" to "230A"; the codes count in hex, so "230A"
        // follows "2309".
        MapToKpc.put(61,"2305");
        MapToKpc.put(62,"2306");
        MapToKpc.put(63,"2307");
        MapToKpc.put(64,"2308");
        MapToKpc.put(65,"2309");
        MapToKpc.put(66,"230A");
        // Id 10 appears only in this table, so "0006" can be produced from the id but has no
        // kpcToMap entry to come back by.
        MapToKpc.put(10, "0006");

        subcodeMap.put(40, 0x00001001); // FPR capture
        subcodeMap.put(41, 0x00001002); // FPR state
        subcodeMap.put(42, 0x00001003); // FPR Params

        // Mirrors MapToKpc pair for pair; a code added there needs its twin here or the inbound id
        // lookup returns null.
        kpcToMap.put("0000", 0);
        kpcToMap.put("2401", 40);
        kpcToMap.put("2402", 44);
        kpcToMap.put("2406", 41);
        kpcToMap.put("2407", 42);
        kpcToMap.put("2101", 20);
        kpcToMap.put("21FF", 21);
        kpcToMap.put("24FF", 43);
        kpcToMap.put("22FF", 83);
        kpcToMap.put("2EFF", 86);
        kpcToMap.put("23FF", 48);
        kpcToMap.put("2501", 30);
        kpcToMap.put("2201", 80);
        kpcToMap.put("2203", 82);
        kpcToMap.put("2202", 81);
        kpcToMap.put("2E01", 85);
        kpcToMap.put("2303", 92);
        kpcToMap.put("2204", 84);

        kpcToMap.put("2301", 45);
        kpcToMap.put("2302", 46);
        kpcToMap.put("2304", 93);
        kpcToMap.put("4002", 7);
        kpcToMap.put("2E02", 87);
        kpcToMap.put("0011", 5);
        kpcToMap.put("0050", 56);
        kpcToMap.put("0012", 55);
        kpcToMap.put("0051", 57);
        kpcToMap.put("0053", 59);
        kpcToMap.put("0052", 58);
        kpcToMap.put("0010", 6);
        kpcToMap.put("0003", 3);
        kpcToMap.put("0002", 2);
        kpcToMap.put("0001", 1);
        kpcToMap.put("0040", 4);
        kpcToMap.put("0030", 8);
        kpcToMap.put("0031", 9);
        kpcToMap.put("0004", 60);
        kpcToMap.put("2305",61);
        kpcToMap.put("2306",62);
        kpcToMap.put("2307",63);
        kpcToMap.put("2308",64);
        kpcToMap.put("2309",65);
        kpcToMap.put("230A",66);

        // Mirrors RequestToMap pair for pair, with id 7 added for DATE_TIME_REQUEST, so any id
        // that kpcToMap yields turns back into a type.
        MapToRequest.put(0, RequestType.INIT);
        MapToRequest.put(40, RequestType.FPR_CAPTURE);
        MapToRequest.put(41, RequestType.FPR_STATE);
        MapToRequest.put(42, RequestType.FPR_PARAMS);
        MapToRequest.put(44, RequestType.FPR_IMAGE_CAPTURE);
        MapToRequest.put(84, RequestType.NFC_DEFAULT_SETTINGS);
        MapToRequest.put(20, RequestType.MSR_CAPTURE);
        MapToRequest.put(21, RequestType.MSR_CANCEL);
        MapToRequest.put(43, RequestType.FPR_CANCEL);
        MapToRequest.put(83, RequestType.NFC_CANCEL);
        MapToRequest.put(86, RequestType.CANCEL_ALL);
        MapToRequest.put(48, RequestType.ICC_CANCEL);
        MapToRequest.put(30, RequestType.PIN_CAPTURE);
        MapToRequest.put(80, RequestType.NFC_READ_REQUEST);
        MapToRequest.put(82, RequestType.NFC_KEYSTORE_REQUEST);
        MapToRequest.put(81, RequestType.NFC_WRITE_DATA);
        MapToRequest.put(85, RequestType.READ_ALL);
        MapToRequest.put(92, RequestType.EMV_ISSUERSCRIPT);
        MapToRequest.put(45, RequestType.ICC_DL_DATA);
        MapToRequest.put(46, RequestType.ICC_RC_DATA);
        MapToRequest.put(93, RequestType.EMV_STOP_TRANSACTION);
        MapToRequest.put(7, RequestType.DATE_TIME_REQUEST);
        MapToRequest.put(87, RequestType.TRANSACTION_RESPONSE);
        MapToRequest.put(5, RequestType.UPDATE_FIRMWARE);
        MapToRequest.put(56, RequestType.KEY_INJECTION);
        MapToRequest.put(55, RequestType.CHECK_FIRMWARE_UPDATE);
        MapToRequest.put(57, RequestType.CSR_KEY_INJECTION);
        MapToRequest.put(59, RequestType.CSR_CERT_INJECTION);
        MapToRequest.put(58, RequestType.RKI_PROCESSED);
        MapToRequest.put(6, RequestType.FIRMWARE_UPDATE_MODE);
        MapToRequest.put(3, RequestType.GET_DATETIME);
        MapToRequest.put(2, RequestType.SET_DATETIME);
        MapToRequest.put(1, RequestType.GET_DEVICEINFO);
        MapToRequest.put(4, RequestType.SET_SGTIN);
        MapToRequest.put(8, RequestType.SET_BLUETOOTH_SETTING);
        MapToRequest.put(9, RequestType.GET_BLUETOOTH_SETTING);
        MapToRequest.put(60, RequestType.DEV_POWER_STATUS);
        MapToRequest.put(61,RequestType.LOAD_PUBLICKEYS);
        MapToRequest.put(62,RequestType.CLEAR_PUBLICKEYS);
        MapToRequest.put(63,RequestType.FINISHED_PUBLICKEYS);
        MapToRequest.put(64,RequestType.LOAD_AIDLIST);
        MapToRequest.put(65,RequestType.CLEAR_AIDLIST);
        MapToRequest.put(66,RequestType.FINISHED_AIDLIST);

        // Each code here equals the MapToKpc entry at the type's RequestToMap id, so the direct
        // route and the id route return the same code for a type.
        RequestToKpc.put(RequestType.INIT, "0000");
        RequestToKpc.put(RequestType.FPR_CAPTURE, "2401");
        RequestToKpc.put(RequestType.FPR_IMAGE_CAPTURE, "2402");
        RequestToKpc.put(RequestType.FPR_STATE, "2406");
        RequestToKpc.put(RequestType.FPR_PARAMS, "2407");
        RequestToKpc.put(RequestType.NFC_DEFAULT_SETTINGS, "2204");
        RequestToKpc.put(RequestType.MSR_CAPTURE, "2101");
        RequestToKpc.put(RequestType.MSR_CANCEL, "21FF");
        RequestToKpc.put(RequestType.FPR_CANCEL, "24FF");
        RequestToKpc.put(RequestType.NFC_CANCEL, "22FF");
        RequestToKpc.put(RequestType.CANCEL_ALL, "2EFF");
        RequestToKpc.put(RequestType.ICC_CANCEL, "23FF");
        RequestToKpc.put(RequestType.PIN_CAPTURE, "2501");
        RequestToKpc.put(RequestType.NFC_READ_REQUEST, "2201");
        RequestToKpc.put(RequestType.NFC_KEYSTORE_REQUEST, "2203");
        RequestToKpc.put(RequestType.NFC_WRITE_DATA, "2202");
        RequestToKpc.put(RequestType.READ_ALL, "2E01");
        RequestToKpc.put(RequestType.EMV_ISSUERSCRIPT, "2303");
        RequestToKpc.put(RequestType.ICC_DL_DATA, "2301");
        RequestToKpc.put(RequestType.ICC_RC_DATA, "2302");
        RequestToKpc.put(RequestType.EMV_STOP_TRANSACTION, "2304");
        RequestToKpc.put(RequestType.DATE_TIME_REQUEST, "4002");
        RequestToKpc.put(RequestType.TRANSACTION_RESPONSE, "2E02");
        RequestToKpc.put(RequestType.UPDATE_FIRMWARE, "0011");
        RequestToKpc.put(RequestType.KEY_INJECTION, "0050");
        RequestToKpc.put(RequestType.CHECK_FIRMWARE_UPDATE, "0012");
        RequestToKpc.put(RequestType.CSR_KEY_INJECTION, "0051");
        RequestToKpc.put(RequestType.CSR_CERT_INJECTION, "0053");
        RequestToKpc.put(RequestType.RKI_PROCESSED, "0052");
        RequestToKpc.put(RequestType.FIRMWARE_UPDATE_MODE, "0010");
        RequestToKpc.put(RequestType.GET_DATETIME, "0003");
        RequestToKpc.put(RequestType.SET_DATETIME, "0002");
        RequestToKpc.put(RequestType.GET_DEVICEINFO, "0001");
        RequestToKpc.put(RequestType.SET_SGTIN, "0040");
        RequestToKpc.put(RequestType.SET_BLUETOOTH_SETTING, "0030");
        RequestToKpc.put(RequestType.GET_BLUETOOTH_SETTING, "0031");
        RequestToKpc.put(RequestType.DEV_POWER_STATUS, "0004");
        RequestToKpc.put(RequestType.LOAD_PUBLICKEYS, "2305");
        RequestToKpc.put(RequestType.CLEAR_PUBLICKEYS, "2306");
        RequestToKpc.put(RequestType.FINISHED_PUBLICKEYS, "2307");
        RequestToKpc.put(RequestType.LOAD_AIDLIST, "2308");
        RequestToKpc.put(RequestType.CLEAR_AIDLIST, "2309");
        RequestToKpc.put(RequestType.FINISHED_AIDLIST, "230A");

        // Its keys are exactly the codes RequestToKpc produces, so every code this class emits
        // decodes to some type here.
        kpcToRequest.put("0000", RequestType.INIT);
        kpcToRequest.put("2401", RequestType.FPR_CAPTURE);
        kpcToRequest.put("2402", RequestType.FPR_IMAGE_CAPTURE);
        kpcToRequest.put("2406", RequestType.FPR_STATE);
        kpcToRequest.put("2407", RequestType.FPR_PARAMS);
        kpcToRequest.put("2101", RequestType.MSR_CAPTURE);
        kpcToRequest.put("21FF", RequestType.MSR_CANCEL);
        kpcToRequest.put("24FF", RequestType.FPR_CANCEL);
        kpcToRequest.put("22FF", RequestType.NFC_CANCEL);
        kpcToRequest.put("2EFF", RequestType.CANCEL_ALL);
        kpcToRequest.put("2204", RequestType.NFC_DEFAULT_SETTINGS);
        kpcToRequest.put("23FF", RequestType.ICC_CANCEL);
        kpcToRequest.put("2501", RequestType.PIN_CAPTURE);
        kpcToRequest.put("2201", RequestType.NFC_READ_REQUEST);
        kpcToRequest.put("2203", RequestType.NFC_KEYSTORE_REQUEST);
        kpcToRequest.put("2202", RequestType.NFC_WRITE_DATA);
        kpcToRequest.put("2E01", RequestType.READ_ALL);
        kpcToRequest.put("2303", RequestType.EMV_ISSUERSCRIPT);
        kpcToRequest.put("2301", RequestType.ICC_DL_DATA);
        kpcToRequest.put("2302", RequestType.ICC_RC_DATA);
        kpcToRequest.put("2304", RequestType.EMV_STOP_TRANSACTION);
        kpcToRequest.put("4002", RequestType.DATE_TIME_REQUEST);
        kpcToRequest.put("2E02", RequestType.TRANSACTION_RESPONSE);
        kpcToRequest.put("0011", RequestType.UPDATE_FIRMWARE);
        kpcToRequest.put("0050", RequestType.KEY_INJECTION);
        kpcToRequest.put("0012", RequestType.CHECK_FIRMWARE_UPDATE);
        kpcToRequest.put("0051", RequestType.CSR_KEY_INJECTION);
        kpcToRequest.put("0053", RequestType.CSR_CERT_INJECTION);
        kpcToRequest.put("0052", RequestType.RKI_PROCESSED);
        kpcToRequest.put("0010", RequestType.FIRMWARE_UPDATE_MODE);
        kpcToRequest.put("0003", RequestType.GET_DATETIME);
        kpcToRequest.put("0002", RequestType.SET_DATETIME);
        kpcToRequest.put("0001", RequestType.GET_DEVICEINFO);
        kpcToRequest.put("0040", RequestType.SET_SGTIN);
        kpcToRequest.put("0030", RequestType.SET_BLUETOOTH_SETTING);
        kpcToRequest.put("0031", RequestType.GET_BLUETOOTH_SETTING);
        kpcToRequest.put("0004", RequestType.DEV_POWER_STATUS);
        kpcToRequest.put("2305", RequestType.LOAD_PUBLICKEYS);
        kpcToRequest.put("2306", RequestType.CLEAR_PUBLICKEYS);
        kpcToRequest.put("2307", RequestType.LOAD_PUBLICKEYS);
        kpcToRequest.put("2308",RequestType.LOAD_AIDLIST);
        kpcToRequest.put("2309",RequestType.CLEAR_AIDLIST);
        kpcToRequest.put("230A",RequestType.LOAD_AIDLIST);
    }
}
