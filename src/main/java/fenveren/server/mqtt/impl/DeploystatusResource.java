/*
 * Records deployment progress that a device reports over MQTT under the "dpstus" resource, storing
 * it in one of four status tables. A POST payload is split into key=value parameters, and those
 * parameters pick the table. A tp equal to "sysbsp" selects upgrade status. A target naming file
 * deployment selects file status. Any other non-app target selects workorder status, and a missing
 * target or an app target selects app install status. Each branch updates the matching row if one
 * exists, or inserts a new row for a known device, then answers CHANGED on success or SERVER_ERROR
 * when the storage bean returns false.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IDeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.intf.IWorkorderStatusBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.util.Date;
import java.util.List;

import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.utils.LockObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every request is handled in handlePOST. Only the locals built from the current payload carry
 * request data, so the instance itself holds no per-request state.
 */
public class DeploystatusResource extends MQTTResource {
    private static final Logger LOG = LoggerFactory.getLogger(DeploystatusResource.class);
    /**
     * This is compared with the tp parameter (type), not with the name parameter, to pick the
     * upgrade-status branch.
     */
    private final String BSP_DEPLOY_NAME = "sysbsp";

    /**
     * Passed to the MQTTResource constructor as the name under which this resource is registered.
     */
    public static final String RESOURCE_NAME = "dpstus";
    /**
     * Each prefix includes its '=' sign. The substring offsets in handlePOST equal these lengths,
     * for example 3 for "ep=" and 7 for "target=", so a changed prefix needs its offset changed
     * too.
     */
    private final static String QUERY_PARAM_ENDPOINT      = "ep=";
    private final static String QUERY_PARAM_DEPLOYNAME      = "name=";
    private final static String QUERY_PARAM_DEPLOYTYPE      = "tp=";
    private final static String QUERY_PARAM_DEPLOYVERSION      = "ver=";
    private final static String QUERY_PARAM_DEPLOYSTATUS      = "st=";
    private final static String QUERY_PARAM_DEPLOYUPDATESTATUS      = "updst=";
    private final static String QUERY_PARAM_ERRORCODE      = "ecd=";
    private final static String QUERY_PARAM_TARGET      = "target=";

    public DeploystatusResource() {
        super(RESOURCE_NAME);
    }

    /**
     * Reads all parameters first, then takes exactly one storage branch. Every branch either ends
     * in a single respond call or returns after logging a missing device without calling respond.
     */
    @Override
    public void handlePOST(MQTTExchange exchange)
    {
        Request request = exchange.getRequest();

        LOG.info("DeploystatusResource POST received : {}", request);

        String endpoint = null;
        String dpName = null;
        String type = null;
        String version = null;
        String target = null;
        // The numeric fields default to 0 when their parameter is absent, so a payload without
        // ecd= stores error code 0.
        int status = 0;
        int updstatus = 0;
        int errorcode = 0;
        boolean ret = false;

        try
        {
            // Go through all parameters
            for(String param : getParameters(request)) {
                // Parameters with no matching prefix are ignored. If a key repeats, the later
                // value overwrites the earlier one. "updst=" is tested separately from "st="
                // because startsWith("st=") does not match "updst=...".
                if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
                    endpoint = param.substring(3);
                } else if (param.startsWith(QUERY_PARAM_DEPLOYSTATUS)) {
                    // Integer.valueOf throws NumberFormatException for a non-integer such as
                    // "st=abc". That exception leaves the loop and lands in the catch at the end
                    // of the method.
                    status = Integer.valueOf(param.substring(3));
                } else if (param.startsWith(QUERY_PARAM_DEPLOYNAME)) {
                    dpName = param.substring(5);
                } else if (param.startsWith(QUERY_PARAM_DEPLOYTYPE)) {
                    type = param.substring(3);
                } else if (param.startsWith(QUERY_PARAM_DEPLOYVERSION)) {
                    version = param.substring(4);
                } else if (param.startsWith(QUERY_PARAM_DEPLOYUPDATESTATUS)) {
                    // Example: "updst=2" gives substring(6) = "2", so updstatus is 2. The file,
                    // workorder and app branches store this value as the row's status.
                    updstatus = Integer.valueOf(param.substring(6));
                } else if (param.startsWith(QUERY_PARAM_ERRORCODE)) {
                    errorcode = Integer.valueOf(param.substring(4));
                } else if (param.startsWith(QUERY_PARAM_TARGET)) {
                    target = param.substring(7);
                }
            }

            // The upgrade branch is the only one that records both st and updst. The other
            // branches ignore st.
            if (type.equals(BSP_DEPLOY_NAME)) {
                // Holding the class lock of LockObject makes the lookup-then-insert sequence
                // atomic with respect to other code in this JVM that locks the same object. This
                // keeps two concurrent reports for the same endpoint, name, type and version from
                // both seeing no row and both inserting.
                synchronized (LockObject.class) {
                    IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
                    // An existing row is matched on all four of endpoint, name, type and version.
                    // A report with a different version therefore takes the insert path.
                    DeviceUpgradeStatus deviceStatus = upbean.getStatus(endpoint, dpName, type, version);
                    if (deviceStatus != null) {
                        // Updates the stored row in place through the bean using the parsed
                        // values, rather than through the fetched entity.
                        ret = upbean.updateStatus(endpoint, dpName, type, version, status, updstatus, errorcode);
                        if (!ret) {
                            LOG.error("DeploystatusResource, update bspdb fail, id=" + endpoint);
                            exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                            return;
                        }
                        
                        LOG.info("DeploystatusResource, update bspdb success, id=" + endpoint);
                        exchange.respond(ResponseCode.CHANGED);
                        return;
                    }
                    // A new row needs the device name, so the endpoint must belong to a registered
                    // client device. Otherwise nothing is stored.
                    IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                    ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                    if (device == null) {
                        LOG.error("DeploystatusResource, not exist clientDevice, id=" + endpoint);
                        return;
                    }
                    String devname = device.getDevName();
                    // Start and end timestamps are not taken from the device. The end time is the
                    // server clock at the moment the report is handled.
                    DeviceUpgradeStatus newStatus = new DeviceUpgradeStatus(endpoint, dpName, type, version);
                    newStatus.setStatus(status);
                    newStatus.setDevname(devname);
                    newStatus.setUpdstatus(updstatus);
                    newStatus.setErrorCode(errorcode);
                    Date dt = new Date();
                    Long time = dt.getTime();
                    newStatus.setTsEnd(time);
                    // The same millisecond value set as tsEnd is also passed to insertStatus.
                    ret = upbean.insertStatus(newStatus, time);
                    if (!ret) {
                        LOG.error("DeploystatusResource, insert bspdb fail, id=" + endpoint);
                        exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                        return;
                    }
                    
                    LOG.info("DeploystatusResource, insert bspdb success, id=" + endpoint);
                    exchange.respond(ResponseCode.CHANGED);
                    return;
                }
            } else {
                // Targets other than the app deploy ones go to file or workorder status
                if ((target != null) &&
                    !( target.equals(StatusType.APP_INSTALL_TARGET) ||
                    target.equals(StatusType.APP_ADD_WL_TARGET) ||
                    target.equals(StatusType.APP_REMOVE_WL_TARGET) ||
                    target.equals(StatusType.APP_SETKIOSK_TARGET) ||
                    target.equals(StatusType.APP_CANCELKIOSK_TARGET))) {
                    // File deployments are keyed by endpoint, name, target and type. Version is
                    // not part of the lookup.
                    if (target.equals(StatusType.FILE_DEPLOY_TARGET)) {
                        IDeviceDeployFileStatusBean deviceDeployFileStatusBean = new DeviceDeployFileStatusBean();
                        DeviceDeployFileStatus deviceDeployFileStatus = null;
                        deviceDeployFileStatus = deviceDeployFileStatusBean.getStatus(endpoint, dpName, target, type);
                        if (deviceDeployFileStatus != null) {
                            // The stored status comes from updst, not st, in this branch and in
                            // the workorder and app branches.
                            deviceDeployFileStatus.setStatus(updstatus);
                            deviceDeployFileStatus.setErrorCode(errorcode);
                            Date dt = new Date();
                            deviceDeployFileStatus.setTsEnd(dt.getTime());
                            ret = deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
                            if (!ret) {
                                LOG.error("DeploystatusResource, update filedb fail, id=" + endpoint);
                                exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                                return;
                            }
                            LOG.info("DeploystatusResource, update filedb success, id=" + endpoint);
                            exchange.respond(ResponseCode.CHANGED);
                            return;
                        }
                        IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                        ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                        if (device == null) {
                            LOG.error("DeploystatusResource, not exist clientDevice, id=" + endpoint);
                            return;
                        }
                        String devname = device.getDevName();
                        // The constructor takes endpoint, type and name in that order. The ver
                        // parameter is stored as the save path rather than as a version.
                        DeviceDeployFileStatus deployFileStatus = new DeviceDeployFileStatus(endpoint, type, dpName);
                        deployFileStatus.setDevname(devname);
                        deployFileStatus.setSavepath(version);
                        Date dt = new Date();
                        deployFileStatus.setTsEnd(dt.getTime());
                        deployFileStatus.setStatus(updstatus);
                        deployFileStatus.setErrorCode(errorcode);
                        ret = deviceDeployFileStatusBean.insertStatus(deployFileStatus);
                        if (!ret) {
                            LOG.error("DeploystatusResource, insert filedb fail, id=" + endpoint);
                            exchange.respond(ResponseCode.SERVER_ERROR, "update deploy file status failed");
                            return;
                        }
                        LOG.info("DeploystatusResource, insert filedb success, id=" + endpoint);
                        exchange.respond(ResponseCode.CHANGED);
                        return;
                    }

                    //workorder target status update
                    IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
                    WorkorderStatus workorderStatus = null;
                    // For the boot animation target, the lookup uses only endpoint, name and
                    // target, so type and version do not distinguish rows. Every other workorder
                    // target also matches on type and version.
                    if (target.equals(StatusType.BOOTANIMATION_WD_TARGET)) {
                        workorderStatus = workorderStatusBean.getStatus(endpoint, dpName, target);
                    } else {
                        workorderStatus = workorderStatusBean.getStatus(endpoint, dpName, type, version, target);
                    }
                    // Update and insert set the same three fields, status from updst, error code
                    // and end time, so a report ends in the same stored values whether or not the
                    // row existed.
                    if (workorderStatus != null) {
                        workorderStatus.setStatus(updstatus);
                        workorderStatus.setErrorCode(errorcode);
                        Date dt = new Date();
                        workorderStatus.setTsEnd(dt.getTime());
                        ret = workorderStatusBean.updateStatus(workorderStatus);
                        if (!ret) {
                            LOG.error("workorderStatus, update workorderStatusdb fail, id=" + endpoint);
                            exchange.respond(ResponseCode.SERVER_ERROR, "workorder deploy status failed");
                            return;
                        }
                        LOG.info("workorderStatus, update workorderStatusdb success, id=" + endpoint);
                        exchange.respond(ResponseCode.CHANGED);
                        return;
                    }
                    IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                    ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                    if (device == null) {
                        LOG.error("workorderStatus, not exist clientDevice, id=" + endpoint);
                        return;
                    }
                    String devname = device.getDevName();
                    // The new row is built from name, type and version. It then takes the device
                    // name and target, with the second constructor argument passed as null.
                    WorkorderStatus newWorkorderStatus = new WorkorderStatus(dpName, null, type, version);
                    newWorkorderStatus.setDevname(devname);
                    newWorkorderStatus.setTarget(target);
                    Date dt = new Date();
                    newWorkorderStatus.setTsEnd(dt.getTime());
                    newWorkorderStatus.setStatus(updstatus);
                    newWorkorderStatus.setErrorCode(errorcode);
                    ret = workorderStatusBean.insertStatus(newWorkorderStatus);
                    if (!ret) {
                        LOG.error("workorderStatus, insert workorderStatusdb fail, id=" + endpoint);
                        exchange.respond(ResponseCode.SERVER_ERROR, "workorder deploy status failed");
                        return;
                    }
                    LOG.info("workorderStatus, insert workorderStatusdb success, id=" + endpoint);
                    exchange.respond(ResponseCode.CHANGED);    
                    return;
                }
                //update app deploy status
                DeviceInstallAppStatusBean deviceInstallApkStatusBean = new DeviceInstallAppStatusBean();
                DeviceInstallAppStatus deviceInstallAppStatus = null;
                // The target is used in the lookup only when present. When present, it is one of
                // the five app targets, because the block above returned for every other non-null
                // target.
                if (target == null) {
                    deviceInstallAppStatus = deviceInstallApkStatusBean.getStatus(endpoint, dpName, type, version);
                } else {
                    deviceInstallAppStatus = deviceInstallApkStatusBean.getStatus(endpoint, dpName, type, version, target);
                }
                if (deviceInstallAppStatus != null) {
                    deviceInstallAppStatus.setStatus(updstatus);
                    deviceInstallAppStatus.setErrorCode(errorcode);
                    Date dt = new Date();
                    deviceInstallAppStatus.setTsEnd(dt.getTime());
                    ret = deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);
                    if (!ret) {
                        LOG.error("DeploystatusResource, update appdb fail, id=" + endpoint);
                        exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                        return;
                    }
                    LOG.info("DeploystatusResource, update appdb success, id=" + endpoint);
                    exchange.respond(ResponseCode.CHANGED);
                    return;
                }
                IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                if (device == null) {
                    LOG.error("DeploystatusResource, not exist clientDevice, id=" + endpoint);
                    return;
                }
                String devname = device.getDevName();
                // The name parameter is stored as the task name, not through the constructor,
                // whose second argument is null here.
                DeviceInstallAppStatus installStatus = new DeviceInstallAppStatus(endpoint, null, type, version);
                installStatus.setTaskname(dpName);
                installStatus.setDevname(devname);
                Date dt = new Date();
                installStatus.setTsEnd(dt.getTime());
                installStatus.setStatus(updstatus);
                installStatus.setErrorCode(errorcode);
                ret = deviceInstallApkStatusBean.insertStatus(installStatus);
                if (!ret) {
                    LOG.error("DeploystatusResource, insert appdb fail, id=" + endpoint);
                    exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                    return;
                }
                LOG.info("DeploystatusResource, insert appdb success, id=" + endpoint);
                exchange.respond(ResponseCode.CHANGED);
                return;
            }
        } catch (NumberFormatException e)
        {
            // This is reached only when st, updst or ecd fails integer parsing. It happens before
            // any storage call, so no table is touched.
            exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
        }
    }

    /**
     * Takes the payload text, not a URI query, and lets Request.getParameters split it. The prefix
     * checks in handlePOST expect each element to be a key=value string.
     */
    private List<String> getParameters(Request request)
    {
        String content = request.getPayloadText();
        return Request.getParameters(content);
    }
}
