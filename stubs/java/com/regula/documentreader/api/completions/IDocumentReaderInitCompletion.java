// Stand-in for the Regula Document Reader SDK (see DocumentReader): the initialisation callback.
package com.regula.documentreader.api.completions;

import com.regula.documentreader.api.errors.DocumentReaderException;

public interface IDocumentReaderInitCompletion {
    void onInitCompleted(boolean success, DocumentReaderException error);
}
