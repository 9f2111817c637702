// Stand-in for the Regula Document Reader SDK (see DocumentReader): the scanner's behaviour settings.
package com.regula.documentreader.api.params;

public class Functionality {
    int orientation;

    public FunctionalityEditor edit() {
        return new FunctionalityEditor();
    }

    public class FunctionalityEditor {
        private int orientation = Functionality.this.orientation;

        public FunctionalityEditor setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public void apply() {
            Functionality.this.orientation = orientation;
        }
    }
}
