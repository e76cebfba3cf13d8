package co.zenvavia.survey;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHandler {
    // Declare variables
    private JSONObject jsonObject;
    public JsonHandler(JSONObject object){
        jsonObject = object;
    }
    public JsonHandler(String objectString){
        try {
            jsonObject = new JSONObject(objectString);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null object makes every getter fall into its catch.
            jsonObject = null;
        }
    }

    // Returns value of the given key in the JSON object
    public String getKeyValue(String key){
        try {
            // Numbers and booleans are returned as their string form. A missing key or an unparsed
            // object returns null.
            return jsonObject.getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Returns an object child of the given key in the JSON object
    public JSONObject getChild(String childName){
        try {
            // Null when the key is missing, is not an object, or parsing failed.
            return jsonObject.getJSONObject(childName);
        } catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    // Returns JSON array child of the given key in the JSON object
    public JSONArray getChildArray(String childName){
        try {
            // optJSONArray returns null for a missing or non-array key. An empty array is returned
            // only when the object itself is null.
            return jsonObject.optJSONArray(childName);
        } catch (Exception ex){
            ex.printStackTrace();
            return new JSONArray();
        }
    }
}
