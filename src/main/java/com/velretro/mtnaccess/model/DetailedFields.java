/*
 * Holds the detailed part of a work-order record as a Realm-persisted, Gson-mapped object whose
 * fields are read from JSON keys of the same names. Nested ExtensibleField name/value pairs sit in
 * a RealmList, and toString joins them through getExtensibleFieldsString into a readable dump.
 */
package com.velretro.mtnaccess.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class DetailedFields extends RealmObject implements Serializable {
    @Expose
    @SerializedName("completedTime")
    private String completedTime;
    @Expose
    @SerializedName("ticketSubmitter")
    private String ticketSubmitter;
    @Expose
    @SerializedName("detailedDesc")
    private String detailedDesc;
    @Expose
    @SerializedName("creationTime")
    private String creationTime;
    @Expose
    @SerializedName("ticketOriginator")
    private String ticketOriginator;
    @Expose
    @SerializedName("onSiteArrival")
    private String onSiteArrival;
    @Expose
    @SerializedName("workStart")
    private String workStart;
    @Expose
    @SerializedName("extensibleFields")
    private RealmList<ExtensibleField> extensibleFields;

    /**
     * Starts with an empty list rather than null, so getExtensibleFieldsString can loop over it on
     * an object built in code and simply yields an empty string.
     */
    public DetailedFields() {
        this.extensibleFields = new RealmList<ExtensibleField>();
    }

    /**
     * Prints originator, submitter, creation time, description and extensible fields only;
     * onSiteArrival, workStart and completedTime are left out.
     */
    @Override
    public String toString() {
        return "\n ticketOriginator: " + this.getTicketOriginator() +
                "\n ticketSubmitter: " + this.getTicketSubmitter() +
                "\n creationTime: " + this.getCreationTime() +
                "\n detailedDesc: " + this.getDetailedDesc() +
                "\n extensibleFields [ " + this.getExtensibleFieldsString() + " ]";
    }

    /**
     * Concatenates each field's toString, each prefixed with a newline and a space; for one field
     * named "a" with value "b" the result is "\n \n fieldName: a\n fieldValue: b", and an empty
     * list gives "".
     */
    public String getExtensibleFieldsString() {
        String ExtensibleFields = "";
        for (ExtensibleField er : this.getExtensibleFields()) {
            ExtensibleFields += "\n " + er.toString();
        }
        return ExtensibleFields;
    }

    public String getTicketOriginator() {
        return ticketOriginator;
    }

    public String getTicketSubmitter() {
        return ticketSubmitter;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getDetailedDesc() {
        return detailedDesc;
    }

    public void setTicketOriginator(String ticketOriginator) {
        this.ticketOriginator = ticketOriginator;
    }

    public void setTicketSubmitter(String ticketSubmitter) {
        this.ticketSubmitter = ticketSubmitter;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setDetailedDesc(String detailedDesc) {
        this.detailedDesc = detailedDesc;
    }

    public void setOnSiteArrival(String onSiteArrival) {
        this.onSiteArrival = onSiteArrival;
    }

    public String getOnSiteArrival() {
        return onSiteArrival;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public String getcompletedTime() {
        return completedTime;
    }

    public void setWorkStart(String workStart){ this.workStart = workStart; }

    public String getWorkStart() {
        return workStart;
    }

    public RealmList<ExtensibleField> getExtensibleFields() {
        return extensibleFields;
    }

    /**
     * Replaces the whole list, so the list passed here is the one that toString and
     * getExtensibleFieldsString iterate next.
     */
    public void setExtensibleFields(RealmList<ExtensibleField> extensibleFields) {
        this.extensibleFields = extensibleFields;
    }
}
