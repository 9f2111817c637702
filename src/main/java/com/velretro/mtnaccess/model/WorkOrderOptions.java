package com.velretro.mtnaccess.model;

/**
 * Lock names are compared case-insensitively in WorkOrder. NOLOCK is never tested there, because
 * any unrecognised name already falls through to NoLock.
 */
public class WorkOrderOptions {
    public final static String CLIQ="cliq";
    public final static String BLUELOCK="bluelock";
    public final static String NOLOCK="other";
    public final static String NEOCOM="neocom";

    //CREATED is state after site request returned by server
    public static final String WO_STATUS_CREATED = "created";
    //NEW is state after site request accepted by agent
    public static final String WO_STATUS_NEW = "new";
    public static final String WO_STATUS_IN_PROCESS = "in_process";
    public static final String WO_STATUS_SENT_ACCEPT = "sent_accept";
    //APPROVED is state after site request approved by server
    public static final String WO_STATUS_APPROVED = "approved";
    public static final String WO_STATUS_PENDING_ENABLED = "pending-enabled";
    //ENABLED is state after site enabled by agent which is enable access on tower
    public static final String WO_STATUS_ENABLED = "enabled";
    public static final String WO_STATUS_ENABLING_FAILED = "enabling-failed";
    public static final String WO_STATUS_COMPLETED = "completed";
    //EXPIRED is state after site disabled by agent which is disable access on tower
    public static final String WO_STATUS_EXPIRED = "expired";
    /**
     * State values group statuses into lists. WO_STATE_APPROVED has the same text as
     * WO_STATUS_APPROVED, but it belongs to the state set.
     */
    public static final String WO_STATE_HISTORY = "history";
    public static final String WO_STATE_APPROVED = "approved";

    public static final String WO_STATUS_ACCEPTED = "accepted";
    public static final String WO_STATUS_REJECTED = "rejected";
    public static final String WO_STATE_ASSIGNED = "assigned";

    /**
     * Case-sensitive. For example, "enabled" gives "approved" and "expired" gives "history".
     * Statuses not listed, such as created, in_process or sent_accept, give an empty string. A
     * null status throws.
     */
    public static String getWOStateFromStatus(String status){
        String wo_state = "";
        if(status.equals(WO_STATUS_NEW)){
            wo_state = WO_STATE_ASSIGNED;
        }else if(status.equals(WO_STATUS_APPROVED)){
            wo_state = WO_STATE_APPROVED;
        }else if(status.equals(WO_STATUS_COMPLETED)){
            wo_state = WO_STATE_HISTORY;
        }else if(status.equals(WO_STATUS_EXPIRED)){
            wo_state = WO_STATE_HISTORY;
        }else if(status.equals(WO_STATUS_ENABLED)){
            wo_state = WO_STATE_APPROVED;
        }else if(status.equals(WO_STATUS_REJECTED)){
            wo_state = WO_STATE_HISTORY;
        }else if(status.equals(WO_STATUS_PENDING_ENABLED)){
            wo_state = WO_STATE_APPROVED;
        }else if(status.equals(WO_STATUS_ENABLING_FAILED)){
            wo_state = WO_STATE_APPROVED;
        }else if(status.equals(WO_STATUS_ACCEPTED)){
            wo_state = WO_STATE_APPROVED;
        }
        return wo_state;
    }

    /**
     * Case-insensitive. The four pre-approval statuses all collapse to "new", and any other status
     * is returned unchanged, in its own casing. A null status throws.
     */
    public static String getAppStatus(String status) {
        String appStatus;
        if (status.equalsIgnoreCase(WO_STATUS_NEW) || status.equalsIgnoreCase(WO_STATUS_CREATED) || status.equalsIgnoreCase(WO_STATUS_IN_PROCESS)|| status.equalsIgnoreCase(WO_STATUS_SENT_ACCEPT)) {
            appStatus = "new";
        }else {
            appStatus = status;
        }
        return appStatus;
    }
}
