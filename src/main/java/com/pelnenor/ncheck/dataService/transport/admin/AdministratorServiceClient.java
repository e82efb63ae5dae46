/*
 * Wraps the administrator endpoints of the remote service in typed Java methods, each returning
 * the server's reply as an NCheckServiceObject that carries a ReturnCode and an optional value.
 * Calls go one of three ways: exchangeWithType with ids and filters placed in the URL template,
 * exchangeWithConverter with a SOAP style, an element name and a list of field names that pair by
 * position with the values in the body, or exchange on one of two cached RestTemplates whose only
 * converter is a SoapMessageConverter fixed to one operation. List and range queries receive a
 * holder type and unwrap it into a plain List, copying the code across. The detach methods loop
 * and send one request per id. The cached templates are shared state with configure, which clears
 * them so the next call rebuilds them.
 */
package com.pelnenor.ncheck.dataService.transport.admin;

import android.util.Base64;

import com.pelnenor.ncheck.dataService.remote.BaseServiceClient;
import com.pelnenor.ncheck.dataService.remote.ServerConfig;
import com.pelnenor.ncheck.dataService.soap.SoapMessageConverter;
import com.pelnenor.ncheck.dataService.soap.SoapStyle;
import com.pelnenor.ncheck.dataService.util.DateUtils;
import com.pelnenor.ncheck.dataService.wrappedarrays.EmptyWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.StringValueWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.StringWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.WrappedObjectList;
import com.pelnenor.ncheck.dataService.bo.DbSetting;
import com.pelnenor.ncheck.dataService.bo.DeleteLog;
import com.pelnenor.ncheck.dataService.bo.Device;
import com.pelnenor.ncheck.dataService.bo.ErrorModality;
import com.pelnenor.ncheck.dataService.bo.EventLog;
import com.pelnenor.ncheck.dataService.bo.EventLogDataModel;
import com.pelnenor.ncheck.dataService.bo.ExternalExecutable;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.OfflineEventLogData;
import com.pelnenor.ncheck.dataService.bo.Peripheral;
import com.pelnenor.ncheck.dataService.bo.PeripheralPair;
import com.pelnenor.ncheck.dataService.bo.SyncEventData;
import com.pelnenor.ncheck.dataService.bo.Task;
import com.pelnenor.ncheck.dataService.bo.TaskToUserGroupShedule;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroup;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.bo.internal.ActiveUserViewList;
import com.pelnenor.ncheck.dataService.bo.internal.DbSettingList;
import com.pelnenor.ncheck.dataService.bo.internal.DeleteLogList;
import com.pelnenor.ncheck.dataService.bo.internal.ErrorModalityList;
import com.pelnenor.ncheck.dataService.bo.internal.EventLogDataModelList;
import com.pelnenor.ncheck.dataService.bo.internal.EventLogViewList;
import com.pelnenor.ncheck.dataService.bo.internal.ExternalExecutableList;
import com.pelnenor.ncheck.dataService.bo.internal.IdentificationRecordList;
import com.pelnenor.ncheck.dataService.bo.internal.IdentificationTypeValuePairList;
import com.pelnenor.ncheck.dataService.bo.internal.LongWrapper;
import com.pelnenor.ncheck.dataService.bo.internal.OfflineEventLogDataList;
import com.pelnenor.ncheck.dataService.bo.internal.PeripheralList;
import com.pelnenor.ncheck.dataService.bo.internal.PeripheralPairList;
import com.pelnenor.ncheck.dataService.bo.internal.SyncEventlogList;
import com.pelnenor.ncheck.dataService.bo.internal.TaskInstanceViewRangeForPeriodList;
import com.pelnenor.ncheck.dataService.bo.internal.TaskToUserGroupSheduleList;
import com.pelnenor.ncheck.dataService.bo.internal.TaskWithGroupsList;
import com.pelnenor.ncheck.dataService.bo.internal.UserGroupWithTaskList;
import com.pelnenor.ncheck.dataService.bo.internal.UserWorkingDetailsViewList;
import com.pelnenor.ncheck.dataService.bo.internal.WrapObject;
import com.pelnenor.ncheck.dataService.bo.util.ErrorModalitiesDetails;
import com.pelnenor.ncheck.dataService.bo.util.InitReply;
import com.pelnenor.ncheck.dataService.bo.util.InitRequest;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.bo.util.StatusReply;
import com.pelnenor.ncheck.dataService.bo.util.StatusRequest;
import com.pelnenor.ncheck.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck.dataService.bo.util.UserGroupRoleBasedLoginEventData;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.bo.view.EventLogView;
import com.pelnenor.ncheck.dataService.bo.view.TaskInstanceCalenderDayView;
import com.pelnenor.ncheck.dataService.bo.view.TaskWithGroups;
import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class AdministratorServiceClient extends BaseServiceClient {

    /**
     * Element names for the SelfEnrollWithIdType body. They pair by position with the eleven
     * values that selfEnrollWithIdType puts into its request body, so both lists must keep the same
     * length and order. Adding a name here without its matching value moves every later value
     * under the wrong element.
     */
    private static final List<String> wrapperFieldNames = Arrays.asList("customerId", "deviceId", "deviceCode",
            "timeStamp", "knownUserData", "idType", "idData", "locLat", "locLon", "address", "locAlt");

    /**
     * Cached template for selfEnrollWithIdType. It stays null until getEnrollRestTemplate first
     * builds it, and configure sets it back to null.
     */
    private RestTemplate enrollRestTemplate;
    /**
     * Cached template for updateApplicationStatus, built by getStatusRestTemplate and reset by
     * configure in the same way as enrollRestTemplate.
     */
    private RestTemplate statusRestTemplate;

    /**
     * Lazily builds the enroll template and returns the same instance on later calls, so the
     * converter setup below runs once per configuration.
     */
    private RestTemplate getEnrollRestTemplate() {
        if (enrollRestTemplate == null) {
            // Uses the inherited requestFactory when one is set and otherwise falls back to
            // createTemplate().
            enrollRestTemplate = requestFactory == null ? createTemplate() : new RestTemplate(requestFactory);
            // Spring's RestTemplate uses the first converter in its list that can handle a type.
            // Clearing the list first leaves the SOAP converter as the only candidate, so the
            // WrapObject body cannot be written by a default converter in some other format.
            enrollRestTemplate.getMessageConverters().clear();
            // The converter is fixed to the SelfEnrollWithIdType element, uses WRAPPED style for
            // both request and reply, and takes TaskEnrollEventData as its class and
            // wrapperFieldNames as its element names. Every exchange made on this template
            // therefore uses that layout.
            enrollRestTemplate.getMessageConverters().add(new SoapMessageConverter(
                    TaskEnrollEventData.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "SelfEnrollWithIdType", wrapperFieldNames, null));
        }
        return enrollRestTemplate;
    }

    /**
     * Lazily builds the status template in the same way as the enroll template, but with a
     * converter that is given only the StatusReply class.
     */
    private RestTemplate getStatusRestTemplate() {
        if (statusRestTemplate == null) {
            statusRestTemplate = requestFactory == null ? createTemplate() : new RestTemplate(requestFactory);
            // Clears the list for the same reason as in getEnrollRestTemplate: the StatusReply
            // SOAP converter must be the only one the template can choose.
            statusRestTemplate.getMessageConverters().clear();
            statusRestTemplate.getMessageConverters().add(new SoapMessageConverter(StatusReply.class));
        }
        return statusRestTemplate;
    }

    /**
     * Fetches the data rows of one event log and unwraps the EventLogDataModelList holder into a
     * plain list.
     */
    public NCheckServiceObject<List<EventLogDataModel>> getEventLogData(long eventLogId) {
        // The numeric id is turned into a String to fill the {eventLogId} placeholder in the path.
        NCheckServiceObject<EventLogDataModelList> response = exchangeWithType(EventLogDataModelList.class, "ncheck/IAdministratorService/eventLogData/{eventLogId}", new HttpEntity<Object>(headers), HttpMethod.GET, String.valueOf(eventLogId));
        NCheckServiceObject<List<EventLogDataModel>> result = new NCheckServiceObject<List<EventLogDataModel>>();
        // When response is null, result is returned with its code and value left at
        // NCheckServiceObject's defaults.
        if (response != null) {
            result.setCode(response.getCode());
            // The code is copied even when there is no value. For example, a reply with a code but
            // a null holder gives a result with that code and a null list.
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Both ids travel as query parameters on a DELETE request. The Integer value is whatever the
     * server returns.
     */
    public NCheckServiceObject<Integer> deleteUserForCustomer(long customerId, long userId) {
        return exchangeWithType(Integer.class, "ncheck/IAdministratorService/users/customdelete/?customerId={customerId}&userId={userId}", new HttpEntity<Object>(headers), HttpMethod.DELETE, String.valueOf(customerId), String.valueOf(userId));
    }


    public NCheckServiceObject<Device> updateDevice(long deviceId, Device device) {
        // The device goes as the PUT body and its id fills the path. The reply is parsed as a
        // Device.
        return exchangeWithType(Device.class, "ncheck/IAdministratorService/devices/{deviceId}", new HttpEntity<Object>(device, headers), HttpMethod.PUT, String.valueOf(deviceId));
    }


    /**
     * Asks whether a login name is already used within a customer, with the name passed raw as the
     * {userName} query value.
     */
    public NCheckServiceObject<Boolean> isLoginNameTaken(long customerId, String userName) {
        NCheckServiceObject<Boolean> response = exchangeWithType(Boolean.class, "ncheck/IAdministratorService/usergroups/users/loginname?customerId={customerId}&userName={userName}", new HttpEntity<Object>(headers), HttpMethod.GET, String.valueOf(customerId), userName);
        // A null response is replaced by an object whose code is ReturnCode.Error and whose value
        // is unset, so callers always receive a non-null object from this method.
        if (response == null) {
            response = new NCheckServiceObject<Boolean>();
            response.setCode(ReturnCode.Error);
        }
        return response;
    }


    /**
     * Asks whether a barcode is unique for a customer, excluding the given user. The raw bytes are
     * sent as Base64 text in a BARE SOAP body named IsUniqueBarcode.
     */
    public NCheckServiceObject<Boolean> isBarcodeUnique(long customerId, String userId, byte[] barcode) {
        List<String> names = new ArrayList<String>();
        // The single element name matches the single StringValueWrapper value below, and BARE
        // style means no operation wrapper element surrounds it.
        names.add("base64Binary");

        StringValueWrapper value = new StringValueWrapper();
        // Android Base64 with the DEFAULT flag turns the bytes into text. For example, a 6-byte
        // barcode becomes 8 Base64 characters.
        value.setValue(Base64.encodeToString(barcode, Base64.DEFAULT));


        // The customerId and userId values are listed in the same order as their placeholders in
        // the query string.
        return exchangeWithConverter(Boolean.class, SoapStyle.BARE, SoapStyle.BARE, "IsUniqueBarcode", names, "ncheck/IAdministratorService/users/uniquebarcode?customerId={customerId}&userId={userId}", new HttpEntity<Object>(value, headers), HttpMethod.PUT, customerId, userId);
    }


    // Sends one request per record and stops at the first one that fails.
    public NCheckServiceObject<Object> detachIdentificationRecordsFromUser(long userId, List<Long> identificationRecordIds) {
        // One element name, reused for every request in the loop because each body holds exactly
        // one id.
        List<String> names = new ArrayList<String>();
        names.add("identificationRecordIds");
        // Starts as null and is only assigned inside the loop, so an empty identificationRecordIds
        // list returns null without any request being sent.
        NCheckServiceObject<Object> response = null;
        for (Long l : identificationRecordIds) {
            List<Object> list = new ArrayList<Object>();
            // Each id is boxed in a LongWrapper and becomes the single value of a fresh
            // WrapObject, so one record is detached per call.
            LongWrapper lw = new LongWrapper();
            lw.setLongval(l);
            list.add(lw);
            WrapObject wrap = new WrapObject();
            wrap.setList(list);
            response = exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "DetachIdentificationRecordsFromUser", names, "ncheck/IAdministratorService/users/{userId}/idrecords/delete", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, String.valueOf(userId));
            // A non-Ok code ends the loop and that failing response is returned. Records detached
            // earlier in the loop are not undone by this method. If every call succeeds, the last
            // record's response is returned.
            if (response.getCode() != ReturnCode.Ok)
                break;
        }
        return response;
    }

    /**
     * Sends an edited event log as the single "log" element of an UpdateEventLog WRAPPED body and
     * reads a TaskEnrollEventData from the reply.
     */
    public NCheckServiceObject<TaskEnrollEventData> updateEventLog(EventLog log) {
        List<String> names = new ArrayList<String>();
        names.add("log");

        WrapObject wrap = new WrapObject();
        // One value pairs with the one name "log". Adding a value here would need a matching name
        // in the same position.
        wrap.setList(Arrays.<Object>asList(log));

        return exchangeWithConverter(TaskEnrollEventData.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "UpdateEventLog", names, "ncheck/IAdministratorService/eventLogs/update", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT);
    }


    public NCheckServiceObject<InitReply> initApplication(InitRequest request) {
        // The InitRequest is sent as the PUT body through exchangeWithType, with no custom SOAP
        // element names.
        return exchangeWithType(InitReply.class, "ncheck/IAdministratorService/application/init", new HttpEntity<Object>(request, headers), HttpMethod.PUT);
    }


    /**
     * Posts a status report through the status template, so the request and reply pass only
     * through the StatusReply SOAP converter set up in getStatusRestTemplate.
     */
    public NCheckServiceObject<StatusReply> updateApplicationStatus(StatusRequest request) {
        HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);
        return exchange(getStatusRestTemplate(), "ncheck/IAdministratorService/application/statusupdate", HttpMethod.PUT, entity);
    }


    /**
     * Lists the peripherals of one device and unwraps the PeripheralList holder into a plain list.
     */
    public NCheckServiceObject<List<Peripheral>> getDevicePeripherals(String deviceId) {
        NCheckServiceObject<PeripheralList> response = exchangeWithType(PeripheralList.class, "ncheck/IAdministratorService/devices/{deviceId}/peripherals", new HttpEntity<Object>(headers), HttpMethod.GET, deviceId);
        NCheckServiceObject<List<Peripheral>> result = new NCheckServiceObject<List<Peripheral>>();
        // The null check and copy steps follow the same pattern as getEventLogData: code always
        // copied, list set only when a holder came back.
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Pages through external executables for a client code. startIndex and count are converted to
     * Strings for the query, for example 20 and 10 as "20" and "10".
     */
    public NCheckServiceObject<List<ExternalExecutable>> getExternalExecutablesRange(String clientCode, int startIndex, int count) {
        NCheckServiceObject<ExternalExecutableList> response = exchangeWithType(ExternalExecutableList.class, "ncheck/IAdministratorService/externalexecutables/range?clientCode={clientCode}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, clientCode, String.valueOf(startIndex), String.valueOf(count));
        NCheckServiceObject<List<ExternalExecutable>> result = new NCheckServiceObject<List<ExternalExecutable>>();
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Fetches calendar-day views of task instances between two dates, optionally limited to
     * errors.
     */
    public NCheckServiceObject<List<TaskInstanceCalenderDayView>> getTaskInstanceViewsForPeriod(String customerId, long taskId, long userId, long userGroupId, boolean getOnlyErrors, Date start, Date end) {
        // Both dates are formatted with DateUtils.formatIso before they go into the query. The
        // values are listed in the same order as the seven placeholders.
        NCheckServiceObject<TaskInstanceViewRangeForPeriodList> response = exchangeWithType(TaskInstanceViewRangeForPeriodList.class, "ncheck/IAdministratorService/taskinstanceViews/rangeofall?customerId={customerId}&taskId={taskId}&userId={userId}&userGroupId={userGroupId}&getOnlyErrors={getOnlyErrors}&start={start}&end={end}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, String.valueOf(taskId), String.valueOf(userId), userGroupId, String.valueOf(getOnlyErrors), DateUtils.formatIso(start), DateUtils.formatIso(end));
        NCheckServiceObject<List<TaskInstanceCalenderDayView>> result = new NCheckServiceObject<List<TaskInstanceCalenderDayView>>();
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Fetches a page of daily attendance rows. start and end are passed as Strings exactly as
     * given, without date formatting.
     */
    public NCheckServiceObject<List<UserWorkingDetailsView>> getDailyAttendanceReport(String customerId, long userGroupId, long taskId, String start, String end, int startIndex, int count) {
        NCheckServiceObject<UserWorkingDetailsViewList> response = exchangeWithType(UserWorkingDetailsViewList.class, "ncheck/IAdministratorService/reports/dailyattendantreportall?customerId={customerId}&userGroupId={userGroupId}&taskId={taskId}&start={start}&end={end}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, String.valueOf(userGroupId), String.valueOf(taskId), start, end, startIndex, count);
        NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
        // The response is dereferenced directly here, so this method relies on exchangeWithType
        // returning a non-null object.
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }

    /**
     * The id fills the path and the ErrorModality is the PUT body. The Long value is whatever the
     * server returns for the update.
     */
    public NCheckServiceObject<Long> updateErrorModality(String errorModalityId, ErrorModality errorModality) {
        return exchangeWithType(Long.class, "ncheck/IAdministratorService/errormodalities/{errorModalityId}", new HttpEntity<Object>(errorModality, headers), HttpMethod.PUT, errorModalityId);
    }


    /**
     * Same pattern as updateErrorModality, applied to a User at users/{userId}.
     */
    public NCheckServiceObject<Long> updateUser(String userId, User user) {
        return exchangeWithType(Long.class, "ncheck/IAdministratorService/users/{userId}", new HttpEntity<Object>(user, headers), HttpMethod.PUT, userId);
    }


    /**
     * Same pattern as updateUser, applied to a UserGroup at usergroups/{userGroupId}.
     */
    public NCheckServiceObject<Long> updateUserGroup(String userGroupId, UserGroup userGroup) {
        return exchangeWithType(Long.class, "ncheck/IAdministratorService/usergroups/{userGroupId}", new HttpEntity<Object>(userGroup, headers), HttpMethod.PUT, userGroupId);
    }


    /**
     * Saves error modality settings for a customer. The reply body is read as an EmptyWrapper, so
     * only the code is of use to callers.
     */
    public NCheckServiceObject setErrorModalitiesDetails(String customerId, ErrorModalitiesDetails details) {
        return exchangeWithType(EmptyWrapper.class, "ncheck/IAdministratorService/settings/errormodaltiydetails?customerId={customerId}", new HttpEntity<Object>(details, headers), HttpMethod.PUT, customerId);
    }


    /**
     * Attaches one peripheral to a device by sending its id as a BARE "string" element, with the
     * device id in the path.
     */
    public NCheckServiceObject<Object> attachPeripheralToDevice(String deviceId, String peripheralId) {
        List<String> names = new ArrayList<String>();
        names.add("string");
        StringWrapper sw = new StringWrapper();
        sw.setString(peripheralId);
        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.BARE, SoapStyle.BARE, "AttachPeripheralToDevice", names, "ncheck/IAdministratorService/devices/{deviceId}/peripherals", new HttpEntity<Object>(sw, headers), HttpMethod.PUT, deviceId);
    }


    /**
     * Pages through delete log entries changed since lastUpdatedTime, which is passed through as
     * the caller's String without formatting.
     */
    public NCheckServiceObject<List<DeleteLog>> getDeleteLogRange(String customerId, String lastUpdatedTime, int startIndex, int count) {
        NCheckServiceObject<DeleteLogList> response = exchangeWithType(DeleteLogList.class, "ncheck/IAdministratorService/deletelog/range?customerId={customerId}&lastupdatedTime={lastupdatedTime}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, lastUpdatedTime, startIndex, count);
        NCheckServiceObject<List<DeleteLog>> result = new NCheckServiceObject<List<DeleteLog>>();
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Pages through users with online status for a set of groups. userGroupIds is one String
     * holding whatever group list the caller built.
     */
    public NCheckServiceObject<List<ActiveUserView>> getOnlineUsersRange(String customerId, String userGroupIds, int startIndex, int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage) {
        // The parameter sortProperty fills the {sortPorperty} placeholder. Values are matched to
        // placeholders by position, so the argument order must follow the template order.
        NCheckServiceObject<ActiveUserViewList> response = exchangeWithType(ActiveUserViewList.class, "ncheck/IAdministratorService/eventLogviews/onlinestatus?customerId={customerId}&userGroupIds={userGroupIds}&startIndex={startIndex}&count={count}&sortPorperty={sortPorperty}&updatedAfter={updatedAfter}&isDescending={isDescending}&loadImage={loadImage}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, userGroupIds, startIndex, count, sortProperty, DateUtils.formatIso(updatedAfter), isDescending, loadImage);
        NCheckServiceObject<List<ActiveUserView>> result = new NCheckServiceObject<List<ActiveUserView>>();
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }


    /**
     * Both ids go in the query string and the Peripheral is the PUT body.
     */
    public NCheckServiceObject<Long> updatePeripheral(String peripheralId, String deviceId, Peripheral peripheral) {
        return exchangeWithType(Long.class, "ncheck/IAdministratorService/peripherals/peripheral?peripheralId={peripheralId}&deviceId={deviceId}", new HttpEntity<Object>(peripheral, headers), HttpMethod.PUT, peripheralId, deviceId);
    }


    /**
     * Stores a task. The customerId and the task go in the body, while taskId goes only in the
     * path.
     */
    public NCheckServiceObject<Long> putTask(String customerId, String taskId, Task task) {
        List<String> names = new ArrayList<String>();
        names.add("customerId");
        // The names pair by position with the two values below: customerId, then entity for the
        // Task.
        names.add("entity");
        WrapObject wrap = new WrapObject();
        wrap.setList(Arrays.<Object>asList(customerId, task));
        return exchangeWithConverter(Long.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "PutTask", names, "ncheck/IAdministratorService/tasks/{taskId}", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, taskId);
    }


    /**
     * Fetches a page of error modalities similar to a user's for one identification type, sending
     * every filter in a WRAPPED body instead of the URL.
     */
    public NCheckServiceObject<List<ErrorModality>> getSimilarErrorModalities(String customerId, String userId, IdentificationType type, int startIndex, int count) {
        List<String> names = new ArrayList<String>();
        names.add("customerId");
        names.add("userId");
        names.add("idType");
        names.add("startIndex");
        // Five names for the five values set on the wrapper below. Their order must stay the same
        // in both lists.
        names.add("count");
        WrapObject wrap = new WrapObject();
        wrap.setList(Arrays.<Object>asList(customerId, userId, type, startIndex, count));
        NCheckServiceObject<ErrorModalityList> response = exchangeWithConverter(ErrorModalityList.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "GetSimillarToUserErrorModalityRangeByCustomerId", names, "ncheck/IAdministratorService/getsimillarerrormodalities", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT);
        NCheckServiceObject<List<ErrorModality>> result = new NCheckServiceObject<List<ErrorModality>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Logs in through a user group role. The customer and device code travel in the query string,
     * and the role, time, known user and id data travel in the body.
     */
    public NCheckServiceObject<UserGroupRoleBasedLoginEventData> userGroupRoleBasedLogin(String customerId, String deviceCode, UserGroupRole role, Date timeStamp, User knownUserData, List<IdentificationTypeValuePair> idData) {
        List<String> names = new ArrayList<String>();
        names.add("role");
        names.add("timeStamp");
        names.add("knownUserData");
        names.add("idData");
        WrapObject wrap = new WrapObject();
        // The idData list is placed in an IdentificationTypeValuePairList so it serializes as the
        // single idData element instead of as loose items.
        IdentificationTypeValuePairList temp = new IdentificationTypeValuePairList();
        temp.setList(idData);
        // The time is formatted with DateUtils.formatIso before it is placed in the body. The four
        // values follow the order of the four names above.
        wrap.setList(Arrays.<Object>asList(role, DateUtils.formatIso(timeStamp), knownUserData, temp));
        return exchangeWithConverter(UserGroupRoleBasedLoginEventData.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "UserGroupRoleBasedLogin", names, "ncheck/IAdministratorService/UserGroupRoleBasedLogin?customerId={customerId}&deviceCode={deviceCode}", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, customerId, deviceCode);
    }


    /**
     * Pages through raw event log views for a task. from, to, startIndex and count are all Strings
     * passed through unchanged, and userGroupId and the two flags are passed as their own types.
     */
    public NCheckServiceObject<List<EventLogView>> getEventLogViewsForTask(String customerId, String taskId, String userId, long userGroupId, boolean showOnlyErrors, boolean showDeleted, String from, String to, String startIndex, String count) {
        NCheckServiceObject<EventLogViewList> response = exchangeWithType(EventLogViewList.class, "ncheck/IAdministratorService/raweventLogviews/rangefortask?customerId={customerId}&taskId={taskId}&userId={userId}&userGroupId={userGroupId}&showOnlyErrors={showOnlyErrors}&showDeleted={showDeleted}&from={from}&to={to}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, taskId, userId, userGroupId, showOnlyErrors, showDeleted, from, to, startIndex, count);
        NCheckServiceObject<List<EventLogView>> result = new NCheckServiceObject<List<EventLogView>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Looks up database settings matching one key for a customer and device.
     */
    public NCheckServiceObject<List<DbSetting>> getDbSettingsByKey(String customerId, String deviceId, String deviceCode, String keyValue) {
        NCheckServiceObject<DbSettingList> response = exchangeWithType(DbSettingList.class, "ncheck/IAdministratorService/settings/key?customerId={customerId}&deviceId={deviceId}&deviceCode={deviceCode}&keyValue={keyValue}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, deviceId, deviceCode, keyValue);
        NCheckServiceObject<List<DbSetting>> result = new NCheckServiceObject<List<DbSetting>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Uploads event logs recorded offline for a device and returns the server's per-record sync
     * results.
     */
    public NCheckServiceObject<List<SyncEventData>> syncOfflineEventLogs(String customerId, String deviceId, String deviceCode, String dbGuid, List<OfflineEventLogData> records) {
        List<String> names = new ArrayList<String>();
        names.add("deviceId");
        names.add("deviceCode");
        names.add("dbGuid");
        names.add("records");
        WrapObject wrap = new WrapObject();
        // The records are placed in an OfflineEventLogDataList so that the whole batch becomes the
        // single records element.
        OfflineEventLogDataList temp = new OfflineEventLogDataList();
        temp.setList(records);
        wrap.setList(Arrays.<Object>asList(deviceId, deviceCode, dbGuid, temp));
        // customerId fills the path, and the other three identifiers plus the record list form the
        // WRAPPED body in the order of the names above.
        NCheckServiceObject<SyncEventlogList> response = exchangeWithConverter(SyncEventlogList.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "SyncOfflineEventLogs", names, "ncheck/IAdministratorService/eventlogs/{customerId}/offlinelogs", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, customerId);
        NCheckServiceObject<List<SyncEventData>> result = new NCheckServiceObject<List<SyncEventData>>();
        result.setCode(response.getCode());
        // When the holder is present but its list is null, an empty list is returned instead. When
        // the holder itself is null, the result value stays unset.
        if (response.getValue() != null) result.setValue(response.getValue().getList() != null ? response.getValue().getList() : new ArrayList<SyncEventData>());
        return result;
    }


    /**
     * Enrolls a user by identification type through the enroll template. The eleven values below
     * must line up with wrapperFieldNames.
     */
    public NCheckServiceObject<TaskEnrollEventData> selfEnrollWithIdType(String customerId, String deviceId, String deviceCode, Date timeStamp, User knownUserData, IdentificationType idType, List<IdentificationTypeValuePair> idData, String locLat, String locLon, String address, String locAlt) {
        IdentificationTypeValuePairList temp = new IdentificationTypeValuePairList();
        temp.setList(idData);
        // A null address is sent as an empty string and a null locAlt as "0". locLat and locLon
        // are passed as given. For example, address null and locAlt null produce "" and "0" in the
        // last two positions.
        List<Object> list = Arrays.<Object>asList(customerId, deviceId, deviceCode, DateUtils.formatIso(timeStamp), knownUserData, idType, temp, locLat, locLon, address == null ? "" : address, locAlt == null ? "0" : locAlt);
        // The enroll template's converter already holds the element names, so only the values are
        // set on this call's wrapper.
        WrapObject wrap = new WrapObject();
        wrap.setList(list);
        // exchange is called on the enroll template so that the SelfEnrollWithIdType converter,
        // not a per-call converter, writes this body.
        return exchange(getEnrollRestTemplate(), "ncheck/IAdministratorService/SelfEnrollWithIdType", HttpMethod.PUT, new HttpEntity<Object>(wrap, headers));
    }


    /**
     * Asks whether the given identification data already exists. errorModaltiyAdd is sent as the
     * last of five body values, after the wrapped id list.
     */
    public NCheckServiceObject<Boolean> isDuplicateModality(String customerId, String deviceCode, String userId, List<IdentificationTypeValuePair> idData, boolean errorModaltiyAdd) {
        List<String> names = new ArrayList<String>();
        names.add("customerId");
        names.add("deviceCode");
        names.add("userId");
        names.add("idData");
        names.add("errorModaltiyAdd");
        WrapObject wrap = new WrapObject();
        IdentificationTypeValuePairList temp = new IdentificationTypeValuePairList();
        temp.setList(idData);
        wrap.setList(Arrays.<Object>asList(customerId, deviceCode, userId, temp, errorModaltiyAdd));
        return exchangeWithConverter(Boolean.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "IsDuplicateModality", names, "ncheck/IAdministratorService/isduplicatemodality", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT);
    }


    public NCheckServiceObject<Boolean> reevaluateTaskDay(String customerId, Date day) {
        // Asks the server to re-evaluate one day for a customer. The day is formatted with
        // DateUtils.formatIso for the query.
        return exchangeWithType(Boolean.class, "ncheck/IAdministratorService/tasks/reevaluateday?customerId={customerId}&day={day}", new HttpEntity<Object>(headers), HttpMethod.PUT, customerId, DateUtils.formatIso(day));
    }


    /**
     * Attaches a batch of identification records to a user in one request, unlike
     * detachIdentificationRecordsFromUser, which sends one per id.
     */
    public NCheckServiceObject<Object> attachIdentificationRecordsToUser(String userId, List<IdentificationRecord> records) {
        List<String> names = new ArrayList<String>();
        names.add("records");
        WrapObject wrap = new WrapObject();
        IdentificationRecordList temp = new IdentificationRecordList();
        temp.setList(records);
        // A singleton list holds the one IdentificationRecordList value that pairs with the single
        // "records" name.
        wrap.setList(Collections.<Object>singletonList(temp));
        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "AttachIdentificationRecordsToUser", names, "ncheck/IAdministratorService/users/{userId}/idrecords", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, userId);
    }


    public NCheckServiceObject<Boolean> setDeviceConnected(String deviceId, boolean isConnected) {
        // The connected flag is placed in the query as a boolean value, alongside the device id.
        return exchangeWithType(Boolean.class, "ncheck/IAdministratorService/devices/setdeviceconnected?deviceId={deviceId}&isConnected={isConnected}", new HttpEntity<Object>(headers), HttpMethod.PUT, deviceId, isConnected);
    }


    /**
     * Turns the empty admin password on or off for a customer and supplies the replacement
     * password record in the same WRAPPED body.
     */
    public NCheckServiceObject<String> setUseEmptyAdminPassword(String customerId, boolean useEmptyPassword, IdentificationRecord newPassword) {
        List<String> names = new ArrayList<String>();
        names.add("useEmptyPassword");
        names.add("newPassword");
        WrapObject wrap = new WrapObject();
        // The order flag first, then the password record, matches the name order useEmptyPassword,
        // newPassword.
        wrap.setList(Arrays.<Object>asList(useEmptyPassword, newPassword));
        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "SetUseEmptyAdminPassword", names, "ncheck/IAdministratorService/settings/UseEmptyAdminPassword?customerId={customerId}", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, customerId);
    }


    public NCheckServiceObject<Boolean> rearrangeTaskStartTime(Date startTime, long taskStartSeconds, String taskId) {
        // Shifts a task's start time. The date is formatted with DateUtils.formatIso, and
        // taskStartSeconds is sent as a long query value.
        return exchangeWithType(Boolean.class, "ncheck/IAdministratorService/tasks/rearrangestarttime?startTime={startTime}&taskStartSeconds={taskStartSeconds}&taskId={taskId}", new HttpEntity<Object>(headers), HttpMethod.PUT, DateUtils.formatIso(startTime), taskStartSeconds, taskId);
    }


    /**
     * Saves task-to-user-group schedules as one list element, the single "shedule" name.
     */
    public NCheckServiceObject<Object> setUserGroupTaskSchedule(List<TaskToUserGroupShedule> shedules) {
        List<String> names = new ArrayList<String>();
        names.add("shedule");
        WrapObject wrap = new WrapObject();
        // The schedules are placed in a TaskToUserGroupSheduleList so that the whole list
        // serializes as the one shedule element.
        TaskToUserGroupSheduleList temp = new TaskToUserGroupSheduleList();
        temp.setList(shedules);
        wrap.setList(Collections.<Object>singletonList(temp));
        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "SetUserGroupToTaskShedule", names, "ncheck/IAdministratorService/usergroups/shedule", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT);
    }


    // Drops the cached templates so they are rebuilt with the new configuration.
    @Override
    public boolean configure(ServerConfig config) {
        // Both fields are cleared before super.configure runs, so the templates are dropped
        // whatever that call returns.
        enrollRestTemplate = null;
        statusRestTemplate = null;
        return super.configure(config);
    }


    /**
     * Lists the tasks of a customer, each with its groups. The long customerId is passed directly
     * as the path value.
     */
    public NCheckServiceObject<List<TaskWithGroups>> getTasksByCustomer(long customerId) {
        NCheckServiceObject<TaskWithGroupsList> response = exchangeWithType(TaskWithGroupsList.class, "ncheck/IAdministratorService/customers/{customerId}/tasks", new HttpEntity<Object>(headers), HttpMethod.GET, customerId);
        NCheckServiceObject<List<TaskWithGroups>> result = new NCheckServiceObject<List<TaskWithGroups>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Asks whether an RFID value is unique, in the same way as isBarcodeUnique but with the
     * IsUniqueRfid element and the uniquerfid path.
     */
    public NCheckServiceObject<Boolean> isRfidUnique(long customerId, String userId, byte[] rfid) {
        List<String> names = new ArrayList<String>();
        names.add("base64Binary");

        StringValueWrapper value = new StringValueWrapper();
        // The RFID bytes are Base64-encoded with the Android DEFAULT flag, just as barcodes are.
        value.setValue(Base64.encodeToString(rfid, Base64.DEFAULT));

        return exchangeWithConverter(Boolean.class, SoapStyle.BARE, SoapStyle.BARE, "IsUniqueRfid", names, "ncheck/IAdministratorService/users/uniquerfid?customerId={customerId}&userId={userId}", new HttpEntity<Object>(value, headers), HttpMethod.PUT, customerId, userId);
    }


    /**
     * Lists peripheral pairs for a device and unwraps the PeripheralPairList holder.
     */
    public NCheckServiceObject<List<PeripheralPair>> getPairedPeripherals(String deviceId) {
        NCheckServiceObject<PeripheralPairList> response = exchangeWithType(PeripheralPairList.class, "ncheck/IAdministratorService/pairedperipherals/{deviceId}", new HttpEntity<Object>(headers), HttpMethod.GET, String.valueOf(deviceId));
        NCheckServiceObject<List<PeripheralPair>> result = new NCheckServiceObject<List<PeripheralPair>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Pages through the user groups of a customer together with their tasks. startIndex and count
     * go into the query as ints.
     */
    public NCheckServiceObject<List<UserGroupWithTasks>> getUserGroupsRange(String customerId, int startIndex, int count) {
        NCheckServiceObject<UserGroupWithTaskList> response = exchangeWithType(UserGroupWithTaskList.class, "ncheck/IAdministratorService/usergroups/rangebycustomer?customerId={customerId}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, startIndex, count);
        NCheckServiceObject<List<UserGroupWithTasks>> result = new NCheckServiceObject<List<UserGroupWithTasks>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Same request shape as getDailyAttendanceReport, sent to the weekly report path.
     */
    public NCheckServiceObject<List<UserWorkingDetailsView>> getWeeklyAttendanceReport(String customerId, long userGroupId, long taskId, String start, String end, int startIndex, int count) {
        NCheckServiceObject<UserWorkingDetailsViewList> response = exchangeWithType(UserWorkingDetailsViewList.class, "ncheck/IAdministratorService/reports/weeklyattendantreportall?customerId={customerId}&userGroupId={userGroupId}&taskId={taskId}&start={start}&end={end}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, String.valueOf(userGroupId), String.valueOf(taskId), start, end, startIndex, count);
        NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Finds one peripheral on a device by its hardware id. Both values go in the query.
     */
    public NCheckServiceObject<Peripheral> getPeripheralByHardwareId(String deviceId, String hardwareId) {
        return exchangeWithType(Peripheral.class, "ncheck/IAdministratorService/peripheral?deviceId={deviceId}&hardwareId={hardwareId}", new HttpEntity<Object>(headers), HttpMethod.GET, deviceId, hardwareId);
    }


    /**
     * Same parameters and placeholder order as getOnlineUsersRange, but sent to the
     * usergroups/allusers path.
     */
    public NCheckServiceObject<List<ActiveUserView>> getAllUsersInGroups(String customerId, String userGroupIds, int startIndex, int count, String sortProperty, Date updatedAfter, boolean isDescending, boolean loadImage) {
        NCheckServiceObject<ActiveUserViewList> response = exchangeWithType(ActiveUserViewList.class, "ncheck/IAdministratorService/usergroups/allusers?customerId={customerId}&userGroupIds={userGroupIds}&startIndex={startIndex}&count={count}&sortPorperty={sortPorperty}&updatedAfter={updatedAfter}&isDescending={isDescending}&loadImage={loadImage}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, userGroupIds, startIndex, count, sortProperty, DateUtils.formatIso(updatedAfter), isDescending, loadImage);
        NCheckServiceObject<List<ActiveUserView>> result = new NCheckServiceObject<List<ActiveUserView>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Fetches all settings for a customer and device changed since lastUpdatedTime, which is sent
     * as the caller's String.
     */
    public NCheckServiceObject<List<DbSetting>> getAllDbSettings(String customerId, String deviceId, String deviceCode, String lastUpdatedTime) {
        NCheckServiceObject<DbSettingList> response = exchangeWithType(DbSettingList.class, "ncheck/IAdministratorService/settings/all?customerId={customerId}&deviceId={deviceId}&deviceCode={deviceCode}&lastupdatedTime={lastupdatedTime}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, deviceId, deviceCode, lastUpdatedTime);
        NCheckServiceObject<List<DbSetting>> result = new NCheckServiceObject<List<DbSetting>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    // Sends one request per user group and stops at the first one that fails.
    public NCheckServiceObject<Object> detachUserGroupsFromTask(String taskId, List<Long> userGroupIds) {
        // One name reused for every request, because each body holds a single user group id.
        List<String> names = new ArrayList<String>();
        names.add("userGroupIds");
        // Stays null if userGroupIds is empty, since no request is then sent.
        NCheckServiceObject<Object> response = null;
        for (Long l : userGroupIds) {
            List<Object> list = new ArrayList<Object>();
            LongWrapper lw = new LongWrapper();
            lw.setLongval(l);
            list.add(lw);
            WrapObject wrap = new WrapObject();
            wrap.setList(list);
            response = exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "DetachUserGroupsFromTask", names, "ncheck/IAdministratorService/tasks/{taskId}/usergroups/delete", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, taskId);
            // A non-Ok code ends the loop and that response is returned. Groups detached earlier
            // in the loop stay detached.
            if (response.getCode() != ReturnCode.Ok)
                break;
        }
        return response;
    }


    /**
     * Lists a user's identification records. loadImages is passed through to the query as a
     * boolean.
     */
    public NCheckServiceObject<List<IdentificationRecord>> getIdentificationRecords(String userId, boolean loadImages) {
        NCheckServiceObject<IdentificationRecordList> response = exchangeWithType(IdentificationRecordList.class, "ncheck/IAdministratorService/users/{userId}/idrecords?loadImages={loadImages}", new HttpEntity<Object>(headers), HttpMethod.GET, userId, loadImages);
        NCheckServiceObject<List<IdentificationRecord>> result = new NCheckServiceObject<List<IdentificationRecord>>();
        result.setCode(response.getCode());
        if (response.getValue() != null) result.setValue(response.getValue().getList());
        return result;
    }


    /**
     * Saves a list of settings as the single "settings" element of a SetSettings WRAPPED body.
     */
    public NCheckServiceObject setSettings(List<DbSetting> settings) {
        List<String> names = new ArrayList<String>();
        names.add("settings");
        WrapObject wrap = new WrapObject();
        // The settings are placed in a DbSettingList so the whole list becomes one element, paired
        // with the one name above.
        DbSettingList temp = new DbSettingList();
        temp.setList(settings);
        wrap.setList(Collections.<Object>singletonList(temp));
        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "SetSettings", names, "ncheck/IAdministratorService/settings/all", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT);
    }


    public NCheckServiceObject<User> getUser(String userId) {
        // Fetches one user by id from the same path that updateUser writes to.
        return exchangeWithType(User.class, "ncheck/IAdministratorService/users/{userId}", new HttpEntity<Object>(headers), HttpMethod.GET, userId);
    }


    /**
     * Same request shape as getDailyAttendanceReport, sent to the monthly report path.
     */
    public NCheckServiceObject<List<UserWorkingDetailsView>> getMonthlyAttendanceReport(String customerId, long userGroupId, long taskId, String start, String end, int startIndex, int count) {
        NCheckServiceObject<UserWorkingDetailsViewList> response = exchangeWithType(UserWorkingDetailsViewList.class, "ncheck/IAdministratorService/reports/monthlyattendantreportall?customerId={customerId}&userGroupId={userGroupId}&taskId={taskId}&start={start}&end={end}&startIndex={startIndex}&count={count}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, String.valueOf(userGroupId), String.valueOf(taskId), start, end, startIndex, count);
        NCheckServiceObject<List<UserWorkingDetailsView>> result = new NCheckServiceObject<List<UserWorkingDetailsView>>();
        // A null response leaves the result at its default code and value.
        if (response != null) {
            result.setCode(response.getCode());
            if (response.getValue() != null) result.setValue(response.getValue().getList());
        }
        return result;
    }

    /**
     * Fetches the schedules linking a task to user groups for a customer.
     */
    public NCheckServiceObject<List<TaskToUserGroupShedule>> getTaskUserGroupSchedules(String customerId, String taskId) {
        NCheckServiceObject<TaskToUserGroupSheduleList> response = exchangeWithType(TaskToUserGroupSheduleList.class, "ncheck/IAdministratorService/usergroups/shedule?customerId={customerId}&taskId={taskId}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId, taskId);
        // Only an Ok reply is passed through. The list is copied only when a holder is present.
        if (response != null && response.getCode() == ReturnCode.Ok) {
            NCheckServiceObject<List<TaskToUserGroupShedule>> result = new NCheckServiceObject<List<TaskToUserGroupShedule>>();
            result.setCode(ReturnCode.Ok);
            if (response.getValue() != null) result.setValue(response.getValue().getList());
            return result;
        }

        // Any other outcome, a null response or any non-Ok code, is reported as ReturnCode.Error
        // with no value, so the server's own code is not kept.
        NCheckServiceObject<List<TaskToUserGroupShedule>> result = new NCheckServiceObject<List<TaskToUserGroupShedule>>();
        result.setCode(ReturnCode.Error);
        return result;
    }


    /**
     * Attaches several user groups to a task in one BARE ArrayOflong body.
     */
    public NCheckServiceObject<Object> attachUserGroupsToTask(String taskId, List<Long> userGroupIds) {
        List<String> names = new ArrayList<String>();
        // Adds one "long" name per id so that names and values pair one to one. For example, ids
        // [7, 9] give names ["long", "long"], and an empty list sends an empty array.
        for (int i = 0; i < userGroupIds.size(); i++)
            names.add("long");

        WrappedObjectList wrap = new WrappedObjectList();
        // The id list itself becomes the wrapper's contents, in the order given.
        wrap.setList(userGroupIds);

        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.BARE, SoapStyle.BARE, "ArrayOflong", names, "ncheck/IAdministratorService/tasks/{taskId}/usergroups", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, taskId);
    }


    public NCheckServiceObject<Object> setSeparatePasswordForWeb(String customerId, boolean value) {
        // Sets the separate web password flag. Both values are converted to Strings for the query.
        return exchangeWithType(EmptyWrapper.class, "ncheck/IAdministratorService/customers/useseperatepasswdforweb?customerId={customerId}&value={value}", new HttpEntity<Object>(headers), HttpMethod.PUT, String.valueOf(customerId), String.valueOf(value));
    }


    public NCheckServiceObject<Object> deleteEventLog(String eventLogId) {
        // Removes an event log by id through a PUT to its path. The reply is read as an
        // EmptyWrapper.
        return exchangeWithType(EmptyWrapper.class, "ncheck/IAdministratorService/eventLogs/{eventLogId}", new HttpEntity<Object>(headers), HttpMethod.PUT, eventLogId);
    }


    public NCheckServiceObject<Object> deleteTask(String customerId, String taskId) {
        // Removes a task with a DELETE request, with the customer and task ids in the query.
        return exchangeWithType(EmptyWrapper.class, "ncheck/IAdministratorService/tasks/delete/?customerId={customerId}&taskId={taskId}", new HttpEntity<Object>(headers), HttpMethod.DELETE, String.valueOf(customerId), String.valueOf(taskId));
    }


    /**
     * Attaches users to a user group in one BARE ArrayOflong body. It builds one "long" name per
     * id, in the same way as attachUserGroupsToTask.
     */
    public NCheckServiceObject<Object> attachUsersToUserGroup(String userGroupId, List<Long> userIds) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < userIds.size(); i++)
            names.add("long");

        WrappedObjectList wrap = new WrappedObjectList();
        wrap.setList(userIds);

        return exchangeWithConverter(EmptyWrapper.class, SoapStyle.BARE, SoapStyle.BARE, "ArrayOflong", names, "ncheck/IAdministratorService/usergroups/{userGroupId}/users", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, String.valueOf(userGroupId));
    }


    public NCheckServiceObject<Object> deleteUserGroup(String userGroupId) {
        // Removes a user group with a DELETE request on its path.
        return exchangeWithType(EmptyWrapper.class, "ncheck/IAdministratorService/usergroups/{userGroupId}", new HttpEntity<Object>(headers), HttpMethod.DELETE, String.valueOf(userGroupId));
    }

    // Sends one request per user and stops at the first one that fails.
    public NCheckServiceObject<Object> detachUsersFromUserGroup(String userGroupId, List<Long> userIds) {
        // One name reused for every request, because each body holds a single user id.
        List<String> names = new ArrayList<String>();
        names.add("userIds");
        // Stays null if userIds is empty, since the loop then sends nothing.
        NCheckServiceObject<Object> response = null;
        for (Long l : userIds) {
            List<Object> list = new ArrayList<Object>();
            LongWrapper lw = new LongWrapper();
            lw.setLongval(l);
            list.add(lw);
            WrapObject wrap = new WrapObject();
            wrap.setList(list);
            response = exchangeWithConverter(EmptyWrapper.class, SoapStyle.WRAPPED, SoapStyle.WRAPPED, "DetachUsersFromUserGroup", names, "ncheck/IAdministratorService/usergroups/{userGroupId}/users/delete", new HttpEntity<Object>(wrap, headers), HttpMethod.PUT, userGroupId);
            // A non-Ok code ends the loop and that response is returned. Users detached earlier in
            // the loop remain detached.
            if (response.getCode() != ReturnCode.Ok)
                break;
        }
        return response;
    }


    /**
     * Asks whether the given client version string is supported by the server.
     */
    public NCheckServiceObject<Boolean> isVersionSupported(String version) {
        NCheckServiceObject<Boolean> response = exchangeWithType(Boolean.class, "ncheck/IAdministratorService/version/isVersionSupported?version={version}", new HttpEntity<Object>(headers), HttpMethod.GET, version);
        // A null response becomes an ReturnCode.Error result with no value, so callers always
        // receive a non-null object from this method.
        if (response == null) {
            response = new NCheckServiceObject<Boolean>();
            response.setCode(ReturnCode.Error);
        }
        return response;
    }


    public NCheckServiceObject<ErrorModalitiesDetails> getErrorModalitiesDetails(String customerId) {
        // Reads the same settings path that setErrorModalitiesDetails writes to, using GET.
        return exchangeWithType(ErrorModalitiesDetails.class, "ncheck/IAdministratorService/settings/errormodaltiydetails?customerId={customerId}", new HttpEntity<Object>(headers), HttpMethod.GET, customerId);
    }


    public NCheckServiceObject<Boolean> isSeparatePasswordForWeb(String customerId) {
        // Reads the flag that setSeparatePasswordForWeb writes, but with customerId placed in the
        // path rather than the query.
        return exchangeWithType(Boolean.class, "ncheck/IAdministratorService/customers/{customerId}/useseperatepasswdforweb", new HttpEntity<Object>(headers), HttpMethod.GET, String.valueOf(customerId));
    }


    public NCheckServiceObject<Boolean> isUseEmptyAdminPassword(String customerId) {
        // Reads the flag that setUseEmptyAdminPassword writes, from the same path with GET.
        return exchangeWithType(Boolean.class, "ncheck/IAdministratorService/settings/UseEmptyAdminPassword?customerId={customerId}", new HttpEntity<Object>(headers), HttpMethod.GET, String.valueOf(customerId));
    }
}
