// Stand-in for the Regula Document Reader SDK (see DocumentReader): the processing parameters.
package com.regula.documentreader.api.params;

public class ProcessParam {
    public String dateFormat;
    public String scenario;
}
