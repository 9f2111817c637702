// Stand-in for the G-Matrix NEOCOM SDK's command listener (see co.za.gmatrix.neocom.NEOCOMBLEManager).
package co.za.gmatrix.interfaces;

public interface NCSListener {

    /** A command succeeded: the argument is its NEOCOMRL1.DataType. */
    void onCompletionListener(Object completed);

    void onCompletionListener(Object data, Object auth);

    /** A command failed: a String, a NEOCOMRL1.ErrorType or a NEOCOMRL1.TokenErrorType. */
    void onError(Object error);
}
