// Stand-in for the Regula Document Reader SDK (see DocumentReader): the scan completion callback.
package com.regula.documentreader.api.completions;

import com.regula.documentreader.api.errors.DocumentReaderException;
import com.regula.documentreader.api.results.DocumentReaderResults;

public interface IDocumentReaderCompletion {
    /** action: 1 complete, 2 cancelled, 3 error */
    void onCompleted(int action, DocumentReaderResults results, DocumentReaderException error);
}
