/*
 * Declares the operations on client device records: insert, update and delete, lookups by endpoint
 * id, registration id or device name, and listings by group, online status or keywords. Each
 * method with ByPage in its name has a count method taking the same filter, so a caller can fetch
 * one page and the total for that filter. AutoReportResource calls isExistClientDeviceByEp before
 * getDevnameByDevId, so it reads the name only for an endpoint already found.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;

import java.util.List;

public interface IClientDeviceBean {

	public boolean insertClientDevice(ClientDevice cd);
	public boolean isOnlineClientDeviceByEp(String devId);
	public boolean isExistClientDeviceByEp(String devId);
	public boolean setOnlineClientDeviceByEp(String devId);
	public boolean deleteClientDeviceByEp(String devId);
	public boolean deleteClientDeviceByReqID(String regId);
	public boolean deleteClientDeviceAll();
	public boolean updateClientDevice(ClientDevice cd);
	public ClientDevice[] getClientDeviceAll();
	public List<Object[]> getClientDeviceFieldAll();
	public ClientDevice[] getClientDeviceAliveAll();
	public ClientDevice[] getClientDeviceAliveAllByGroup(String groupNanme);
	public List<ClientDevice> getClientDeviceAllByGroup(String groupName);
	public List<DeviceGroup> getGroupsByEndpoint(String devId);
	public ClientDevice getClientDeviceByEp(String devId);
	public ClientDevice getClientDeviceByRegID(String regId);
	public ClientDevice getClientDeviceByDevname(String devname);
	public ClientDevice[] getClientDeviceLikeName(String devname);
	public ClientDevice[] getClientDeviceLikeNameInGroup(long gid, String name);
	public ClientDevice[] getClientDeviceByStatus(boolean onlineFlag);
	/**
	 * Unlike the other paged queries, this overload takes its offset as a String, next to the
	 * checkOline string and two int arguments.
	 */
	public ClientDevice[] getClientDeviceAll(String checkOline, String offset, int size, int limit);
	public long getOnLineClientDeviceCount();
	public ClientDevice[] getClientDeviceByPageInGroup(long gid, int page, int limit);
	public long getClientDeviceCountInGroup(long gid);
	/**
	 * The status filter is a List of Boolean values, where getClientDeviceByStatus takes a single
	 * boolean.
	 */
	public ClientDevice[] getClientDeviceByPageAndStatusInGroup(long gid, int page, int limit, List<Boolean> listStatus);
	public long getClientDeviceCountByStatusInGroup(long gid, List<Boolean> listStatus);
	public ClientDevice[] getClientDeviceByPage(int page, int limit);
	public long getClientDeviceCount();
	public ClientDevice[] getClientDeviceByPageAndStatus(int page, int limit, List<Boolean> listStatus);
	public long getClientDeviceCountByStatus(List<Boolean> listStatus);
	public ClientDevice[] getClientDeviceByPageAndKeywords(String keywords, int page, int limit);
	public long getClientDeviceCountByKeywords(String keywords);
	public ClientDevice[] getClientDeviceByPageAndKeywordsInGroup(long gid, String keywords, int page, int limit);
	public long getClientDeviceCountByKeywordsInGroup(long gid, String keywords);
	public String getDevnameByDevId(String devId);
}
