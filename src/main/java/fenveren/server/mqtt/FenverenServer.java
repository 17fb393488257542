/*
 * Runs an LwM2M server over an MQTT broker and pushes management jobs to devices: firmware
 * deploys, app installs, work orders, exec commands, file deploys and solution-app calls. The
 * constructor builds the registries, adds the MQTT resource handlers, seeds the heartbeat map and
 * creates, per job kind, a bounded queue, a fixed pool and a semaphore sized from server.conf.
 * Producers offer jobs through the queue getters; each schedule* method starts a thread that takes
 * them and submits them to that kind's pool, where a do* worker writes to the device and records
 * the outcome through status beans. send reaches devices through the request sender, which
 * receives the MQTT client and receiver only in start().
 */
package fenveren.server.mqtt;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceExecStatusBean;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;
import com.ibm.mqttv3.binding.MQTTWrapper;
import com.ibm.mqttv3.binding.MqttV3MessageReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import fenveren.server.mqtt.impl.AutoReportResource;
import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;
import fenveren.server.mqtt.impl.DeploystatusResource;
import fenveren.server.mqtt.impl.HeartBeatResource;
import fenveren.server.mqtt.impl.MQTTLwM2mRequestSender;
import fenveren.server.mqtt.impl.RegisterResource;

import net.sf.json.JSONObject;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.objectspec.Resources;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.DownlinkRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.ExceptionConsumer;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ResponseConsumer;
import org.eclipse.leshan.server.LwM2mServer;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientRegistryListener;
import org.eclipse.leshan.server.impl.ObservationRegistryImpl;
import org.eclipse.leshan.server.observation.ObservationRegistry;
import org.eclipse.leshan.server.security.SecurityRegistry;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.eclipse.leshan.standalone.utils.DeployContext;
import org.eclipse.leshan.standalone.utils.DeployFileContext;
import org.eclipse.leshan.standalone.utils.ExecContext;
import org.eclipse.leshan.standalone.utils.InstallApkContext;
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.leshan.standalone.utils.SolutionAppContext;
import org.eclipse.leshan.standalone.utils.WorkorderContext;
import org.eclipse.leshan.util.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenverenServer implements LwM2mServer {
	/**
	 * Single-level wildcard filter under the LWM prefix; start() does not use it but subscribes
	 * with a longer filter of its own that adds the endpoint and application levels.
	 */
	public  static final String SUBSCRIBE_TOPIC_START = "LWM/+";
    /**
     * Broker port paired with "localhost" by the constructors that take no broker address.
     */
    public final static int PORT                      = 1885;
    /**
     * MQTT exactly-once delivery level, used for the single subscription made in start().
     */
    private final static int QOS                      = 2;
    private final static Logger LOG = LoggerFactory.getLogger(FenverenServer.class);
    /**
     * Holds the broker connection; every resource handler is added to it in the constructor,
     * before start() connects and subscribes.
     */
    private final MQTTWrapper mqttClient;
    /**
     * Both send overloads delegate here; it gets its MQTT client and message receiver only in
     * start(), after a successful connect.
     */
    private final MQTTLwM2mRequestSender requestSender;
    private final ClientRegistry clientRegistry;
    private final ObservationRegistry observationRegistry;
    private final String endpointID;
    private final String applicationID;
    /**
     * Stays null until start() connects; the same receiver is given to both the MQTT client and
     * the request sender.
     */
    private MqttV3MessageReceiver callback;
    /**
     * Set from the result of mqttClient.start(); stop() only stops the MQTT client when this is
     * true.
     */
    private boolean isConnected                       = false;
   
    /**
     * Firmware deploy jobs: capacity from BSP_INST_QUEUE, consumed by the scheduleDeploy thread,
     * run by executor, throttled by semaphore; all three stay null until the end of the
     * constructor.
     */
    private ArrayBlockingQueue<DeployContext> deployQueue = null;
    private ExecutorService executor = null;
    private Semaphore semaphore = null;
    
    /**
     * App install and app control jobs, sized from APP_INST_QUEUE and APP_INST_THREADS and
     * consumed by scheduleInstallApk.
     */
    private ArrayBlockingQueue<InstallApkContext> installApkQueue = null;
    private ExecutorService installExecutor = null;
    private Semaphore installSemaphore = null;
    
    /**
     * Public and static, so every instance shares one queue and each constructor replaces it; each
     * element is a whole batch, and doWorkorder itself re-offers failed items here.
     */
    public static ArrayBlockingQueue<List<WorkorderContext>> workorderQueue = null;
    private ExecutorService wdExecutor = null;
    private Semaphore wdSemaphore = null;
    
    /**
     * Exec jobs; the queue defaults to 5000 entries, larger than the other kinds, and the pool
     * field is static, so a later instance's constructor replaces it for all instances.
     */
    private ArrayBlockingQueue<ExecContext> execQueue = null;
    private static ExecutorService execExecutor = null;
    private Semaphore execSemaphore = null;
    
    /**
     * File deploy jobs, sized from FILE_INST_QUEUE and FILE_INST_THREADS and consumed by
     * scheduleDeployFile.
     */
    private ArrayBlockingQueue<DeployFileContext> deployFileQueue = null;
    private ExecutorService deployFileExecutor = null;
    private Semaphore deployFileSemaphore = null;
    
    /**
     * Solution-app jobs, sized from SOLUTION_APP_QUEUE and SOLUTION_APP_THREADS and consumed by
     * scheduleSolutionApp.
     */
    private ArrayBlockingQueue<SolutionAppContext> solutionAppQueue = null;
    private ExecutorService solutionAppExecutor = null;
    private Semaphore solutionAppSemaphore = null;
    
    /**
     * Connects to a broker on localhost at PORT and builds the default client and observation
     * registries, since both are passed as null.
     */
    public FenverenServer(String endpointID, String applicationID) {
        this(null, null, endpointID, applicationID);
    }
    /**
     * Producers offer DeployContext jobs here; offer returns false once the queue holds
     * BSP_INST_QUEUE entries, and the scheduleDeploy thread is the consumer.
     */
    public ArrayBlockingQueue<DeployContext> getQueue(){
    	return deployQueue;
    }
    
    public ArrayBlockingQueue<InstallApkContext> getInstallApkQueue() {
    	return installApkQueue;
    }
    
    
    public ArrayBlockingQueue<List<WorkorderContext>> getWorkorderQueue() {
    	return workorderQueue;
    }
    
    public ArrayBlockingQueue<ExecContext> getExecQueue() {
    	return execQueue;
    }
    
    public ArrayBlockingQueue<DeployFileContext> getDeployFileQueue() {
    	return deployFileQueue;
    }
    
    public ArrayBlockingQueue<SolutionAppContext> getSolutionAppQueue() {
    	return solutionAppQueue;
    }
    
    /**
     * Blocks on take until a job is queued; if the thread is interrupted it prints the trace and
     * returns null, which makes the dispatcher loop skip its inner loop and call this again.
     */
    protected  SolutionAppContext getSolutionAppContext() {
    	try {
			return solutionAppQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * Same blocking take as the other getters; a null result after interruption is skipped by
     * scheduleDeployFile.
     */
    protected  DeployFileContext getDeployFileContext() {
    	try {
			return deployFileQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * Blocking take for deploy jobs; a null result after interruption is skipped by
     * scheduleDeploy.
     */
    protected  DeployContext getDpContext() {
		try {
			return deployQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Blocking take for install jobs; a null result after interruption is skipped by
     * scheduleInstallApk.
     */
    protected  InstallApkContext getInstallApkContext() {
		try {
			return installApkQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Returns a whole batch, not one item; a null result after interruption is skipped by
     * scheduleWorkorder.
     */
    protected  List<WorkorderContext> getWorkorderContextList() {
		try {
			return workorderQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
  	    
    
    /**
     * Blocking take for exec jobs; a null result after interruption is skipped by scheduleExec.
     */
    protected  ExecContext getExecContext() {
		try {
			return execQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
    
	/**
	 * Starts one dispatcher thread that loops forever: it blocks for the next job, submits it to
	 * the pool once the semaphore shows a free permit, otherwise sleeps 2 seconds and checks
	 * again. The permit is only read here; doSolutionApp acquires it itself, so several jobs can
	 * pass the check before any permit is taken, and those extra workers then block in acquire
	 * until one is released.
	 */
	public void scheduleSolutionApp() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final SolutionAppContext solutionAppContext = getSolutionAppContext();
					// The loop runs on one fixed job, so it acts as a retry loop: the same job is
					// checked again after each sleep until it is submitted and the break ends it.
					while (solutionAppContext != null) {
						boolean canWork = false;
						// A snapshot only; the count can change between this read and the worker's
						// acquire.
						int permits = solutionAppSemaphore.availablePermits();
						LOG.info("scheduleSolutionApp(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							// The Throwable catch keeps a failing job from ending the pool thread
							// quietly; the error is printed and the thread takes the next task.
							solutionAppExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doSolutionApp(solutionAppContext);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							// Leaves the inner loop so the outer loop takes the next job from the
							// queue.
							break;
						} else {
							LOG.info("scheduleSolutionApp(), deploy threads are all busy, sleep 2 seconds");
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same dispatcher pattern for file deploy jobs, polling the permit count every 2 seconds while
	 * none is free.
	 */
	public void scheduleDeployFile() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final DeployFileContext deployFileContext = getDeployFileContext();
					// Retries the same job until a permit shows free; a null job after
					// interruption skips straight back to take.
					while (deployFileContext != null) {
						boolean canWork = false;
						int permits = deployFileSemaphore.availablePermits();
						LOG.info("scheduleDeployFile(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							deployFileExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doDeployFile(deployFileContext);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							break;
						} else {
							LOG.info("scheduleInstallApk(), deploy threads are all busy, sleep 2 seconds");
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same dispatcher pattern for firmware deploy jobs; this one backs off 3000 ms between permit
	 * checks.
	 */
	public void scheduleDeploy() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final DeployContext dpContext = getDpContext();
					while (dpContext != null) {
						boolean canWork = false;
						int permits = semaphore.availablePermits();
						LOG.info("scheduleDeploy(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							executor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doDeploy(dpContext);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							break;
						} else {
							LOG.info("scheduleDeploy(), deploy threads are all busy, sleep 2 seconds");
							try {
								// The back-off here is 3 seconds, not the 2 seconds printed in the
								// log line above.
								Thread.sleep(3000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same dispatcher pattern for install jobs, backing off 2 seconds while no permit is free.
	 */
	public void scheduleInstallApk() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final InstallApkContext installApkContext = getInstallApkContext();
					while (installApkContext != null) {
						boolean canWork = false;
						int permits = installSemaphore.availablePermits();
						LOG.info("scheduleInstallApk(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							installExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doInstallApk(installApkContext);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							break;
						} else {
							LOG.info("scheduleInstallApk(), deploy threads are all busy, sleep 2 seconds");
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same dispatcher pattern for work orders, but each task carries a whole list that one worker
	 * processes under a single permit; it backs off 3 seconds.
	 */
	public void scheduleWorkorder() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final List<WorkorderContext> workorderContextList = getWorkorderContextList();
					while (workorderContextList != null) {
						boolean canWork = false;
						int permits = wdSemaphore.availablePermits();
						LOG.info("scheduleWorkorder(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							wdExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doWorkorder(workorderContextList);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							break;
						} else {
							LOG.info("scheduleWorkorder(), deploy threads are all busy, sleep 2 seconds");
							try {
								Thread.sleep(3000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Same dispatcher pattern for exec jobs, with the shortest back-off of 1 second between permit
	 * checks.
	 */
	public void scheduleExec() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final ExecContext execContext = getExecContext();
					while (execContext != null) {
						boolean canWork = false;
						int permits = execSemaphore.availablePermits();
						LOG.info("scheduleExec(), permits=" + permits);
						if (permits > 0) {
							canWork = true;
						}
						if (canWork) {
							execExecutor.execute(new Runnable() {
								@Override
								public void run() {
									try {
										doExec(execContext);
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							});
							break;
						} else {
							LOG.info("scheduleDeploy(), deploy threads are all busy, sleep 2 seconds");
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs one batch of work orders on a single worker under one wdSemaphore permit, so the
	 * batch's items go out one after another. For each item whose endpoint is registered it writes
	 * a JSON payload to the item's target, loads the DB row, and on CHANGED records the begin time
	 * and polls the row until the device reports an end or a per-target timeout passes. On a
	 * failed write the item is requeued for its first two failures, then marked failed.
	 */
	protected void doWorkorder(List<WorkorderContext> workorderContextList) {
		Boolean isSuc = false;
		try {
			// Held for the whole batch and released only after the loop; an interrupt here returns
			// before anything is sent, with no permit to give back.
			wdSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		LOG.info("wdcontextListLength:"+workorderContextList.size());
		for(WorkorderContext workorderContext: workorderContextList) {
			LOG.info("workorder context=" + workorderContext.toString());
			String target = workorderContext.getTarget();
			String downloadUrl = workorderContext.getDownloadUrl();
			if(downloadUrl != null) {
				// Only spaces are percent-encoded, e.g. "a b.apk" becomes "a%20b.apk"; other
				// characters reach the device as they are.
				downloadUrl = downloadUrl.replaceAll(" ", "%20");
			}
			String clientEndpoint = workorderContext.getEndpoint();
			String dpName = workorderContext.getTaskName();
			String version = workorderContext.getVersionName();
			String pkgName = workorderContext.getPkgName();
			String versioncode = workorderContext.getVersionCode();
			// Returns null for an endpoint that is not registered, and such an item is skipped
			// with no DB update at all.
			Client client = getClientRegistry().get(clientEndpoint);
			LwM2mResponse cResponse = null;
			if (client != null) {
				 JSONObject jsonObj = new JSONObject();
		         jsonObj.put("dpname", dpName);
		         jsonObj.put("pkgname", pkgName);
		         jsonObj.put("version", version);
		         jsonObj.put("versioncode",versioncode);
		         jsonObj.put("downloadurl", downloadUrl);
		         jsonObj.put("target", target);
		         String content = jsonObj.toString();
		         // The resource id is the last path segment, e.g. target "/5/0/1" gives rscId 1; a
		         // non-numeric last segment throws NumberFormatException.
		         int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
		         // The whole JSON string is the resource's text value; a null response is treated
		         // below as a request timeout.
		         cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(content)),ContentFormat.TEXT,true));
				 WorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
				 // The row is looked up only after the write has already gone to the device, so a
				 // missing row skips this item even though the device received the request.
				 WorkorderStatus workorderStatus = workorderStatusBean.getStatus(clientEndpoint, dpName, pkgName, version, target);
				 if(workorderStatus == null) {
					 LOG.error("workorderStatus is null"+" endpoint="+clientEndpoint);
					 continue;
				 }
				 // A CHANGED reply means the device accepted the write; the task itself then runs
				 // on the device, and its progress reaches the DB row that the poll below reads.
				 if(cResponse != null && cResponse.getCode() == ResponseCode.CHANGED) {
					    isSuc = true;
					    // Boot-animation rows are keyed without package name and version, so the
					    // shorter updateBeginTs overload is used for them.
					    if(target.equals(StatusType.BOOTANIMATION_WD_TARGET)) {
					    	workorderStatusBean.updateBeginTs(clientEndpoint, dpName,target);
					    }else {
					    	workorderStatusBean.updateBeginTs(clientEndpoint, dpName, pkgName, version, target);
					    }
						LOG.info("workorder() is running , devId=" + clientEndpoint +", "+"target="+target);
				 }else{
					 // dpCount counts requeues: failures at 0 and 1 requeue the item, so it is
					 // sent at most three times, and the third failure (dpCount 2) falls through
					 // to the error codes below.
					 int dpCount = workorderStatus.getDpCount();
					 if(dpCount < 2) {
						//Sleep 15 seconds and give it another chance
						 try {
							// This sleep holds the worker and the batch's permit for 15 seconds,
							// delaying every later item of the same batch.
							Thread.sleep(15000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						WorkorderContext retryContext = new WorkorderContext(downloadUrl);
						retryContext.setEndpoint(clientEndpoint);
						retryContext.setVersionCode(versioncode);
						retryContext.setTaskName(dpName);
						retryContext.setTarget(target);
						retryContext.setPkgName(pkgName);
						retryContext.setVersionName(version);
						// A new one-item list, so the retried item re-enters the queue as its own
						// batch instead of rerunning the rest of this one.
						List<WorkorderContext> wdInstallContextList = new CopyOnWriteArrayList<>();
						wdInstallContextList.add(workorderContext);
						// offer does not block; when the queue is full it returns false, yet the
						// count below is still raised and saved and only an error is logged.
						boolean installRet = workorderQueue.offer(wdInstallContextList);
		                dpCount ++;
						workorderStatus.setDpCount(dpCount);
						workorderStatusBean.updateStatus(workorderStatus);
						if (!installRet) {
							LOG.error("wd batch deploy error: queue offer() fail, clientId=" + clientEndpoint);
						}
						// Skips the failure recording and the poll for this item, since it will be
						// tried again.
						continue;
					 }
					 // Maps the reply to an error code: null and SERVER_ERROR both give
					 // ERROR_REQUEST_TIMEOUT, NOT_FOUND gives NOT_SUPPORT, and any other code
					 // gives ERROR_INITIAL_PHASE.
					 if(cResponse == null) {
						 workorderStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
				         LOG.error("workorder() error: response null , devId=" + clientEndpoint);
					 }else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
						 workorderStatus.setErrorCode(OtaCode.NOT_SUPPORT);
				         LOG.error("workorder() error: get fail resp not support, devId=" + clientEndpoint);
					 }else if (cResponse.getCode() == ResponseCode.SERVER_ERROR){
						 workorderStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
					     LOG.error("workorder() error: get fail request timeout, devId=" + clientEndpoint);
					 }else{
						 workorderStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
					     LOG.error("workorder() error: get fail resp , devId=" + clientEndpoint);
					 }
					 // The row is closed as failed with an end time so it no longer reads as
					 // running or waiting.
					 workorderStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
					 Date dt = new Date();
					 workorderStatus.setTsEnd(dt.getTime());
					 workorderStatusBean.updateStatus(workorderStatus);
				 }
				 // isSuc is declared outside the item loop and only ever set to true, so from the
				 // first accepted item on, this poll also runs for later items of the batch.
				 if (isSuc) {
					    WorkorderStatus wdStatus = null;
						while (true) {
							// Reloads with the same key shape as the updateBeginTs call above, so
							// a boot-animation row is found without package and version.
							if(target.equals(StatusType.BOOTANIMATION_WD_TARGET)) {
								wdStatus = workorderStatusBean.getStatus(clientEndpoint, dpName,target);
							}else {
								wdStatus = workorderStatusBean.getStatus(clientEndpoint, dpName, pkgName, version, target);
							}
							if (wdStatus == null) {
								LOG.error("doWorkorderDeploy() error , can't find workorder deploy on db,  devId=" + clientEndpoint);
								break;
							}
							int updstatus = wdStatus.getStatus();
							// Polling continues only while the device reports running or waiting;
							// any other status, success or failure, ends the wait.
							if (updstatus != OtaCode.OTA_UPDATE_STATUS_IS_RUNNING && updstatus != OtaCode.OTA_UPDATE_STATUS_WAITING) {
								break;
							} else {
								Date fdt = new Date();
								Long fTimeStamp = fdt.getTime();
								boolean isTimeout = false;
								// Timeouts count from the row's stored tsBegin: install 15 minutes
								// (900,000 ms), kiosk 3 minutes (180,000 ms), boot animation 60
								// minutes (3,600,000 ms). E.g. tsBegin 1,000,000 and now 1,900,001
								// differ by 900,001, so an install times out; any other target has
								// no timeout here.
								if(wdStatus.getTarget().equals(StatusType.INSTALL_WD_TARGET)){
									if((fTimeStamp - wdStatus.getTsBegin()) > 15*60*1000){
										isTimeout = true;
									}
								}
								if(wdStatus.getTarget().equals(StatusType.KIOSK_WD_TARGET)){
									if((fTimeStamp - wdStatus.getTsBegin()) > 3*60*1000){
										isTimeout = true;
									}
								}
								if(wdStatus.getTarget().equals(StatusType.BOOTANIMATION_WD_TARGET)){
									if((fTimeStamp - wdStatus.getTsBegin()) > 60*60*1000){
										isTimeout = true;
									}
								}
								if(isTimeout) {
									// The discard is written through the workorderStatus object
									// loaded before the write, not through the freshly read
									// wdStatus, and it ends the poll.
									workorderStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
									workorderStatus.setErrorCode(OtaCode.ERROR_DISCARD);
									Date dt = new Date();
									workorderStatus.setTsEnd(dt.getTime());
									workorderStatusBean.updateStatus(workorderStatus);
									break;
								}
							}
							try {
								// 3-second poll interval; the worker and the batch's permit stay
								// held for the whole wait.
								Thread.sleep(3000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				 }				
			}
		}
		// Released once after the whole batch, including after skipped or requeued items.
		wdSemaphore.release();
	}
	
	/**
	 * Writes one file deploy request, records the reply in the file deploy status row, and on
	 * CHANGED polls the row every 3 seconds until it leaves running or an hour has passed since
	 * this method was entered.
	 */
	protected void doDeployFile(DeployFileContext deployFileContext) {
		Date bdt = new Date();
		// Taken before the permit is acquired, so time spent waiting in acquire counts toward the
		// one-hour limit below.
		Long bTimeStamp = bdt.getTime();
		Boolean isSuc = false;
		try {
			deployFileSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		LOG.info("installApk() context=" + deployFileContext.toString());
		String target = deployFileContext.getTarget();
		String downloadUrl = deployFileContext.getDownloadurl();
		if(downloadUrl != null) {
			downloadUrl = downloadUrl.replaceAll(" ", "%20");	
		}
		String clientEndpoint = deployFileContext.getEndpoint();
		String dpName = deployFileContext.getDpname();
		String savepath = deployFileContext.getSavepath();
		String filename = deployFileContext.getFilename();
		// An unregistered endpoint skips everything up to the release; no row is touched.
		Client client = getClientRegistry().get(clientEndpoint);
		LwM2mResponse cResponse = null;
		if (client != null) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("dpname", dpName);
	        jsonObj.put("downloadurl", downloadUrl);
	        jsonObj.put("target", target);
	        jsonObj.put("filename", filename);
	        jsonObj.put("savepath", savepath);
	        String content = jsonObj.toString();
		    // Same last-segment parse as the other workers, e.g. "/9/0/2" gives resource id 2.
		    int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
			cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(content)),ContentFormat.TEXT,true));
			DeviceDeployFileStatusBean deviceDeployFileStatusBean = new DeviceDeployFileStatusBean();
			// Keyed by endpoint, name, target and file name; every failure branch below checks for
			// null and only logs when no row exists.
			DeviceDeployFileStatus deviceDeployFileStatus = deviceDeployFileStatusBean.getStatus(clientEndpoint, dpName, target,filename);
			if (cResponse == null) {
				if (deviceDeployFileStatus != null) {
					deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
					deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
					Date dt = new Date();
					deviceDeployFileStatus.setTsEnd(dt.getTime());
					deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
				}
				LOG.error("doDeployFile() error: response null , devId=" + clientEndpoint);
			}else if (cResponse.getCode() == ResponseCode.CHANGED) {
				isSuc = true;
				deviceDeployFileStatusBean.updateBeginTs(clientEndpoint, dpName,filename);
				LOG.info("doDeployFile() is running , devId=" + clientEndpoint);
			}else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
				if (deviceDeployFileStatus != null) {
					deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
					deviceDeployFileStatus.setErrorCode(OtaCode.NOT_SUPPORT);
					Date dt = new Date();
					deviceDeployFileStatus.setTsEnd(dt.getTime());
					deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
				}
				LOG.error("installApk() error: get fail resp not support, devId=" + clientEndpoint);
			}else if (cResponse.getCode() == ResponseCode.SERVER_ERROR) {
				if (deviceDeployFileStatus != null) {
					deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
					deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
					Date dt = new Date();
					deviceDeployFileStatus.setTsEnd(dt.getTime());
					deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
				}
				LOG.error("installApk() error: get fail request timeout, devId=" + clientEndpoint);
			}else {
				if (deviceDeployFileStatus != null) {
					deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
					deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
					Date dt = new Date();
					deviceDeployFileStatus.setTsEnd(dt.getTime());
					deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
				}
				LOG.error("doDeployFile() error: get fail resp , devId=" + clientEndpoint);
			}
			
			// Entered only after a CHANGED reply; the loop ends on any status other than running,
			// on a missing row, or on the hour limit.
			if (isSuc) {
				while (true) {
					DeviceDeployFileStatus deviceStatus = deviceDeployFileStatusBean.getStatus(clientEndpoint, dpName, target,filename);
					if (deviceStatus == null) {
						LOG.error("doDeployFile() error , can't find deploy on db,  devId=" + clientEndpoint);
						break;
					}
					int updstatus = deviceStatus.getStatus();
					if (updstatus != OtaCode.OTA_UPDATE_STATUS_IS_RUNNING) {
						break;
					} else {
						Date fdt = new Date();
					    Long fTimeStamp = fdt.getTime();
						// One hour is 3,600,000 ms, measured from bTimeStamp rather than from the
						// row's stored begin time.
						if ((fTimeStamp - bTimeStamp) > 1*60*60*1000) {
							deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
							deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_DISCARD);
							Date dt = new Date();
							deviceDeployFileStatus.setTsEnd(dt.getTime());
							deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
							break;
						}
					}
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}		
		// Reached on every path after the acquire succeeds, so each acquired permit is given back
		// here.
		deployFileSemaphore.release();
	}
	
	/**
	 * Sends one app request and records the reply in the install status row. Control targets
	 * (uninstall, start, stop, enable, disable) carry only the package name and are marked
	 * successful as soon as the device answers CHANGED; other targets carry the full JSON and are
	 * polled every 3 seconds for up to 15 minutes from entry.
	 */
	protected void doInstallApk(InstallApkContext installApkContext) {
		Boolean isSuc = false;
		Date bdt = new Date();
		// Captured before the permit is acquired, so queueing time for the permit counts toward
		// the 15-minute limit.
		Long bTimeStamp = bdt.getTime();
		try {
			installSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		LOG.info("installApk() context=" + installApkContext.toString());
		String target = installApkContext.getTarget();
		 String downloadUrl = installApkContext.getDownloadUrl();
		 if(downloadUrl != null) {
			 downloadUrl = downloadUrl.replaceAll(" ", "%20");
		 }
		String clientEndpoint = installApkContext.getEndpoint();
		String dpName = installApkContext.getTaskName();
		String version = installApkContext.getVersionName();
		String pkgName = installApkContext.getPkgName();
		String versioncode = installApkContext.getVersionCode();
		 Client client = getClientRegistry().get(clientEndpoint);
		 LwM2mResponse cResponse = null;
		 if (client != null) {
			 JSONObject jsonObj = new JSONObject();
			 jsonObj.put("dpname", dpName);
	         jsonObj.put("pkgname", pkgName);
	         jsonObj.put("version", version);
	         jsonObj.put("versioncode", versioncode);
	         jsonObj.put("downloadurl", downloadUrl);
	         jsonObj.put("target", target);
	         String content = jsonObj.toString();
		     int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
		     // For the five control targets the resource value is the bare package name, not the
		     // JSON built above.
		     if(target.equals(StatusType.APP_UNINSTALL_TARGET) || target.equals(StatusType.APP_START_TARGET) 
		    		 || target.equals(StatusType.APP_STOP_TARGET) || target.equals(StatusType.APP_ENABLE_TARGET) || target.equals(StatusType.APP_DISABLE_TARGET)) {
		    	 cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(pkgName)),ContentFormat.TEXT,true));
		     }else {
		    	 cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(content)),ContentFormat.TEXT,true));
		     }
		     DeviceInstallAppStatusBean deviceInstallApkStatusBean = new DeviceInstallAppStatusBean();
		     // The row may be null; every branch below checks for that before writing and
		     // otherwise only logs.
		     DeviceInstallAppStatus deviceInstallAppStatus = deviceInstallApkStatusBean.getStatus(clientEndpoint, dpName,pkgName,version,target);
		     
		     if (cResponse == null) {
		    	 	if(deviceInstallAppStatus != null) {
		    	 		deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
						deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
						Date dt = new Date();
						deviceInstallAppStatus.setTsEnd(dt.getTime());
						deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);
		    	 	}
				    LOG.error("installApk() error: response null , devId=" + clientEndpoint);
		     }else if (cResponse.getCode() == ResponseCode.CHANGED) {
		    		// Recorded for every target on CHANGED, keyed only by endpoint and task name.
		    		deviceInstallApkStatusBean.updateBeginTs(clientEndpoint, dpName);
		    		if(target.equals(StatusType.APP_UNINSTALL_TARGET) || target.equals(StatusType.APP_START_TARGET) || target.equals(StatusType.APP_STOP_TARGET)
		    				|| target.equals(StatusType.APP_ENABLE_TARGET) || target.equals(StatusType.APP_DISABLE_TARGET)) {
		    			// Control actions have no later progress to wait for, so the row is closed
		    			// right away as successful with begin and end set to the same time.
		    			if(deviceInstallAppStatus != null) {
		    			deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
		    			deviceInstallAppStatus.setErrorCode(OtaCode.NO_ERROR);
						Date dt = new Date();
						deviceInstallAppStatus.setTsEnd(dt.getTime());
						deviceInstallAppStatus.setTsBegin(dt.getTime());
						deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);	
		    			}
		    		}else {
		    			// Only non-control targets reach the progress poll below.
		    			isSuc = true;
		    		}
					LOG.info("installApk() is running , devId=" + clientEndpoint);
			}else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
					if(deviceInstallAppStatus != null) {
						deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
						deviceInstallAppStatus.setErrorCode(OtaCode.NOT_SUPPORT);
						Date dt = new Date();
						deviceInstallAppStatus.setTsEnd(dt.getTime());
						deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);	 				
					}
			     LOG.error("installApk() error: get fail resp not support, devId=" + clientEndpoint);
			}else if (cResponse.getCode() == ResponseCode.SERVER_ERROR) {
					if(deviceInstallAppStatus != null) {
						deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
						deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
						Date dt = new Date();
						deviceInstallAppStatus.setTsEnd(dt.getTime());
						deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);	 				
					}
		    	LOG.error("installApk() error: get fail request timeout, devId=" + clientEndpoint);
		     }else {
		    	    if(deviceInstallAppStatus != null) {
		    	    	 deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
		  				deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
		  				Date dt = new Date();
		  				deviceInstallAppStatus.setTsEnd(dt.getTime());
		 				deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);		    	
		    	    }
		    	LOG.error("installApk() error: get fail resp , devId=" + clientEndpoint);
		      }
			 // Polls every 3 seconds until the device moves the row out of running, the row
			 // disappears, or the time limit passes.
			 if (isSuc) {
					while (true) {
						DeviceInstallAppStatus deviceStatus = deviceInstallApkStatusBean.getStatus(clientEndpoint, dpName, pkgName, version, target);
						if (deviceStatus == null) {
							LOG.error("installApk() error , can't find deploy on db,  devId=" + clientEndpoint);
							break;
						}
						int updstatus = deviceStatus.getStatus();
						if (updstatus != OtaCode.OTA_UPDATE_STATUS_IS_RUNNING) {
							break;
						} else {
							Date fdt = new Date();
							Long fTimeStamp = fdt.getTime();
							// 15 minutes is 900,000 ms, counted from bTimeStamp at method entry.
							if ((fTimeStamp - bTimeStamp) > 15*60*1000) {
								deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
								deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_DISCARD);
								Date dt = new Date();
								deviceInstallAppStatus.setTsEnd(dt.getTime());
								deviceInstallApkStatusBean.updateStatus(deviceInstallAppStatus);
								break;
							}
						}
						try {
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		}
		 // Reached on every path after the acquire, so the permit taken at the start is always
		 // returned.
		 installSemaphore.release();	
	}
	
	/**
	 * Sends one command value and closes its status row from the reply alone; unlike the deploy
	 * and install workers there is no poll for later progress.
	 */
	protected void doExec(ExecContext execContext) {
		try {
			execSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		LOG.info("exec() context=" + execContext.toString());
		String target = execContext.getTarget();
		String clientEndpoint = execContext.getEndpoint();
		String taskName = execContext.getTaskName();
		String value = execContext.getValue();
		Client client = getClientRegistry().get(clientEndpoint);
		LwM2mResponse cResponse = null;
		if (client != null) {
			// Resource id from the last path segment, parsed before the row lookup, so a bad
			// target fails before any DB access.
			int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
			IDeviceExecStatusBean deviceExecStatusBean = new DeviceExecStatusBean();
			DeviceExecStatus deviceExecStatus = deviceExecStatusBean.getStatus(clientEndpoint, taskName, target);
	     // A missing row means no request is sent; the permit must be released here because this
	     // return bypasses the release at the end.
	     if (deviceExecStatus == null) {
				LOG.error("[doexec] getDeviceExecStatus is null");
				execSemaphore.release();
				return;
	     }
			// The begin time is stored before the write, so tsBegin covers the time spent waiting
			// for the reply.
			Date bt = new Date();
			deviceExecStatus.setTsBegin(bt.getTime());
			deviceExecStatusBean.updateStatus(deviceExecStatus);	
			// The value goes to the device as plain text with no JSON wrapping.
			cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(value)),ContentFormat.TEXT,true));
		 // Same reply mapping as the other workers, but CHANGED is recorded as final success with
		 // NO_ERROR.
		 if (cResponse == null) {
			 deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			 deviceExecStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
			 Date dt = new Date();
			 deviceExecStatus.setTsEnd(dt.getTime());
			 deviceExecStatusBean.updateStatus(deviceExecStatus);	
		     LOG.error("[doexec] error: response null , devId=" + clientEndpoint);
		 }
		 else if (cResponse.getCode() == ResponseCode.CHANGED) {
			 deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
			 deviceExecStatus.setErrorCode(OtaCode.NO_ERROR);
			 Date dt = new Date();
			 deviceExecStatus.setTsEnd(dt.getTime());
			 deviceExecStatusBean.updateStatus(deviceExecStatus);	
			 LOG.info("[doexec] is success , devId=" + clientEndpoint +","+"taskname="+taskName);
		}else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
			 deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			 deviceExecStatus.setErrorCode(OtaCode.NOT_SUPPORT);
			 Date dt = new Date();
			 deviceExecStatus.setTsEnd(dt.getTime());
			 deviceExecStatusBean.updateStatus(deviceExecStatus);	
			LOG.error("[doexec] error: get fail resp not support, devId=" + clientEndpoint);
		 }
		 else if (cResponse.getCode() == ResponseCode.SERVER_ERROR) {
			 deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			 deviceExecStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
			 Date dt = new Date();
			 deviceExecStatus.setTsEnd(dt.getTime());
			 deviceExecStatusBean.updateStatus(deviceExecStatus);	
			LOG.error("[doexec] error: get fail request timeout, devId=" + clientEndpoint);
		 }
		 else {
			 deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			 deviceExecStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
			 Date dt = new Date();
			 deviceExecStatus.setTsEnd(dt.getTime());
			 deviceExecStatusBean.updateStatus(deviceExecStatus);	
			LOG.error("[doexec] error: get fail resp , devId=" + clientEndpoint);
		 }			
		}
		execSemaphore.release();	
	}
	
	/**
	 * Sends one solution-app call and closes its status row from the reply, in the same one-shot
	 * way as doExec but with a JSON payload.
	 */
	protected void doSolutionApp(SolutionAppContext solutionAppContext) {
		try {
			solutionAppSemaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			LOG.info("doSolutionApp() context=" + solutionAppContext.toString());
			String target = solutionAppContext.getTarget();
			String clientEndpoint = solutionAppContext.getEndpoint();
			String taskName = solutionAppContext.getTaskName();
			String value = solutionAppContext.getValue();
			Client client = getClientRegistry().get(clientEndpoint);
			String type = solutionAppContext.getType();
			String funcId = solutionAppContext.getFuncId();
			LwM2mResponse cResponse = null;
			if (client != null) {
				int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
				ISolutionAppStatusBean solutionAppSatusBean = new SolutionAppStatusBean();
				// Keyed by endpoint, task name, target, type and function id; a missing row
				// releases the permit and returns without sending.
				SolutionAppStatus solutionAppStatus = solutionAppSatusBean.getStatus(clientEndpoint, taskName, target,type,funcId);
				if(solutionAppStatus == null) {
					LOG.error("[doSolutionApp] getSolutionAppStatus is null");
					solutionAppSemaphore.release();
					return;
				}
				Date bt = new Date();
				solutionAppStatus.setTsBegin(bt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);	
				// The payload carries three fields, e.g. type "cam", funcId "3" and value "on"
				// give appname "cam", funcid "3" and param "on"; target and task name are not
				// sent.
				JSONObject content = new JSONObject();
				content.put("appname",type);
				content.put("funcid", funcId);
				content.put("param", value);
				cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(content.toString())),ContentFormat.TEXT,true));  
			 if (cResponse == null) {
				 solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
				 solutionAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
				 Date dt = new Date();
				 solutionAppStatus.setTsEnd(dt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);
			     LOG.error("[doSolutionApp] error: response null , devId=" + clientEndpoint);
			 }
			 else if (cResponse.getCode() == ResponseCode.CHANGED) {
				 solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
				 solutionAppStatus.setErrorCode(OtaCode.NO_ERROR);
				 Date dt = new Date();
				 solutionAppStatus.setTsEnd(dt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);
				 LOG.info("[doSolutionApp] is success , devId=" + clientEndpoint +","+"taskname="+taskName);
			}else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
				 solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
				 solutionAppStatus.setErrorCode(OtaCode.NOT_SUPPORT);
				 Date dt = new Date();
				 solutionAppStatus.setTsEnd(dt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);	
				LOG.error("[doSolutionApp] error: get fail resp not support, devId=" + clientEndpoint);
			 }
			 else if (cResponse.getCode() == ResponseCode.SERVER_ERROR) {
				 solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
				 solutionAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
				 Date dt = new Date();
				 solutionAppStatus.setTsEnd(dt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);	
				LOG.error("[doSolutionApp] error: get fail request timeout, devId=" + clientEndpoint);
			 }
			 else {
				 solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
				 solutionAppStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
				 Date dt = new Date();
				 solutionAppStatus.setTsEnd(dt.getTime());
				solutionAppSatusBean.updateStatus(solutionAppStatus);	
				LOG.error("[doSolutionApp] error: get fail resp , devId=" + clientEndpoint);
			 }			
			}
			// Balances the acquire on every path that gets past it except the early return above,
			// which releases on its own.
			solutionAppSemaphore.release();
	}
	
  /**
   * Sends one firmware deploy request and records the reply through the upgrade status bean; on
   * CHANGED it polls every 5 seconds until the device leaves running or an hour from entry passes.
   * Unlike the other workers, every non-CHANGED reply is recorded as ERROR_INITIAL_PHASE with no
   * separate handling for NOT_FOUND or SERVER_ERROR.
   */
  protected void doDeploy(DeployContext dpContext) {
		Boolean isSuc = false;
		Date bdt = new Date();
		// Taken before the permit is acquired, so time waiting for a permit counts toward the
		// hour.
		Long bTimeStamp = bdt.getTime();
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		LOG.info("doDeploy() context=" + dpContext.toString());
		String clientEndpoint = dpContext.getEndpoint();
	    String dpname = dpContext.getName();
	    String comment = dpContext.getComment();
	    String version = dpContext.getVersion();
	    String bspUrl = dpContext.getBspUrl();
	    String target = dpContext.getTarget();
	    // type is a DB key only and is not part of the payload sent to the device.
	    String type = dpContext.getType();
	    Client client = getClientRegistry().get(clientEndpoint);
		LwM2mResponse cResponse = null;
		IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
		if (client != null) {
			// The payload holds dpname, dpcomment, version and bspimageurl; unlike the other
			// workers it does not echo the target.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("dpname", dpname);
			jsonObj.put("dpcomment", comment);
			jsonObj.put("version",version);
			jsonObj.put("bspimageurl", bspUrl);
			String content = jsonObj.toString();
			int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
			cResponse = send(client,new WriteRequest(target,new LwM2mResource(rscId,Value.newStringValue(content)),ContentFormat.TEXT,true));  
			if (cResponse == null) {
				LOG.error("doDeploy() error: response null , devId=" + clientEndpoint);
				// Failures are written through updateStatus with the key fields and an error code
				// rather than by loading and saving a row object.
				upbean.updateStatus(clientEndpoint, dpname, type, version, 0, 1, OtaCode.ERROR_REQUEST_TIMEOUT);
			}
			else if (cResponse.getCode() == ResponseCode.CHANGED) {
				isSuc = true;
				LOG.info("doDeploy() ok , devId=" + clientEndpoint);
				upbean.updateBeginTs(clientEndpoint, dpname, type, version);
			}
			else {
				LOG.error("doDeploy() error: get fail resp , devId=" + clientEndpoint);
				upbean.updateStatus(clientEndpoint, dpname, type, version, 0, 1, OtaCode.ERROR_INITIAL_PHASE);
			}
			if (isSuc) {
				while (true) {
					// Looked up by endpoint, name, type and version, the same keys used for
					// updateBeginTs above.
					DeviceUpgradeStatus deviceStatus = upbean.getStatus(clientEndpoint, dpname, type, version);
					if (deviceStatus == null) {
						LOG.error("doDeploy() error , can't find deploy on db,  devId=" + clientEndpoint);
						break;
					}
					int updstatus = deviceStatus.getUpdstatus();
					if (updstatus != OtaCode.OTA_UPDATE_STATUS_IS_RUNNING) {
						break;
					} else {
						Date fdt = new Date();
					    Long fTimeStamp = fdt.getTime();
						// 3,600,000 ms is one hour; on expiry the row is marked with ERROR_DISCARD
						// and the wait ends.
						if ((fTimeStamp - bTimeStamp) > 1*60*60*1000) {
							upbean.updateStatus(clientEndpoint, dpname, type, version, 0, 1, OtaCode.ERROR_DISCARD);
							break;
						}
					}
					try {
						// Polls every 5 seconds, slower than the 3-second poll of the other
						// workers.
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}		
		// Returns the permit on every path after a successful acquire.
		semaphore.release();	
	}
    
    /**
     * Uses the given broker address with default client and observation registries.
     */
    public FenverenServer(InetSocketAddress brokerAddress, String endpointID, String applicationID) {
        this(brokerAddress, null, null, endpointID, applicationID);
    }
    
    /**
     * Uses a broker on localhost at PORT with the caller's registries; nulls fall back to the
     * defaults.
     */
    public FenverenServer(ClientRegistry clientRegistry, ObservationRegistry observationRegistry, String endpointID, String applicationID) {
    	this(new InetSocketAddress("localhost", PORT), clientRegistry, observationRegistry, endpointID, applicationID);
    }
     
    /**
     * Builds everything except the live connection: registries, MQTT handlers, heartbeat tracking,
     * the request sender, and the queue, pool and semaphore for each job kind. Nothing is sent
     * until start() connects and a schedule* method starts a dispatcher.
     */
    public FenverenServer(InetSocketAddress brokerAddress, ClientRegistry clientRegistry, ObservationRegistry observationRegistry, String endpointID, String applicationID) {
        // Rejects a null broker address before any registry or thread is created.
        Validate.notNull(brokerAddress, "IP address cannot be null");
        this.endpointID = endpointID;
        this.applicationID = applicationID;
    	// A null registry falls back to ClientRegistryAdvImpl, the only registry type that
    	// start(), stop() and destroy() start or stop.
    	if (clientRegistry == null) {
    		this.clientRegistry = new ClientRegistryAdvImpl();
    	} else {
    		this.clientRegistry = clientRegistry;
    	}
    	
    	if (observationRegistry == null) {
    		this.observationRegistry = new ObservationRegistryImpl();
    	} else {
    		this.observationRegistry = observationRegistry;
    	}
    	
    	// Only unregistration does work: it cancels the client's observations so none outlive the
    	// registration; registered and updated are no-ops.
    	this.clientRegistry.addListener(new ClientRegistryListener() {

			@Override
			public void registered(Client client) {
			}

			@Override
			public void updated(Client clientUpdated) {
				
			}

			@Override
			public void unregistered(Client client) {
				FenverenServer.this.observationRegistry.cancelObservations(client);
			}
    		
    	});
    	
    	// All resources are added before start() subscribes, so they are in place when the first
    	// messages arrive.
    	mqttClient = new MQTTWrapper(brokerAddress, this.endpointID); 
        // The register and heartbeat resources share this server's client registry.
        RegisterResource rdResource = new RegisterResource(this.clientRegistry);
        mqttClient.add(rdResource);
        DeploystatusResource dpsResource = new DeploystatusResource();
        mqttClient.add(dpsResource);
        AutoReportResource reportResource = new AutoReportResource();
        mqttClient.add(reportResource);
        
        HeartBeatResource heartBeatResource = new HeartBeatResource(this.clientRegistry);
        mqttClient.add(heartBeatResource);
        // The heartbeat map is keyed by endpoint with a time in milliseconds as a string; every
        // device the DB lists with status true is stamped with the current time, so each counts as
        // just heard from when tracking begins.
        Maintain maintain = Maintain.getInstance(this.clientRegistry);
        ConcurrentHashMap<String,String> hbMaintainMap = maintain.getMaintainMap();
        LOG.info("hbMaintainMapLength="+hbMaintainMap.keySet().size());
        ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
        ClientDevice clientDevices[] = clientDeviceBean.getClientDeviceByStatus(true);
        for(int i=0;i<clientDevices.length;i++) {
    	   Date dt = new Date();
    	   hbMaintainMap.put(clientDevices[i].getEndpoint(), String.valueOf(dt.getTime()));
        }
        maintain.setMaintainMap(hbMaintainMap);
        // The maintenance task runs on its own thread, started here rather than in start(), so it
        // runs even if the broker connection later fails.
        new Thread(maintain).start();
        // Created without an MQTT client; start() attaches the client and receiver after
        // connecting.
        this.requestSender = new MQTTLwM2mRequestSender(endpointID, applicationID, this.observationRegistry);
        
        // Defaults used when server.conf lacks a key: 50 threads per kind except 30 for firmware
        // deploy and solution apps, and queues of 3000 except 5000 for exec.
        int appInstThreads = 50;
        int bspInstThreads = 30;
        int wdInstThreads = 50;
        int execInstThreads = 50;
        int fileInstThreads = 50;
        int solutionAppThreads = 30;
        int wdInstQueue = 3000;
        int appInstQueue = 3000;
        int bspInstQueue = 3000;
        int execInstQueue = 5000;
        int fileInstQueue = 3000;
        int solutionAppIntQueue = 3000;
        // server.conf is read from the working directory; a missing or unreadable file is only
        // printed and every default is kept, while a non-integer value throws
        // NumberFormatException, which this catch does not handle, aborting construction.
        Properties properties = new Properties();
		FileInputStream in = null;
	    try {
		 	in = new FileInputStream("server.conf");
			properties.load(in);
			if(properties.getProperty("APP_INST_THREADS") != null){
				appInstThreads = Integer.parseInt(properties.getProperty("APP_INST_THREADS"));
			}
		    if(properties.getProperty("BSP_INST_THREADS") != null){
		    	bspInstThreads = Integer.parseInt(properties.getProperty("BSP_INST_THREADS"));
		    }
		    if(properties.getProperty("WD_INST_THREADS") != null){
		    	wdInstThreads = Integer.parseInt(properties.getProperty("WD_INST_THREADS"));
		    }
		    if(properties.getProperty("EXEC_INST_THREADS") != null){
		    	execInstThreads = Integer.parseInt(properties.getProperty("EXEC_INST_THREADS"));
		    }
		    if(properties.getProperty("FILE_INST_THREADS") != null){
		    	fileInstThreads = Integer.parseInt(properties.getProperty("FILE_INST_THREADS"));
		    }
		    if(properties.getProperty("SOLUTION_APP_THREADS") != null){
		    	solutionAppThreads = Integer.parseInt(properties.getProperty("SOLUTION_APP_THREADS"));
		    }
		    if(properties.getProperty("APP_INST_QUEUE") != null){
		    	appInstQueue = Integer.parseInt(properties.getProperty("APP_INST_QUEUE"));
		    }
		    if(properties.getProperty("BSP_INST_QUEUE") != null){
		    	bspInstQueue = Integer.parseInt(properties.getProperty("BSP_INST_QUEUE"));
		    }
		    if(properties.getProperty("WD_INST_QUEUE") != null){
		    	wdInstQueue = Integer.parseInt(properties.getProperty("WD_INST_QUEUE"));
		    }
		    if(properties.getProperty("EXEC_INST_QUEUE") != null){
		    	execInstQueue = Integer.parseInt(properties.getProperty("EXEC_INST_QUEUE"));
		    }
		    if(properties.getProperty("FILE_INST_QUEUE") != null){
		    	fileInstQueue = Integer.parseInt(properties.getProperty("FILE_INST_QUEUE"));
		    }
		    if(properties.getProperty("SOLUTION_APP_QUEUE") != null){
		    	solutionAppIntQueue = Integer.parseInt(properties.getProperty("SOLUTION_APP_QUEUE"));
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(null != in) {
					in.close();	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	    LOG.info("APP_INST_THREADS="+appInstThreads);
	    LOG.info("BSP_INST_THREADS="+bspInstThreads);
	    LOG.info("WD_INST_THREADS="+wdInstThreads);
	    LOG.info("WD_INST_QUEUE="+wdInstQueue);
	    LOG.info("APP_INST_QUEUE="+appInstQueue);
	    LOG.info("BSP_INST_QUEUE="+bspInstQueue);
	    LOG.info("EXEC_INST_THREADS="+execInstThreads);
	    LOG.info("EXEC_INST_QUEUE="+execInstQueue);
	    LOG.info("FILE_INST_THREADS="+fileInstThreads);
	    LOG.info("FILE_INST_QUEUE="+fileInstQueue);
	    LOG.info("SOLUTION_APP_THREADS="+solutionAppThreads);
	    LOG.info("SOLUTION_APP_QUEUE="+solutionAppIntQueue);
        // Each pool has one thread more than its semaphore has permits, e.g. BSP_INST_THREADS 30
        // gives a pool of 31 and 30 permits; queue capacity bounds the pending jobs, and offer
        // fails once it is full.
        deployQueue = new ArrayBlockingQueue<DeployContext>(bspInstQueue);
		executor = Executors.newFixedThreadPool(bspInstThreads + 1);
		semaphore = new Semaphore(bspInstThreads);
		installApkQueue = new ArrayBlockingQueue<InstallApkContext>(appInstQueue);
		installExecutor = Executors.newFixedThreadPool(appInstThreads +1);
		installSemaphore = new Semaphore(appInstThreads);
		
		// Assigns the static queue, replacing any queue an earlier instance created.
		workorderQueue = new ArrayBlockingQueue<List<WorkorderContext>>(wdInstQueue);
		wdExecutor = Executors.newFixedThreadPool(wdInstThreads +1);
		wdSemaphore = new Semaphore(wdInstThreads);
		
		execQueue = new ArrayBlockingQueue<ExecContext>(execInstQueue);
		execExecutor = Executors.newFixedThreadPool(execInstThreads+1);
		execSemaphore = new Semaphore(execInstThreads);
		
		deployFileQueue = new ArrayBlockingQueue<DeployFileContext>(fileInstQueue);
		deployFileExecutor = Executors.newFixedThreadPool(fileInstThreads+1);
		deployFileSemaphore = new Semaphore(fileInstThreads);
		
		solutionAppQueue = new ArrayBlockingQueue<SolutionAppContext>(solutionAppIntQueue);
		solutionAppExecutor = Executors.newFixedThreadPool(solutionAppThreads+1);
		solutionAppSemaphore = new Semaphore(solutionAppThreads);

    }

    /**
     * Loads the object models from the models folder under the working directory, then connects;
     * on failure it returns before the receiver, request sender wiring, subscription and registry
     * start, so send cannot reach devices. On success it subscribes with QoS 2, e.g. endpointID
     * "srv" and applicationID "app" give "LWM/+/+/srv/app/#".
     */
    @Override
    public void start() {
        String modelPath = System.getProperty("user.dir")+"/models";
        LOG.info("path = " + modelPath);
        File file = new File(modelPath);
        Resources.load(file);
        isConnected = mqttClient.start();
        if (!isConnected) {
        	LOG.error("can't connect the mqtt broker");
        	return;
        }
        callback = new MqttV3MessageReceiver(mqttClient);
        // The receiver must be attached before subscribing so that messages arriving right after
        // the subscription are delivered to it.
        mqttClient.setCallBack(callback);
        requestSender.setMqttV3MessageReceiver(callback);
        requestSender.setMqttClient(mqttClient);
        StringBuilder sb = new StringBuilder(20);
        sb.append("LWM/+/+/").append(endpointID).append("/").append(applicationID).append("/#");
        mqttClient.subscribe(sb.toString(),QOS);
        LOG.info("LW-M2M server started");
        
        // A caller-supplied registry of another type has no start step here and is left alone.
        if (clientRegistry instanceof ClientRegistryAdvImpl) {
        	((ClientRegistryAdvImpl)clientRegistry).start();
        }
    }

    /**
     * The MQTT client is stopped only if start() connected; the built-in registry is stopped
     * either way.
     */
    @Override
    public void stop() {
        if (isConnected) {
        	mqttClient.stop();
        }
        if (clientRegistry instanceof ClientRegistryAdvImpl) {
        	((ClientRegistryAdvImpl)clientRegistry).stop();
        }
    }
    
    /**
     * Unlike stop(), destroys the MQTT client whether or not start() connected, then stops the
     * built-in registry.
     */
    @Override
    public void destroy() {
    	mqttClient.destroy();
    	 if (clientRegistry instanceof ClientRegistryAdvImpl) {
         	((ClientRegistryAdvImpl)clientRegistry).stop();
         }
    }

    @Override
    public ClientRegistry getClientRegistry() {
        return clientRegistry;
    }

    @Override
    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }

    /**
     * Always returns null, so callers must handle a missing security registry.
     */
    @Override
    public SecurityRegistry getSecurityRegistry() {
        return null;
    }

    /**
     * Synchronous send used by every do* worker; the workers treat a null result as a request
     * timeout.
     */
    @Override
    public <T extends LwM2mResponse> T send(Client destination, DownlinkRequest<T> request) {
        return requestSender.send(destination, request);
    }

    /**
     * Asynchronous variant: the result or error is handed to the callbacks rather than returned.
     */
    @Override    
    public <T extends LwM2mResponse> void send(Client destination, DownlinkRequest<T> request, ResponseConsumer<T> responseCallback, ExceptionConsumer errorCallback) {
    	requestSender.send(destination, request, responseCallback, errorCallback);
    }

}
