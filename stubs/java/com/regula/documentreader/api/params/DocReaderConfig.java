// Stand-in for the Regula Document Reader SDK (see DocumentReader): the licence given to initializeReader.
package com.regula.documentreader.api.params;

public class DocReaderConfig {
    final byte[] license;
    final byte[] databasePath;

    public DocReaderConfig(byte[] license, byte[] databasePath) {
        this.license = license;
        this.databasePath = databasePath;
    }
}
