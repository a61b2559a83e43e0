/*
 * Loads an encrypted settings file, either the bundled default resource or a caller-supplied
 * string, and turns its JSON body into four device-specific values read through the getters.
 * parseSettings runs the pipeline: it Base64-decodes and decrypts the outer text with a fixed key,
 * checks the embedded minimum API version and date stamp, verifies an MD5 hash of the hex payload,
 * and then decrypts that payload with a key built from the date. Each setting in the JSON is a
 * list of manufacturer and model rules, matched against the device's Build values, which the
 * static initializer captures once. The fields persist between calls, so the version of the last
 * successful load controls whether a later file is accepted.
 */
package com.bbpos.swiper;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SwiperSettings {
	/**
	 * Holds the "version" string of the last parsed JSON; checkVersionDate parses it as
	 * yyyyMMddkkmm, and while it is empty the date comparison is skipped.
	 */
	private String version = "";
    private int setting1 = 0;
    private boolean setting2 = false;
    private ReaderType setting3 = null;
    private int setting4 = 0;
    /**
     * Uppercased device manufacturer and model, set once in the static block at the end and read
     * by the two match helpers.
     */
    private static final String manufacturer;
    private static final String model;
    
    public SwiperSettings() {
    }
    
    final int getSetting1() {
        return setting1;
    }

    final boolean isSetting2() {
        return setting2;
    }

    final ReaderType getSetting3() {
        return setting3;
    }

    final int getSetting4() {
        return setting4;
    }

    final void loadDefaults() throws IllegalArgumentException {
        String defaultSettings = "";
        try {
            StringBuilder sb = new StringBuilder();
            
            // A missing resource or any read error ends in the IllegalArgumentException below,
            // since every exception in this block is caught.
            InputStream inputstream = getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg");
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            String line;
            while ((line = bufferedreader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks in the Base64 text are
                // dropped before decoding.
                sb.append(line);
            }
            bufferedreader.close();
            
            defaultSettings = sb.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read default settings file");
        }

        // reset all settings to default
        version          = "";
        // Clearing version first makes checkVersionDate skip its date check, so the defaults load
        // even when they are older than a previously loaded file; if parsing then fails, these
        // cleared values are what the catch restores.
        setting1         = 0;
        setting2         = false;
        setting3         = null;
        setting4         = 0;
        
        parseSettings(defaultSettings);
    }

    /**
     * Either completes all checks and replaces all five fields, or throws IllegalArgumentException
     * with the fields as they were.
     */
    final void parseSettings(String settings) throws IllegalArgumentException {
        if (settings == null || settings.length() < 57)
            throw new IllegalArgumentException("Settings is null");
    	
        byte keyBytes[] = buildKeyFromParams(new int[] {
            4, 3, 3
        });
        // After this outer decryption the text has a fixed layout: characters 8 to 13 hold the
        // minimum API version, 13 to 25 a date stamp, 25 to 57 a 32-hex-digit MD5 hash, and the
        // hex payload runs from 57 to the end.
        String settingsDecrypted = new String(CryptoUtil.decrypt(keyBytes, Base64.decode(settings, Base64.NO_PADDING)));
        // An empty decryption result is treated as an unreadable file.
        if(settingsDecrypted.length() == 0)
            throw new IllegalArgumentException("Failed to parse settings, unknown format");
        
        settingsDecrypted = settingsDecrypted.trim();
        // Order matters: the date check needs the currently held version, and the date it returns
        // is the key material for the payload.
        checkApiVersion(settingsDecrypted);
        String date = checkVersionDate(settingsDecrypted);
        String json = verifyAndDecrypt(settingsDecrypted, date);

        // backup settings if parse failed
        String ver = version;
        int settings1 = setting1;
        boolean settings2 = setting2;
        ReaderType settings3 = setting3;
        int settings4 = setting4;

        // No field is touched before this point, so only JSON failures need the rollback; a
        // missing "version" key or a setting that is not an array ends in the catch.
        try {
        	JSONObject jsonObject = new JSONObject(json);
            version          = jsonObject.getString("version");
            // findSettingValue returns -100 when no rule matches, which setting1 and setting4 turn
            // into 0; for setting2 it simply compares unequal to 1 and gives false.
            setting1         = findSettingValue(jsonObject, "setting1");
            if(setting1 == -100)
                setting1 = 0;
            
            // 0: disabled, 1: enabled
            setting2         = (findSettingValue(jsonObject, "setting2") == 1);
            // 0: regular, 1: motorola, 2: old NexusOne, 3: DIFFNEW 2K, 4: DIFFNEW 4K
            int setting3Value = findSettingValue(jsonObject, "setting3");
            // Any unlisted value, including the -100 no-match result, maps to NORMAL.
            setting3		 = setting3Value == 1 ? ReaderType.MOTOROLA :
                               setting3Value == 2 ? ReaderType.NexusOneWithOldSwiper :
                               setting3Value == 3 ? ReaderType.DiffNew2K :
                               setting3Value == 4 ? ReaderType.DiffNew4K :
                               ReaderType.NORMAL;
            setting4         = findSettingValue(jsonObject, "setting4");

            // setting1 ~ 4 are set to default value if not found in settings file
            if(setting4 == -100)
                setting4 = 0;
        } catch (Exception e) {
            // restore settings if parse failed
            this.version = ver;
            setting1     = settings1;
            setting2     = settings2;
            setting3     = settings3;
            setting4     = settings4;
        	
            throw new IllegalArgumentException("Failed to parse settings");
        }
    }

    private String verifyAndDecrypt(String settings, String date)
    {
        // The MD5 is taken over the bytes decoded from the hex payload, not over the hex text, and
        // the hex strings are compared case-insensitively.
        String hash = settings.substring(25, 57);
        String payload = settings.substring(57);
        byte digest[];
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            digest = messagedigest.digest(CryptoUtil.hexToBytes(payload));
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new IllegalArgumentException("Failed to parse settings, failed to calculate hash value");
        }
        if(!CryptoUtil.bytesToHex(digest).equalsIgnoreCase(hash))
            throw new IllegalArgumentException("Failed to parse settings, invalid hash value");
        
        // The inner key comes from the date stamp, so altering the stamp changes the key as well
        // as the version check.
        byte key[] = buildKeyFromString(date);
        String json = new String(CryptoUtil.decrypt(key, CryptoUtil.hexToBytes(payload)));
        if(json.length() == 0)
            throw new IllegalArgumentException("Failed to parse settings, unable to decrypt");
        else
            return json;
    }

    /**
     * Returns the 12-character stamp; when a version is already held, a stamp earlier than it is
     * rejected, and an equal stamp passes because before() is strict.
     */
    private String checkVersionDate(String settings)
    {
        String date = settings.substring(13, 25);
        if(date == null || date.length() == 0)
            throw new IllegalArgumentException("Failed to parse settings, invalid version format");

        // a settings file older than the currently loaded version is rejected
        if(version != null && version.length() != 0)
        {
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddkkmm", Locale.ENGLISH);
            Date settingsDate;
            try
            {
                settingsDate = simpledateformat.parse(date);
            }
            catch(ParseException parseexception)
            {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            Date currentDate;
            try
            {
                currentDate = simpledateformat.parse(version);
            }
            catch(ParseException parseexception1)
            {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            if(settingsDate.before(currentDate))
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
        }
        return date;
    }

    private int[] getAPIVersion()
    {
        int numbers[] = new int[3];
        // Integer.parseInt failures throw NumberFormatException, itself an
        // IllegalArgumentException, so callers see one exception type.
        String parts[] = SwiperController.getSwiperAPIVersion().split("\\.");
        if(parts == null || parts.length != 3)
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        else
            numbers[0] = Integer.parseInt(parts[0]);
        numbers[1] = Integer.parseInt(parts[1]);
        numbers[2] = Integer.parseInt(parts[2]);
        return numbers;
    }

    private int[] getAPIVersion(String versionString)
        throws IllegalArgumentException
    {
        int numbers[] = new int[3];
        if(versionString == null || versionString.length() == 0)
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        String parts[] = versionString.split("\\.");
        if(parts == null || parts.length != 3)
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        numbers[0] = Integer.parseInt(parts[0]);
        numbers[1] = Integer.parseInt(parts[1]);
        numbers[2] = Integer.parseInt(parts[2]);
        return numbers;
    }

    private String checkApiVersion(String settings)
    {
        // Five characters such as "1.2.3"; any other shape fails the three-part split in
        // getAPIVersion.
        String minVersion = settings.substring(8, 13);
        if(minVersion == null || minVersion.length() == 0)
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        int required[] = getAPIVersion(minVersion);
        if(!isVersionAtLeast(getAPIVersion(), required))
            throw new IllegalArgumentException("Minimum supported API version is larger then current API version");
        else
            return minVersion;
    }

    /**
     * Compares part by part and decides at the first difference: current 2.1.0 against required
     * 2.0.5 returns true at the second part, and equal versions return true.
     */
    private static boolean isVersionAtLeast(int current[], int required[])
    {
        if(current == null || current.length != 3)
            throw new IllegalArgumentException();
        if(required == null || required.length != 3)
            throw new IllegalArgumentException();
        for(int i = 0; i < 3; i++)
            if(current[i] < required[i])
                return false;
            else
            if(current[i] > required[i])
                return true;

        return true;
    }

    /**
     * With a 12-character date, i takes 4, 6, 8 and 10, reading the single digits at those
     * positions into params[0] to params[3]; in a yyyyMMddkkmm stamp these are the first digits of
     * month, day, hour and minute.
     */
    private static byte[] buildKeyFromString(String date)
        throws NumberFormatException, IndexOutOfBoundsException
    {
        byte key[] = new byte[16];
        int params[] = new int[4];
        for(int i = 4; i < date.length(); i += 2)
            params[(i - 4) / 2] = Integer.parseInt(date.substring(i, i + 1));

        for(int k = 0; k < 16; k += 2)
            key[k / 2] = (byte)(params[1] + k | k << params[0]);

        for(int l = 0; l < 16; l += 2)
            key[15 - l / 2] = (byte)(l << params[3] | params[2] + l);

        return key;
    }

    /**
     * Same construction as buildKeyFromString, with the three given values in place of digits read
     * from a date.
     */
    private static byte[] buildKeyFromParams(int params[])
        throws NumberFormatException, IndexOutOfBoundsException
    {
        byte key[] = new byte[16];
        for(int i = 0; i < 16; i += 2)
            key[i / 2] = (byte)(params[1] + i | i << params[2]);

        for(int j = 0; j < 16; j += 2)
            key[15 - j / 2] = (byte)(j << params[1] | params[0] + j);

        return key;
    }

    /**
     * Walks the rule entries in order and returns the "value" of the first model rule matching
     * this device, or -100 when nothing matches.
     */
    private int findSettingValue(JSONObject jsonobject, String tag)
        throws JSONException
    {
        if(jsonobject == null || tag == null || tag.length() == 0)
            throw new JSONException("json == null || tag == null || tag.length() == 0");
        JSONArray entries = jsonobject.getJSONArray(tag);
        for(int i = 0; i < entries.length(); i++)
        {
            JSONObject entry = entries.getJSONObject(i);
            if(entry == null)
                break;
            
            JSONArray manufList = null;
            JSONArray models = null;
            if (entry.has("manuf"))
                manufList = entry.getJSONArray("manuf");
            if (entry.has("model"))
                models = entry.getJSONArray("model");
            // An entry lacking either list stops the whole search, so later entries are never
            // checked and -100 is returned.
            if(manufList == null || models == null)
                break;
            
            // an empty manufacturer list matches every device
            if (!matchesManufacturer(manufList) && manufList.length() != 0)
                continue;
            
            for(int j = 0; j < models.length(); j++)
            {
                JSONObject modelEntry = models.getJSONObject(j);
                JSONArray modelList = null;
                if (modelEntry.has("list"))
                    modelList = modelEntry.getJSONArray("list");
                // A model rule without "list" ends only this inner loop; the search goes on with
                // the next entry.
                if(modelList == null)
                    break;
                
                // As with manufacturers, an empty list matches every model.
                if (!matchesModel(modelList) && modelList.length() != 0)
                	continue;
                
                // A matching model rule without "value" also ends only the inner loop.
                if (modelEntry.has("value"))
                    return modelEntry.getInt("value");
                else
                    break;
            }
        }

        return -100;
    }

    /**
     * Null elements are skipped. A listed name matches when it equals the device manufacturer or
     * is contained in it, so "ABC" matches a device "ABCD" but "ABCD" does not match "ABC".
     */
    private static boolean matchesManufacturer(JSONArray jsonarray)
        throws JSONException
    {
        for(int i = 0; i < jsonarray.length(); i++)
        {
        	if (jsonarray.isNull(i))
        		continue;
            String name = jsonarray.getString(i).toUpperCase(Locale.US);
            if(name.equalsIgnoreCase(manufacturer) || manufacturer.contains(name))
                return true;
        }

        return false;
    }

    /**
     * Same rule as matchesManufacturer, applied to the device model.
     */
    private static boolean matchesModel(JSONArray jsonarray)
        throws JSONException
    {
        for(int i = 0; i < jsonarray.length(); i++)
        {
        	if (jsonarray.isNull(i))
        		continue;
            String name = jsonarray.getString(i).toUpperCase(Locale.US);
            if(name.equalsIgnoreCase(model) || model.contains(name))
                return true;
        }

        return false;
    }
    
    static
    {
        // Computed once at class load, so every match in the process uses the same uppercased
        // values.
        manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
        model = Build.MODEL.toUpperCase(Locale.ENGLISH);
    }
}
