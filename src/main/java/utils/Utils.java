/*
 * JSON helpers for gateway replies: one turns the single entry of a result array into a typed
 * object, the other builds an error reply in that same shape.
 */
package utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static <T> T objFromJson(Class<T> c, String json) {
		T obj = null;
		Gson gson = new Gson();
		JsonElement element = gson.fromJson(json, JsonElement.class);
		JsonObject jObj = element.getAsJsonObject();

		JsonElement res = jObj.get("result");
		// Strips the outer brackets from the array's JSON text, so [{"a":1}] becomes {"a":1}; this
		// gives one object for a one-element array.
		String result = res.toString().substring(1, res.toString().length() - 1);

		obj = gson.fromJson(result, c);

		return obj;
	}
	public static JSONObject invalidRequest(String code,String msg) {
		JSONObject jObj = new JSONObject();
		JSONObject jResult = new JSONObject();
		JSONArray jArray = new JSONArray();
		try {
			
			jResult.put("message", msg);
			jResult.put("responseCode", code);
			jArray.put(jResult);

			// The outer status stays 0 even for errors; the real code sits in the result entry.
			jObj.put("StatusCode", "0");
			jObj.put("StatusMessage", "success message 0");
			jObj.put("result", jArray);

		} catch (JSONException e1) {
			System.out.println("invalidRequest JSONException ===>"+e1.getMessage());
			e1.printStackTrace();
		}
		System.out.println(jObj.toString());
		return jObj;
		
	}
}
