/*
 * Turns parsed work-order data into a matching set of lock handlers and reports whether site
 * access is enabled. setWorkOrderData must run first: it stores the data and fills lockTypes with
 * one Lock per lock-type entry in the synopsis, each given that same data, and until then
 * getLockTypes returns null.
 */
package com.velretro.mtnaccess.model;

import android.util.Log;

import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.lockproviders.bluelock.BlueLock;
import com.velretro.mtnaccess.lockproviders.cliq.CliqLock;
import com.velretro.mtnaccess.lockproviders.neocom.NeocomLock;
import com.velretro.mtnaccess.lockproviders.nolock.NoLock;

import java.io.Serializable;

public class WorkOrder implements Serializable{

    public WorkOrderData getWorkOrderData() {
        return workOrderData;
    }

    public void setWorkOrderData(WorkOrderData workOrderJsonResponse) {
        this.workOrderData = workOrderJsonResponse;

        // The array size equals the entry count, so an empty lock-type list gives an empty array
        // rather than null.
        lockTypes=new Lock[workOrderData.getSynopsisFields().getLockTypes().size()];

        for (int i = 0; i < workOrderData.getSynopsisFields().getLockTypes().size(); i++) {
           String lockName= (workOrderData.getSynopsisFields().getLockTypes().get(i).getLock());
           if(lockName.equalsIgnoreCase(WorkOrderOptions.CLIQ)){
               Log.d("WorkOrder", "Lock type is cliq");
               lockTypes[i] = new CliqLock(lockName);
           }
           else if(lockName.equalsIgnoreCase(WorkOrderOptions.BLUELOCK)) {
               Log.d("WorkOrder","Lock type is blueloc");
               lockTypes[i] = new BlueLock(lockName);
           } else if(lockName.equalsIgnoreCase(WorkOrderOptions.NEOCOM)){
              Log.d("WorkOrder","Lock type is Neocom");
              lockTypes[i] = new NeocomLock(lockName);
          }else {
               Log.d("WorkOrder","Lock type is nolock");
               lockTypes[i] = new NoLock(lockName);
           }
            lockTypes[i].setWorkOrderData(workOrderJsonResponse);
        }
    }
    Lock[] lockTypes;
    WorkOrderData workOrderData;

    public Lock[] getLockTypes() {
        return lockTypes;
    }

    public boolean isIs_access_enabled() {
       // This comparison is case-sensitive, unlike the lock-name matching above, so a status of
       // "Enabled" reads as false.
       return  (workOrderData.getSynopsisFields().getStatus().equals(WorkOrderOptions.WO_STATUS_ENABLED)) ? true : false;
    }
}
