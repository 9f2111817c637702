// Stand-in for the Regula Document Reader SDK (see DocumentReader): what a scan read. It is kept as
// JSON, {"text":{"<field type>":"<value>",...},"images":{"<graphic field type>":"<Base64 PNG>",...}},
// so toJson and fromJson carry both the text fields and the images.
package com.regula.documentreader.api.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentReaderResults {
    private final JSONObject json;

    private DocumentReaderResults(JSONObject json) {
        this.json = json;
    }

    /** null when the document has no such field */
    public String getTextFieldValueByType(int fieldType) {
        JSONObject text = json.optJSONObject("text");
        return text == null || !text.has(String.valueOf(fieldType)) ? null : text.optString(String.valueOf(fieldType));
    }

    /** null when the document has no such image */
    public Bitmap getGraphicFieldImageByType(int fieldType) {
        JSONObject images = json.optJSONObject("images");
        if (images == null || !images.has(String.valueOf(fieldType))) {
            return null;
        }
        byte[] png = Base64.decode(images.optString(String.valueOf(fieldType)), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public String toJson() {
        return json.toString();
    }

    public static DocumentReaderResults fromJson(String json) {
        try {
            return json == null ? null : new DocumentReaderResults(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
