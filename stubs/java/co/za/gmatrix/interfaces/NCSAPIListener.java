// Stand-in for the G-Matrix NEOCOM SDK's API listener (see co.za.gmatrix.neocom.NEOCOMBLEManager). The
// simulation makes no API calls, so neither method is ever called.
package co.za.gmatrix.interfaces;

import co.za.gmatrix.neocom.NEOCOMBLEManager;

public interface NCSAPIListener {

    void onAPICompletionListener(Object data, NEOCOMBLEManager.APIType info);

    void onAPIError(Object error);
}
