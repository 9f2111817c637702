// Stand-in for the Regula Document Reader SDK (see DocumentReader): the scanner's look. An editor
// collects changes and apply() puts them on the customization.
package com.regula.documentreader.api.params;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class ParamsCustomization {
    final Map<String, Object> values = new HashMap<>();

    public CustomizationEditor edit() {
        return new CustomizationEditor();
    }

    public class CustomizationEditor {
        private final Map<String, Object> changes = new HashMap<>();

        private CustomizationEditor put(String name, Object value) {
            changes.put(name, value);
            return this;
        }

        public CustomizationEditor setCameraFrameLineLength(int value) { return put("cameraFrameLineLength", value); }
        public CustomizationEditor setCameraFrameCornerRadius(float value) { return put("cameraFrameCornerRadius", value); }
        public CustomizationEditor setTorchImageOn(Drawable value) { return put("torchImageOn", value); }
        public CustomizationEditor setTorchImageOff(Drawable value) { return put("torchImageOff", value); }
        public CustomizationEditor setCloseButtonImage(Drawable value) { return put("closeButtonImage", value); }
        public CustomizationEditor setShowStatusMessages(boolean value) { return put("showStatusMessages", value); }
        public CustomizationEditor setBackgroundMaskAlpha(float value) { return put("backgroundMaskAlpha", value); }
        public CustomizationEditor setStatus(String value) { return put("status", value); }
        public CustomizationEditor setShowHelpAnimation(boolean value) { return put("showHelpAnimation", value); }
        public CustomizationEditor setHelpAnimationImage(Drawable value) { return put("helpAnimationImage", value); }
        public CustomizationEditor setStatusTextSize(int value) { return put("statusTextSize", value); }
        public CustomizationEditor setStatusTextColor(String value) { return put("statusTextColor", value); }
        public CustomizationEditor setCameraFrameActiveColor(String value) { return put("cameraFrameActiveColor", value); }
        public CustomizationEditor setCameraFrameDefaultColor(String value) { return put("cameraFrameDefaultColor", value); }
        public CustomizationEditor setStatusBackgroundColor(String value) { return put("statusBackgroundColor", value); }
        public CustomizationEditor setResultStatusBackgroundColor(String value) { return put("resultStatusBackgroundColor", value); }
        public CustomizationEditor setShowBackgroundMask(boolean value) { return put("showBackgroundMask", value); }

        public void apply() {
            values.putAll(changes);
        }
    }
}
