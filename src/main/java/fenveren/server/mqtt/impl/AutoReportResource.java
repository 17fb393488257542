/*
 * Handles MQTT POST requests to the "report" resource: it splits the payload text into parameters
 * and reads the endpoint, app name, function id and value from them. The request gets BAD_REQUEST
 * unless both the app and the client device exist. Otherwise the handler stores an event of the
 * auto-report type with the device's name and hands the same four values to a registry shared
 * through a static field, then responds CHANGED.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;
import com.telvolia.mdm.dbmger.intf.ISolutionAppBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.util.List;

import org.eclipse.fenveren.standalone.servlet.constant.EventMsgType;
import org.eclipse.fenveren.standalone.utils.AutoReportRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoReportResource extends MQTTResource {

    private static final Logger LOG = LoggerFactory.getLogger(AutoReportResource.class);
    public static final String RESOURCE_NAME = "report";

    /**
     * Each prefix includes the '=', so substring after its length leaves only the value.
     */
    private static final String QUERY_PARAM_ENDPOINT = "ep=";
    private static final String QUERY_PARAM_RESNAME  = "res=";
    private static final String QUERY_PARAM_IDNAME   = "id=";
    private static final String QUERY_PARAM_VALNAME   = "val=";

    /**
     * Held statically, so every AutoReportResource instance reports into the one registry that
     * getAutoReportRegistry returns.
     */
    private static AutoReportRegistry autoReportRegistry = new AutoReportRegistry();

    public AutoReportResource() {
        super(RESOURCE_NAME);
    }

    public static AutoReportRegistry getAutoReportRegistry() {
        return autoReportRegistry;
    }
    /**
     * Validates the parameters, persists the report as an event, then forwards it to the registry,
     * in that order.
     */
    @Override
    public void handlePOST(MQTTExchange exchange) {
        Request request = exchange.getRequest();
        LOG.info("AutoReportResource POST received : {}", request);
        String endpoint = null;
        String appName = null;
        String funcId = null;
        String content = null;
        try {
            // Each parameter is matched by prefix, so ep=dev1 sets endpoint to dev1; if a prefix
            // repeats, the later value wins, and a parameter absent from the payload stays null.
            for (String query : getParameters(request)) {
                if (query.startsWith(QUERY_PARAM_ENDPOINT)) {
                    endpoint = query.substring(QUERY_PARAM_ENDPOINT.length());
                } else if (query.startsWith(QUERY_PARAM_RESNAME)) {
                    appName = query.substring(QUERY_PARAM_RESNAME.length());
                } else if (query.startsWith(QUERY_PARAM_IDNAME)) {
                    funcId = query.substring(QUERY_PARAM_IDNAME.length());
                } else if (query.startsWith(QUERY_PARAM_VALNAME)) {
                	content = query.substring(QUERY_PARAM_VALNAME.length());
                }
            }
            LOG.info("endpoint:" + endpoint + "; appname:"+ appName + "; id:" + funcId + "; content:" + content);

            // The app check comes before the device check, so a request naming an unknown app gets
            // the app message even when its endpoint is unknown too.
            ISolutionAppBean solutionAppBean = new SolutionAppBean();
            boolean isAdd = solutionAppBean.isExistSolutionAppByAppname(appName);
            if(!isAdd) {
            	exchange.respond(ResponseCode.BAD_REQUEST, "Solution app does not exist in AndroidDM server");
            	return;
            }
            IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
            if(!clientDeviceBean.isExistClientDeviceByEp(endpoint)) {
            	exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist in AndroidDM server");
            	return;
            }
            IEventMsgBean eventMsgBean = new EventMsgBean();
            // The device name is read only after isExistClientDeviceByEp has confirmed the
            // endpoint, and it is copied onto the event so that it is stored with the record.
            String devname = clientDeviceBean.getDevnameByDevId(endpoint);
            EventMsg eventMsg = new EventMsg();
            eventMsg.setDeviceId(endpoint);
            eventMsg.setContent(content);
            eventMsg.setDevname(devname);
            eventMsg.setFuncId(funcId);
            eventMsg.setPkgname(appName);
            // The stored type is the enum ordinal, so reordering EventMsgType changes the number
            // saved for new events.
            eventMsg.setType(EventMsgType.AUTPREPORT.ordinal());
            boolean res = eventMsgBean.insertEvent(eventMsg);
            // A failed insert is only logged: the registry is still notified and the client still
            // gets CHANGED.
            if(res == false)
            	LOG.info("[AutoReportResource]insert eventMsg:" + res);
            autoReportRegistry.reportData(endpoint, appName, funcId, content);
            
           exchange.respond(ResponseCode.CHANGED);
        } catch (NumberFormatException e) {
            exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
        }
    }

	/**
	 * Parameters come from the payload text through the static Request.getParameters, not from the
	 * topic.
	 */
	private List<String> getParameters(Request request) {
		String content = request.getPayloadText();
		return Request.getParameters(content);
	}

}
