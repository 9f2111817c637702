/*
 * Keeps the app's local state in two stores: a Realm database holding work orders with their lock
 * types, user records and per-site Neocom token sets, and an encrypted SharedPreferences holding
 * enrollment state, a saved link, access tokens, key MAC addresses, grouped BL tokens and other
 * single values. init must run before any Realm-backed method, and initiateSharedPreferences
 * before the preference methods, most of which return a default or do nothing while it hasn't
 * succeeded. A sync pass works through a shared keep flag: markFirstAllAsNotToBeDeleted clears it
 * on all work orders, updateWorkOrderRecords sets it on each downloaded one, and
 * deleteDeletedWorkOrders removes those still unflagged. Lock status changes roll up into the work
 * order's status and category, which the category getters then filter on.
 */
package com.velretro.mtnaccess.db;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.lockproviders.neocom.NeocomSecret;
import com.velretro.mtnaccess.lockproviders.neocom.NeocomToken;
import com.velretro.mtnaccess.lockproviders.neocom.NeocomTokensData;
import com.velretro.mtnaccess.model.DetailedFields;
import com.velretro.mtnaccess.model.Loc;
import com.velretro.mtnaccess.model.LockType;
import com.velretro.mtnaccess.model.MTNUser;
import com.velretro.mtnaccess.model.SynopsisFields;
import com.velretro.mtnaccess.model.WorkOrder;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import io.jsonwebtoken.Claims;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDb {

    static final String TAG = "LocalDb";

    /**
     * Key for the integer enrollment state read by getState and written by saveState.
     */
    private static final String SHARED_PREF_KEY = "EnrState";
    private static final String SHARED_PREF_DL = "DynamicLink";
    private static final String SHARED_PREF_TOKENS = "AccessTokens";
    private static final String SHARED_PREF_CLIQ_KEY_MAC_ADDRESS = "CliqKeyMacAddres";
    private static final String SHARED_PREF_CLIQ_KEY_PIN_CHANGE_DONE = "CliqKeyPinChangeDone";
    private static final String SHARED_USER_REG = "UserRegistered";
    private static final String SHARED_USER_DETAILS = "UserDetails";
    /**
     * Used as a prefix: the group id is appended, so each BL token group gets its own preference
     * entry.
     */
    private static final String SHARED_BL_TOKENS = "BL_TOKENS";

    /**
     * Last lists handed out by the three category getters; each getter overwrites its field on
     * every call.
     */
    private static List<WorkOrder> wo_assigned;
    private static List<WorkOrder> wo_accepted;
    private static List<WorkOrder> wo_history;
    /**
     * Encrypted preferences; stays null until initiateSharedPreferences succeeds, and the
     * accessors that check it fall back to a default or skip the write while it is null.
     */
    private static SharedPreferences sharedPreferences;



    /**
     * Initialises Realm and installs the default configuration that every getDefaultInstance call
     * in this class relies on, so it must run before any Realm-backed method here.
     */
    public static void init(Application application) {
        Realm.init(application);

        // With schema version 1 and deleteRealmIfMigrationNeeded, a model change that would need a
        // migration deletes the stored file instead, losing local work orders, users and tokens;
        // allowWritesOnUiThread lets the executeTransaction calls below run on the main thread.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .build();
        Realm.setDefaultConfiguration(configuration);
    }

    /**
     * Returns the default Realm for the calling thread; filterByCurrentState and getUserDetailsObj
     * keep results from it without closing it, so the objects they return remain readable.
     */
    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * True when no WorkOrderData row exists; the size is taken before close because results can't
     * be read once their Realm is closed.
     */
    public static boolean isEmpty() {
        Realm realm = getRealm();
        RealmResults<WorkOrderData> result = realm.where(WorkOrderData.class).findAll();
        Log.d(TAG,"isEmpty called size: " + result.size());
        boolean empty = !(result.size() > 0);
        realm.close();
        return empty;
    }

    /**
     * Upserts each downloaded work order by siteAccessId, copying its fields and children into
     * managed objects and setting its keep flag, so it survives the following
     * deleteDeletedWorkOrders.
     */
    public static void updateWorkOrderRecords(final List<WorkOrderData> workOrderDataList){

        // The class lock serializes this with deleteNeocomTokens, updateNeocomTokens and
        // markNeocomLockAsStoodDown, which take the same lock; the other writers here don't lock.
        synchronized (LocalDb.class){

            Realm realm = null;

            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {

                        // executeTransaction commits the whole list at once; an exception on any
                        // item, such as a null synopsis, lock list or location, cancels the
                        // transaction and no work order from this call is saved.
                        for (WorkOrderData downloaded : workOrderDataList){
                            //get the saved work order or create a new local object
                            WorkOrderData localWorkOrder = realm.where(WorkOrderData.class)
                                    .equalTo(WorkOrderData.PROPERTY_siteAccessId, downloaded.getSiteAccessId().trim()).findFirst();

                            // No stored row carries this trimmed id, so a new row is created and
                            // filled below.
                            if (localWorkOrder == null){
                                localWorkOrder = realm.createObject(WorkOrderData.class);
                            }

                            localWorkOrder.setWo_category(downloaded.getWo_category());

                            localWorkOrder.setSiteAccessId(downloaded.getSiteAccessId());
                            // Setting the flag here is what keeps this row alive after
                            // markFirstAllAsNotToBeDeleted cleared it.
                            localWorkOrder.setIsNotDeleted(true);

                            //synopsis fields
                            SynopsisFields synopsisFields = realm.createObject(SynopsisFields.class);
                            // The downloaded object is only read; its synopsis, lock types,
                            // location and details are copied into newly created managed objects
                            // that replace the links on the stored row.
                            SynopsisFields copySynopsis = downloaded.getSynopsisFields();

                            //Attach all the properties to the synopsis fields
                            synopsisFields.setRemedyRefNo(copySynopsis.getRemedyRefNo());

                            synopsisFields.setStatus(copySynopsis.getStatus());
                            synopsisFields.setShortDescription(copySynopsis.getShortDescription());
                            synopsisFields.setSiteId(copySynopsis.getSiteId());
                            synopsisFields.setSiteAddress(copySynopsis.getSiteAddress());

                            RealmList<LockType> lockTypeRealmList = new RealmList<>();

                            // Lock types are copied in download order; an empty list leaves the
                            // work order with no locks, which makes every all-locks check in
                            // updateLockStatus pass at once.
                            for (int i = 0; i < copySynopsis.getLockTypes().size(); i++){
                                LockType lockType = realm.createObject(LockType.class);
                                lockType.setStatus(copySynopsis.getLockTypes().get(i).getStatus());
                                lockType.setLock(copySynopsis.getLockTypes().get(i).getLock());
                                lockTypeRealmList.add(lockType);
                            }

                            synopsisFields.setLockTypes(lockTypeRealmList);
                            synopsisFields.setDuration(copySynopsis.getDuration());
                            synopsisFields.setStartDateTime(copySynopsis.getStartDateTime());
                            synopsisFields.setEndDateTime(copySynopsis.getEndDateTime());

                            //set the location loc object
                            Loc locCreated = realm.createObject(Loc.class);
                            locCreated.setLatitude(copySynopsis.getLoc().getLatitude());
                            locCreated.setLongitude(copySynopsis.getLoc().getLongitude());

                            synopsisFields.setLoc(locCreated);

                            //set the synopsis fields in work order data
                            localWorkOrder.setSynopsisFields(synopsisFields);
                            Log.d(TAG, "Setting the is not deteted as true for " + localWorkOrder.getSynopsisFields().getRemedyRefNo());

                            //set the detailed fields
                            DetailedFields detailedFields = realm.createObject(DetailedFields.class);
                            // Detail fields are copied one by one, like the synopsis fields above.
                            DetailedFields copyDetailedFields = downloaded.getDetailedFields();

                            detailedFields.setTicketOriginator(copyDetailedFields.getTicketOriginator());
                            detailedFields.setTicketSubmitter(copyDetailedFields.getTicketSubmitter());
                            detailedFields.setCreationTime(copyDetailedFields.getCreationTime());
                            detailedFields.setDetailedDesc(copyDetailedFields.getDetailedDesc());
                            detailedFields.setOnSiteArrival(copyDetailedFields.getOnSiteArrival());
                            detailedFields.setCompletedTime(copyDetailedFields.getcompletedTime());
                            detailedFields.setWorkStart(copyDetailedFields.getWorkStart());

                            //set the detailed fields in work order data
                            localWorkOrder.setDetailedFields(detailedFields);
                        }
                    }
                });

            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }

            Log.d(TAG,"updateWorkOrderRecords called");
        }

    }

    /**
     * Sets the first lock whose name matches lockType, ignoring case, to newstatus, then rolls up:
     * for enabled, pending-enabled or completed, when every lock of the work order now qualifies,
     * the work order takes newstatus through updateWorkOrderStatus and true is returned. Any other
     * status string, or a lock set that doesn't all qualify, returns false and leaves the work
     * order status as it was.
     */
    public static boolean updateLockStatus(final WorkOrderData rwo, final String lockType, final String newstatus){
        //change the lock status
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            // rwo is changed directly rather than re-queried through r, so the write is stored
            // only if rwo is a managed object of this thread's Realm.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    for (int i = 0; i < rwo.getSynopsisFields().getLockTypes().size(); i++){
                        if (rwo.getSynopsisFields().getLockTypes().get(i).getLock().equalsIgnoreCase(lockType)){
                            rwo.getSynopsisFields().getLockTypes().get(i).setStatus(newstatus);
                            break;
                        }
                    }
                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }

        // Example: locks Alpha disabled and Beta enabled; setting Alpha to enabled makes both
        // enabled, so the work order becomes enabled and true is returned.
        if (newstatus.equalsIgnoreCase("enabled")){
            //check if all are enabled
            boolean allEnabled = true;
            for (int i = 0; i < rwo.getSynopsisFields().getLockTypes().size(); i++){
                if (!rwo.getSynopsisFields().getLockTypes().get(i).getStatus().equalsIgnoreCase("enabled")){
                    allEnabled = false;
                }
            }
            if (allEnabled){
                updateWorkOrderStatus(rwo, newstatus);
                return true;
            }

        }
        else if (newstatus.equalsIgnoreCase("pending-enabled")){
            //verify if all are enabled or pending-enabled
            boolean allPendingEnabled = true;
            // enabled also counts here. Example: Alpha enabled and Beta set to pending-enabled
            // pass this check, so the work order becomes pending-enabled, while a third lock still
            // disabled would make it return false.
            for (int i = 0; i < rwo.getSynopsisFields().getLockTypes().size(); i++){
                if (!rwo.getSynopsisFields().getLockTypes().get(i).getStatus().equalsIgnoreCase("enabled") && !rwo.getSynopsisFields().getLockTypes().get(i).getStatus().equalsIgnoreCase("pending-enabled")){
                    allPendingEnabled = false;
                }
            }
            if (allPendingEnabled){
                updateWorkOrderStatus(rwo, newstatus);
                return true;
            }

        }
        else if (newstatus.equalsIgnoreCase("completed")){
            //verify if all completed
            boolean allCompleted = true;
            // Completed needs every lock completed; an enabled or pending lock blocks it.
            for (int i = 0; i < rwo.getSynopsisFields().getLockTypes().size(); i++){
                if (!rwo.getSynopsisFields().getLockTypes().get(i).getStatus().equalsIgnoreCase("completed")){
                    allCompleted = false;
                }
            }
            if (allCompleted){
                updateWorkOrderStatus(rwo, newstatus);
                return true;
            }

        }

        return false;

    }

    /**
     * Writes the status and the category that WorkOrderOptions.getWOStateFromStatus derives from
     * it in one transaction, which moves the work order between the lists that
     * filterByCurrentState returns.
     */
    public static void updateWorkOrderStatus(final WorkOrderData rwo, final String newstatus){
        //change the work order status
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    rwo.getSynopsisFields().setStatus(newstatus);
                    //get the new category also
                    String newCategory = WorkOrderOptions.getWOStateFromStatus(newstatus);
                    rwo.setWo_category(newCategory);
                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Builds an MTNUser from the claims of a JWT checked by Utility.verifyJWT and merges it into
     * the stored user; when verification gives no claims nothing is written.
     */
    public static void populateMTNUserObjFromJWTAndSaveInDb(String jwtString) {
        Log.d(TAG, "In populateMTNUserObjFromJWTAndSaveInDb");

        Claims claims = Utility.verifyJWT(jwtString);
        if ( claims == null ){
            Log.d(TAG, "Claims is null so not saving any user details to db");
        }else {
            String given_name = (String) claims.get("given_name");
            String family_name = (String)claims.get("family_name");
            String phone = (String)claims.get("oxTrustPhoneValue");
            String phone_value = null;
            // The phone claim holds a JSON object as text and only its value member is kept;
            // malformed JSON leaves the number null, which updateUserDetails then skips instead of
            // overwriting.
            if (phone != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(phone);
                    phone_value = jsonObject.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String identityNo = (String)claims.get("title");
            String contractor = (String)claims.get("name");
            String dateJoined = (String)claims.get("oxCreationTimestamp");
            String uuid = (String)claims.get("sub");
            // Without a sub claim the id falls back to getUid, which reads the stored user first
            // and then the saved link.
            if(uuid == null) uuid = getUid();
            String mtn_user_name;
            // Example: given X and family Y give "X Y"; only one of them gives that one alone;
            // neither gives an empty string.
            if (family_name != null && given_name != null){
                mtn_user_name = given_name + " " + family_name;
            }
            else if (family_name == null && given_name != null){
                mtn_user_name = given_name;
            }
            else if (given_name == null && family_name != null){
                mtn_user_name = family_name;
            }
            else
                mtn_user_name = "";

            //save the user details
            MTNUser mtnUser = new MTNUser();
            mtnUser.setGivenName(given_name);
            mtnUser.setFamilyName(family_name);
            mtnUser.setName(mtn_user_name);
            mtnUser.setTelephoneNumber(phone_value);
            mtnUser.setIdentityNo(identityNo);
            mtnUser.setContractor(contractor);
            mtnUser.setEmail((String) claims.get("email"));
            mtnUser.setIcryptoUserId(uuid);
            mtnUser.setDateJoined(dateJoined);

            Log.d(TAG, "MTN User created or updated. details are " + mtnUser.toString());
            // A merge, not a replace: claims missing from the token leave the stored values
            // untouched.
            updateUserDetails(mtnUser);
        }


    }

    /**
     * Returns the last MTNUser in the result order, or null when none exists; the Realm is left
     * open so the returned managed object stays readable.
     */
    public static MTNUser getUserDetailsObj() {

        RealmResults<MTNUser> result = getRealm().where(MTNUser.class).findAll();

        if(result != null && result.size() > 0){
            //get the last index and return the mtn user object
            return result.get(result.size()-1);
        }
        return null;
    }

    /**
     * Upserts by icryptoUserId: the stored user with the trimmed id is updated, otherwise a new
     * one is created, so a user whose id is null is always added as a new record, and
     * getUserDetailsObj then reads the last one.
     */
    public static void updateUserDetails(final MTNUser mtnUser){

        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {

                    MTNUser rmtnUser = null ;

                    if (mtnUser != null && mtnUser.getIcryptoUserId() != null)
                        rmtnUser  = r.where(MTNUser.class).equalTo(MTNUser.PROPERTY_icryptoUserId, mtnUser.getIcryptoUserId().trim()).findFirst();

                    if (rmtnUser == null){
                        //Create the MTNUser Obj
                        rmtnUser = r.createObject(MTNUser.class);
                    }

                    // Only non-null fields are copied, so a partly filled MTNUser changes just the
                    // fields it carries.
                    if (mtnUser.getIcryptoUserId() != null)
                        rmtnUser.setIcryptoUserId(mtnUser.getIcryptoUserId());
                    if (mtnUser.getGivenName() != null)
                        rmtnUser.setGivenName(mtnUser.getGivenName());
                    if (mtnUser.getFamilyName() != null)
                        rmtnUser.setFamilyName(mtnUser.getFamilyName());
                    if (mtnUser.getContractor() != null)
                        rmtnUser.setContractor(mtnUser.getContractor());
                    if (mtnUser.getIdentityNo() != null)
                        rmtnUser.setIdentityNo(mtnUser.getIdentityNo());
                    if (mtnUser.getTelephoneNumber() != null)
                        rmtnUser.setTelephoneNumber(mtnUser.getTelephoneNumber());
                    if (mtnUser.getName() != null)
                        rmtnUser.setName(mtnUser.getName());
                    // A state of 0 counts as unset, so this method cannot put a stored state back
                    // to 0.
                    if (mtnUser.getState() != 0)
                        rmtnUser.setState(mtnUser.getState());
                    if (mtnUser.getSelfieImg() != null)
                        rmtnUser.setSelfieImg(mtnUser.getSelfieImg());
                    if (mtnUser.getDateJoined() != null)
                        rmtnUser.setDateJoined(mtnUser.getDateJoined());
                    if (mtnUser.getEmail() != null)
                        rmtnUser.setEmail(mtnUser.getEmail());
                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * First step of the sync sweep: clears the keep flag on all work orders so that only the ones
     * rewritten by updateWorkOrderRecords regain it before deleteDeletedWorkOrders runs.
     */
    public static void markFirstAllAsNotToBeDeleted(){

        Log.d(TAG,"markFirstAllAsNotToBeDeleted called");
        //get all the existing records
        Realm check = getRealm();
        RealmResults<WorkOrderData> localWOList = check.where(WorkOrderData.class).findAll();
        boolean found = localWOList != null && localWOList.size() > 0;
        check.close();
        if (found){

            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {

                        RealmResults<WorkOrderData> localWOList = r.where(WorkOrderData.class).findAll();

                        for (WorkOrderData localWorkOrderData : localWOList){
                            Log.d(TAG, "Marking the work order as not deleted for site access request " + localWorkOrderData.getSiteAccessId());
                            localWorkOrderData.setIsNotDeleted(false);
                        }
                    }
                });
            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Resets isKeyUpdationDone on all stored work orders with the same check-then-write pattern;
     * updateIsKeyUpdationDone sets it back for a single work order.
     */
    public static void markTheKeyUpdationFalse(){
        Log.d(TAG,"markAllTheWOAsKeyUpdationNotDone called");
        //get all the existing records
        Realm check = getRealm();
        RealmResults<WorkOrderData> localWOList = check.where(WorkOrderData.class).findAll();
        boolean found = localWOList != null && localWOList.size() > 0;
        check.close();
        if (found){

            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {

                        RealmResults<WorkOrderData> localWOList = r.where(WorkOrderData.class).findAll();

                        for (WorkOrderData localWorkOrderData : localWOList){
                            Log.d(TAG, "Marking the key updation as false " + localWorkOrderData.getSiteAccessId());
                            localWorkOrderData.setIsKeyUpdationDone(false);
                        }
                    }
                });
            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Deletes work orders whose keep flag is still false; run right after
     * markFirstAllAsNotToBeDeleted with no update in between, it removes all of them.
     */
    public static void deleteDeletedWorkOrders(){

        Log.d(TAG,"deleteDeletedWorkOrders called");
        //get all the existing records
        Realm check = getRealm();
        RealmResults<WorkOrderData> localWOList = check.where(WorkOrderData.class).findAll();
        boolean found = localWOList != null && localWOList.size() > 0;
        check.close();
        if (found){

            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {

                        RealmResults<WorkOrderData> localWOList = r.where(WorkOrderData.class).findAll();

                        // Deleting inside the loop is allowed because the for-each iterator of
                        // RealmResults walks a snapshot, so removed rows don't shift the
                        // iteration.
                        for (WorkOrderData localWorkOrderData : localWOList){

                            //delete the work order from db if it is not updated
                            if (!localWorkOrderData.getIsNotDeleted()){

                                Log.d(TAG,"Is not deleted "+localWorkOrderData.getIsNotDeleted());

                                //Delete this work order as it has not been updated
                                Log.d(TAG,"Deleting work order with "+localWorkOrderData.getSiteAccessId());
                                if (localWorkOrderData != null)
                                    localWorkOrderData.deleteFromRealm();
                            }
                        }
                    }
                });
            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }

    /**
     * Wraps each work order whose category equals the argument exactly, with case counted, in a
     * new WorkOrder; the Realm stays open so the wrapped objects can still be read after return.
     */
    public static ArrayList<WorkOrder> filterByCurrentState(String wo_category){

        RealmResults<WorkOrderData> workOrderDataList = getRealm().where(WorkOrderData.class).equalTo(WorkOrderData.PROPERTY_wo_category, wo_category).findAll();

        ArrayList<WorkOrder> workOrders = new ArrayList<>();
        for(WorkOrderData workOrderData: workOrderDataList){
            WorkOrder workOrder = new WorkOrder();
            workOrder.setWorkOrderData(workOrderData);
            workOrders.add(workOrder);
        }

        return workOrders;
    }

    public static List<WorkOrder> getAssignedWoFromLocalDb(){

        // A work order appears here only when its stored category is exactly assigned.
        wo_assigned = filterByCurrentState("assigned");
        return wo_assigned;
    }

    public static List<WorkOrder> getAcceptedWoFromLocalDb(){

        // Accepted work orders are those stored with the category approved.
        wo_accepted = filterByCurrentState("approved");
        return wo_accepted;
    }

    public static List<WorkOrder> getHistoryWoFromLocalDb(){

        // Work orders stored with the category history.
        wo_history = filterByCurrentState("history");

        return wo_history;
    }

    /**
     * Finds the work order matching both category and siteAccessId; the returned WorkOrder holds
     * null data when none matches. The lookup runs inside a transaction although it only reads.
     */
    public static WorkOrder getWorkOrderData(final String siteAccessId, final String current_category){

        WorkOrder mWorkOrder = new WorkOrder();
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {

                    WorkOrderData mWorkOrderData = r.where(WorkOrderData.class).equalTo(WorkOrderData.PROPERTY_wo_category, current_category).equalTo(WorkOrderData.PROPERTY_siteAccessId, siteAccessId).findFirst();
                    mWorkOrder.setWorkOrderData(mWorkOrderData);
                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }

        return mWorkOrder;
    }

    /**
     * The flag is written straight onto the passed object, so it is stored only if that object is
     * managed by this thread's Realm.
     */
    public static void updateIsKeyUpdationDone(final WorkOrderData workOrderData, final boolean isKeyUpdationDone){

        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {

                    workOrderData.setIsKeyUpdationDone(isKeyUpdationDone);

                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Same pattern as updateIsKeyUpdationDone, for the flag recording that the failed-enable
     * message was shown.
     */
    public static void updateIsCliqEnableFailedMsgShown(final WorkOrderData workOrderData, final boolean isCliqEnabledFailedMsgShown){

        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {

                    workOrderData.setIsCliqEnableFailedMessageShow(isCliqEnabledFailedMsgShown);

                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Removes the stored token set for a site access id, if one exists; takes the class lock
     * shared with the other Neocom writers and updateWorkOrderRecords.
     */
    public static void deleteNeocomTokens(final String siteAccessId){


        synchronized (LocalDb.class){

            Realm realm = null;

            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {

                        NeocomTokensData neocomTokensData = realm.where(NeocomTokensData.class).equalTo(NeocomTokensData.PROPERTY_siteAccessId, siteAccessId).findFirst();

                        if (neocomTokensData != null)
                            neocomTokensData.deleteFromRealm();
                    }
                });

            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }

            Log.d(TAG,"updateWorkOrderRecords called");
        }
    }

    /**
     * Replaces a site's token set: finds or creates its NeocomTokensData and links a new list of
     * copies of the given tokens and their secrets. The stood-down flag is not copied, so marks
     * set earlier by markNeocomLockAsStoodDown don't carry over to the new copies.
     */
    public static void updateNeocomTokens(final String siteAccessId, final List<NeocomToken> neocomTokens){


        synchronized (LocalDb.class){

            Realm realm = null;

            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {

                        NeocomTokensData neocomTokensData = realm.where(NeocomTokensData.class).equalTo(NeocomTokensData.PROPERTY_siteAccessId, siteAccessId).findFirst();

                        if (neocomTokensData == null)
                            neocomTokensData = realm.createObject(NeocomTokensData.class);

                        neocomTokensData.setSiteAccessId(siteAccessId);


                        RealmList<NeocomToken> neocomTokensList = new RealmList<>();

                        for (NeocomToken neocomToken : neocomTokens){

                            NeocomToken copyNeocomToken = realm.createObject(NeocomToken.class);
                            copyNeocomToken.setToken(neocomToken.getToken());
                            copyNeocomToken.setDeviceId(neocomToken.getDeviceId());
                            copyNeocomToken.setAssetName(neocomToken.getAssetName());
                            copyNeocomToken.setError(neocomToken.getError());
                            RealmList<NeocomSecret> neocomSecretList = new RealmList<>();

                            // Secrets are copied in list order into new managed objects; an empty
                            // secret list gives the token an empty list.
                            for (int i = 0; i < neocomToken.getSecrets().size(); i++){
                                NeocomSecret neocomSecret = realm.createObject(NeocomSecret.class);
                                neocomSecret.setSecret(neocomToken.getSecrets().get(i).getSecret());
                                neocomSecretList.add(neocomSecret);
                            }

                            copyNeocomToken.setSecrets(neocomSecretList);
                            neocomTokensList.add(copyNeocomToken);
                        }

                        neocomTokensData.setTokens(neocomTokensList);
                    }
                });

            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }

            Log.d(TAG,"updateWorkOrderRecords called");
        }
    }

    /**
     * Sets stoodDown on the first token in the site's set whose device id matches deviceUid
     * ignoring case; nothing changes when the site or the device isn't found.
     */
    public static void markNeocomLockAsStoodDown(final String siteAccessId, final String deviceUid){


        synchronized (LocalDb.class){

            Realm realm = null;

            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {

                        NeocomTokensData neocomTokensData = realm.where(NeocomTokensData.class).equalTo(NeocomTokensData.PROPERTY_siteAccessId, siteAccessId).findFirst();

                        if (neocomTokensData != null){
                            List<NeocomToken> neocomTokensList = neocomTokensData.getTokens();

                            for (NeocomToken nt: neocomTokensList){
                                if (nt.getDeviceId().equalsIgnoreCase(deviceUid)){
                                    Log.d(TAG, "Marking the neocom lock as stood down true ");
                                    nt.setStoodDown(true);
                                    break;
                                }
                            }
                        }
                    }
                });

            }
            finally {
                if (realm != null) {
                    realm.close();
                }
            }

            Log.d(TAG,"markNeocomLockAsStoodDown called");
        }
    }

    public static NeocomTokensData getNeocomTokensData(final String siteAccessId){

        // The one-element array lets the anonymous transaction hand its result out, since captured
        // locals must be effectively final; it stays null when the site has no stored tokens.
        final NeocomTokensData neocomTokensData[] = new NeocomTokensData[1];
        neocomTokensData[0] = null;
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {

                    neocomTokensData[0] = realm.where(NeocomTokensData.class).equalTo(NeocomTokensData.PROPERTY_siteAccessId, siteAccessId).findFirst();

                }
            });
        }
        finally {
            if (realm != null) {
                realm.close();
            }
        }

        return neocomTokensData[0];

    }

    /**
     * Creates the encrypted preferences once, in a file named after the app_name string, with keys
     * encrypted by AES-256-SIV and values by AES-256-GCM under a master key from MasterKeys; later
     * calls do nothing. On a key or I/O failure the field stays null and the preference methods
     * fall back to their defaults.
     */
    public static void initiateSharedPreferences(Context context) {

        try {
            if (sharedPreferences == null) {
                String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

                sharedPreferences = EncryptedSharedPreferences.create(
                        context.getString(R.string.app_name),
                        mainKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            }
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "Exception thrown in init of shared pref " + e);
        } catch (IOException e) {
            Log.d(TAG, "Exception thrown in init of shared pref1 " + e);
        }
    }

    public static void saveDynamicLink( String val) {
        if(sharedPreferences==null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREF_DL, val);
        // commit writes synchronously, so the value is stored before the method returns; the other
        // setters here do the same.
        editor.commit();
    }

    /**
     * Stores the whole token JSON as text; getAccessTokens reuses it while it holds a non-empty
     * access_token.
     */
    public static void saveAccessTokens( JSONObject tokensJson) {
        Log.d(TAG, "In saving access tokens");
        if(sharedPreferences==null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREF_TOKENS, tokensJson.toString());
        editor.commit();
    }

    /**
     * Returns the stored token JSON text, or {} when none is stored or preferences are
     * unavailable.
     */
    public static String getSavedAccessTokens() {
        if(sharedPreferences==null)
            return "{}";
        String tokensStr = sharedPreferences.getString(SHARED_PREF_TOKENS, "{}");
        Log.d(TAG, "In get access tokens");
        return tokensStr;
    }

    /**
     * Delivers tokens through iCryptoCallback: with tryToDownload it goes straight to
     * Utility.downloadTokens, otherwise it tries the stored JSON first. Without download it reads
     * the field with no null check, so initiateSharedPreferences must have succeeded before.
     */
    public static void getAccessTokens(AppCompatActivity app, boolean tryToDownload, iCryptoCallback iCryptoCallback) {

        Log.d(TAG, "Get access tokens with download fresh as " + tryToDownload);
        if (tryToDownload) {
            Utility.downloadTokens(app, iCryptoCallback);
        }
        else {

            String tokensJsonStr = sharedPreferences.getString(SHARED_PREF_TOKENS, "{}");
            Log.d(TAG, "Tokens json fetched");

            // A stored {} counts as no tokens and triggers a download, as does JSON without a
            // non-empty access_token; text that doesn't parse reports unknownError and does not
            // download.
            if(tokensJsonStr != null && !tokensJsonStr.equalsIgnoreCase("{}")) {
                JSONObject tokensJson = null;
                try {
                    tokensJson = new JSONObject(tokensJsonStr);
                    String accessToken = tokensJson.optString("access_token", "");
                    if(accessToken ==null || accessToken.equalsIgnoreCase("")) {
                        Log.d(TAG, "But access token is missing so downloading fresh");
                        Utility.downloadTokens(app, iCryptoCallback);
                    }
                    else
                        iCryptoCallback.onSuccess(tokensJson);
                } catch (JSONException e) {
                    iCryptoCallback.onFailure(iCryptoError.unknownError);
                }
            }
            else {
                Utility.downloadTokens(app, iCryptoCallback);
            }
        }

    }

    /**
     * Writes nothing when preferences are unavailable, so the state is lost in that case.
     */
    public static void saveState( int state) {
        if(sharedPreferences==null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREF_KEY, state);
        editor.commit();
    }

    /**
     * Returns 0 both when no state was saved and when preferences are unavailable.
     */
    public static int getState() {

        if(sharedPreferences == null)
            return 0;

        return sharedPreferences.getInt(SHARED_PREF_KEY, 0);
    }

    /**
     * Returns null when preferences are unavailable and an empty string when no link was saved;
     * getUid treats both as no link.
     */
    public static String getLink(){
        if(sharedPreferences == null)
            return null;

        return sharedPreferences.getString(SHARED_PREF_DL, "");
    }

    /**
     * Prefers the id of the stored MTNUser, otherwise reads the uuid query parameter of the saved
     * link: a link ending in ?uuid=abc gives abc. Returns an empty string with no link, and null
     * when the link lacks that parameter.
     */
    public static String getUid(){

        String uid = "";

        Log.d(TAG, "Get UID called");
        MTNUser mtnUser = getUserDetailsObj();
        if (mtnUser != null && mtnUser.getIcryptoUserId() != null){

            Log.d(TAG, "Returned the uid from the mtn user object " + mtnUser.getIcryptoUserId());
            return mtnUser.getIcryptoUserId();

        }
        //fall back to the uuid in the saved link
        String link = getLink();

        if (link != null && !link.equalsIgnoreCase("")) {
            Uri url = Uri.parse(link);
            uid = url.getQueryParameter("uuid");
        }
        Log.d(TAG, "Returned the uid from the saved link object " + uid);
        return uid;
    }

    /**
     * Adds a key MAC address to the stored JSON list. Example: stored ["AA","BB"] and saving "aa"
     * first removes "AA", leaving ["BB"], then stores ["BB","aa"].
     */
    public static void saveCliqKeyMacAddress(String ma){

        if(sharedPreferences==null)
            return;

        // Removing first keeps the list free of duplicates that differ only in case and moves a
        // re-saved address to the end.
        deleteCliqKeyMacAddress(ma);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        List<String> macs = getCliqKeyMacAddress();

        macs.add(ma);

        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < macs.size(); i++) {
                jsonArray.put(i, macs.get(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error saving mac addresses ");
        }

        editor.putString(SHARED_PREF_CLIQ_KEY_MAC_ADDRESS, jsonArray.toString());
        editor.commit();
    }

    /**
     * Removes the first entry equal to ma ignoring case and writes the list back, even when
     * nothing matched.
     */
    public static void deleteCliqKeyMacAddress(String ma){

        if(sharedPreferences==null)
            return;

        List<String> macs = getCliqKeyMacAddress();

        for (int i =0 ; i < macs.size(); i++){
            String found = macs.get(i);
            if (ma.equalsIgnoreCase(found)){
                macs.remove(i);
                break;
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < macs.size(); i++) {
                jsonArray.put(i, macs.get(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error saving mac addresses ");
        }

        editor.putString(SHARED_PREF_CLIQ_KEY_MAC_ADDRESS, jsonArray.toString());
        editor.commit();
    }

    /**
     * Parses the stored JSON array, defaulting to []; text that doesn't parse yields an empty
     * list. The result is a new list, so changing it doesn't touch storage.
     */
    public static List<String> getCliqKeyMacAddress(){

        if(sharedPreferences == null)
            return new ArrayList<>();

        String macStr = sharedPreferences.getString(SHARED_PREF_CLIQ_KEY_MAC_ADDRESS, "[]");

        List<String> macs = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(macStr);
            for (int i = 0; i < array.length(); i++) {
                String mac = array.optString(i);
                macs.add(mac);
            }
        }
        catch (JSONException je){
            Log.d(TAG, "Error fetching mac addresses");
        }

        return macs;

    }

    /**
     * False both when never saved and when preferences are unavailable.
     */
    public static boolean getCliqKeyPinChangeDone(){

        if(sharedPreferences == null)
            return false;

        return sharedPreferences.getBoolean(SHARED_PREF_CLIQ_KEY_PIN_CHANGE_DONE, false);
    }

    public static void saveCliqKeyPinChangeDone(boolean val){

        if(sharedPreferences==null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREF_CLIQ_KEY_PIN_CHANGE_DONE, val);
        editor.commit();
    }

    /**
     * False both when never saved and when preferences are unavailable.
     */
    public static boolean getUserRegisteredOnce(){

        if(sharedPreferences == null)
            return false;

        return sharedPreferences.getBoolean(SHARED_USER_REG, false);
    }

    public static void setUserRegisteredOnce(boolean val){

        if(sharedPreferences==null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_USER_REG, val);
        editor.commit();
    }

    /**
     * Stores only the display name built from given_name and family_name, with the same rule as
     * populateMTNUserObjFromJWTAndSaveInDb, and returns it; returns an empty string without
     * writing when preferences are unavailable or the JWT gives no claims.
     */
    public static String saveUserDetails(String jwtString) {

        if(sharedPreferences == null) return "";

        Claims claims = Utility.verifyJWT(jwtString);
        if(claims == null) return "";
        String given_name = (String) claims.get("given_name");
        String family_name = (String)claims.get("family_name");
        String mtn_user_name;
        if (family_name != null && given_name != null){
            mtn_user_name = given_name + " " + family_name;
        }
        else if (family_name == null && given_name != null){
            mtn_user_name = given_name;
        }
        else if (given_name == null && family_name != null){
            mtn_user_name = family_name;
        }
        else mtn_user_name = "";

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_USER_DETAILS, mtn_user_name);
        editor.commit();
        return mtn_user_name;
    }

    public static String getUserDetails() {

        if(sharedPreferences == null) return "";

        return sharedPreferences.getString(SHARED_USER_DETAILS, "");
    }

    /**
     * Joins a group's tokens with ">>>" under the prefixed key. Example: ["a","b","c"] is stored
     * as "a>>>b>>>c". A token containing ">>>" comes back split into several tokens.
     */
    public static void saveBLTokens(String  groupId, List<String> blTokenStrList){

        if(sharedPreferences==null)
            return;

        Log.d(TAG, "In save BL tokens");

        SharedPreferences.Editor editor = sharedPreferences.edit();

        String concatTokens = "";

        for (int i = 0; i < blTokenStrList.size() ; i++){
            concatTokens += blTokenStrList.get(i);
            if (i < blTokenStrList.size() - 1)
                concatTokens += ">>>";
        }

        Log.d(TAG, "Concat tokens built");

        editor.putString(SHARED_BL_TOKENS + groupId, concatTokens);

        editor.commit();
    }

    /**
     * Returns an empty list when preferences are unavailable but null when the group was never
     * saved. Splitting drops trailing empty strings: "a>>>" gives ["a"], while an empty stored
     * string gives a list holding one empty string.
     */
    public static List<String> getBLTokens(String  groupId) {

        if(sharedPreferences==null)
            return new ArrayList<>();

        Log.d(TAG, "In get BL tokens");


        String concatTokens = sharedPreferences.getString(SHARED_BL_TOKENS + groupId, null);

        Log.d(TAG, "Concat tokens found: " + (concatTokens != null));

        if (concatTokens == null){
            return null;
        }
        else{
            String[] tokens = concatTokens.split(">>>");
            List<String> tokenStringList = new ArrayList<>(Arrays.asList(tokens));
            Log.d(TAG, "Final BL tokens returned count " + tokenStringList.size());
            return tokenStringList;
        }
    }

    /**
     * Removes one group's tokens; other groups keep their entries.
     */
    public static void deleteBLTokens(String groupId){

        if(sharedPreferences==null)
            return;

        Log.d(TAG, "In delete BL tokens");

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(SHARED_BL_TOKENS + groupId);

        editor.commit();
    }

    /**
     * Removes every key, including state, link, access tokens, MAC addresses and all BL groups;
     * Realm data is left to clearRealm.
     */
    public static void clearSharedPrefs(){

        Log.d(TAG, "In clear all shared prefs");

        if(sharedPreferences==null)
            return;

        Log.d(TAG, "In delete BL tokens");

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        editor.commit();

        Log.d(TAG, "In clear all shared prefs success");
    }

    /**
     * Deletes every object of every model in one transaction; the callback uses mRealm, the same
     * instance that runs the transaction.
     */
    public static void clearRealm(){

        Log.d(TAG,"In clear all Realm data");
        final Realm mRealm =  Realm.getDefaultInstance();
        try{
            mRealm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(Realm realm) {
                    mRealm.deleteAll();
                }
            });
        }
        finally {
            if (mRealm != null) {
                mRealm.close();
            }
        }

        Log.d(TAG,"In clear all Realm data success");

    }

    /**
     * Stored under the literal key CLIQ_REMOTE_URL rather than one of the constants above.
     */
    public static void saveCliqRemoteUrl(String remoteUrl){

        if(sharedPreferences==null)
            return;

        Log.d(TAG, "In save cliq remote Url " + remoteUrl);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("CLIQ_REMOTE_URL", remoteUrl);

        editor.commit();
    }

    /**
     * Empty string when preferences are unavailable, null when no URL was saved.
     */
    public static String getCliqRemoteUrl() {

        if(sharedPreferences==null)
            return "";

        String remoteUrl = sharedPreferences.getString("CLIQ_REMOTE_URL", null);

        Log.d(TAG, "In get cliq remote url " + remoteUrl);
        return remoteUrl;
    }

    /**
     * Stored under the literal key NEW_CLIQ_PIN; nothing is written when preferences are
     * unavailable.
     */
    public static void saveCliqNewPIN(String pin){

        if(sharedPreferences==null)
            return;

        Log.d(TAG, "In save new pin");

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("NEW_CLIQ_PIN", pin);

        editor.commit();
    }

    /**
     * Empty string when preferences are unavailable, null when no value was saved.
     */
    public static String getCliqNewPIN(){
        if(sharedPreferences==null)
            return "";

        String pin = sharedPreferences.getString("NEW_CLIQ_PIN", null);

        Log.d(TAG, "In get new pin");
        return pin;
    }

}
