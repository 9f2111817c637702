/*
 * Wraps the three work-order lists of a server reply, assigned, approved and historical, as Gson
 * reads them from keys of the same names. It is not a RealmObject, so it is not stored itself;
 * each list stays null when its key is absent from the JSON, so callers must check for null before
 * iterating.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {
    @Expose
    @SerializedName("assignedRequests")
    private List<WorkOrderData> assignedRequests = null;
    @Expose
    @SerializedName("approvedRequests")
    private List<WorkOrderData> approvedRequests = null;
    @Expose
    @SerializedName("historicalRequests")
    private List<WorkOrderData> historicalRequests = null;

    public List<WorkOrderData> getAssignedRequests() {
        return assignedRequests;
    }

    public void setAssignedRequests(List<WorkOrderData> assignedRequests) {
        this.assignedRequests = assignedRequests;
    }

    public List<WorkOrderData> getApprovedRequests() {
        return approvedRequests;
    }

    public void setApprovedRequests(List<WorkOrderData> approvedRequests) {
        this.approvedRequests = approvedRequests;
    }

    public List<WorkOrderData> getHistoricalRequests() {
        return historicalRequests;
    }

    public void setHistoricalRequests(List<WorkOrderData> historicalRequests) {
        this.historicalRequests = historicalRequests;
    }
}
