// Stand-in for the Regula Document Reader SDK (com.regula.documentreader.api), a vendor SDK that no
// registry here serves, with only the members the code calls. It has no licence check of its own, so
// it accepts none: initializeReader always reports failure, and the reader is never ready on its own.
// A test may mark it ready and give it the documents its scanner reads (forTestsSetReady).
package com.regula.documentreader.api;

import android.content.Context;

import com.regula.documentreader.api.completions.IDocumentReaderCompletion;
import com.regula.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.regula.documentreader.api.errors.DocumentReaderException;
import com.regula.documentreader.api.params.DocReaderConfig;
import com.regula.documentreader.api.params.Functionality;
import com.regula.documentreader.api.params.ParamsCustomization;
import com.regula.documentreader.api.params.ProcessParam;
import com.regula.documentreader.api.results.DocumentReaderResults;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class DocumentReader {

    /** action passed to IDocumentReaderCompletion when a document has been read */
    private static final int COMPLETE = 1;

    private static final DocumentReader instance = new DocumentReader();

    private final ParamsCustomization customization = new ParamsCustomization();
    private final Functionality functionality = new Functionality();
    private final ProcessParam processParams = new ProcessParam();
    private final Queue<DocumentReaderResults> documents = new ArrayDeque<>();
    private boolean ready;

    public static DocumentReader Instance() {
        return instance;
    }

    /** For tests only: marks the reader ready or not, and puts the documents its scanner will read, in order. */
    public static void forTestsSetReady(boolean ready, DocumentReaderResults... scans) {
        instance.ready = ready;
        instance.documents.clear();
        instance.documents.addAll(Arrays.asList(scans));
    }

    public boolean isReady() {
        return ready;
    }

    public void initializeReader(Context context, DocReaderConfig config, IDocumentReaderInitCompletion completion) {
        completion.onInitCompleted(false, new DocumentReaderException("Licence not accepted"));
    }

    /** Reads the next document held before the camera; with none there the scanner keeps waiting. */
    public void showScanner(Context context, IDocumentReaderCompletion completion) {
        if (!ready) {
            throw new IllegalStateException("Document reader is not initialized");
        }
        DocumentReaderResults document = documents.poll();
        if (document != null) {
            completion.onCompleted(COMPLETE, document, null);
        }
    }

    public ParamsCustomization customization() {
        return customization;
    }

    public Functionality functionality() {
        return functionality;
    }

    public ProcessParam processParams() {
        return processParams;
    }
}
