// Stand-in for the G-Matrix NEOCOM SDK's result and error codes (see co.za.gmatrix.neocom.NEOCOMBLEManager).
package co.za.gmatrix.entities;

public final class NEOCOMRL1 {

    private NEOCOMRL1() {
    }

    public enum DataType { OPENLOCK, CLOSELOCK, UPDATEKEY }

    public enum ErrorType {
        CMD_ERROR_NON_COMMAND, CMD_ERROR_FLASH_WRITE_TIMEOUT, CMD_ERROR_USERID, CMD_ERROR_DATA_LENGTH,
        CMD_ERROR_ZERO_ACCELEROMETER, CMD_ERROR_SECRET_KEY_UPDATE, CMD_ERROR_INPUT_STATE
    }

    public enum TokenErrorType {
        ET_CMD_ERROR_SIZE, ET_CMD_FLASH_WRITE_TIMEOUT, ET_CMD_ERROR_ETOKEN_DECRYPT, ET_CMD_ERROR_ETOKEN_CRC,
        ET_CMD_ERROR_ETOKEN_SPENT, ET_CMD_ERROR_ETOKEN_DEVICE_ID, ET_CMD_ERROR_ETOKEN_CREATION_DATE,
        ET_CMD_ERROR_ETOKEN_WORK_ORDER_EXPIRED
    }
}
