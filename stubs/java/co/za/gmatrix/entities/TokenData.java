// Stand-in for the G-Matrix NEOCOM SDK's token (see co.za.gmatrix.neocom.NEOCOMBLEManager): the eToken
// a lock unit accepts, split by the app into its parts.
package co.za.gmatrix.entities;

public class TokenData {
    public String IV;
    public String Data;
    public String Error;
    public String DeviceID;
}
