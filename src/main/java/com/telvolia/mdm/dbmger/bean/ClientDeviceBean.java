/*
 * Stores and looks up ClientDevice rows through EntityManagerUtil, and each public method runs a
 * single transaction. Most queries append a tail (a JOIN and/or WHERE clause) to a fixed SELECT,
 * COUNT or bulk statement on alias d, with positional parameters bound in argument order. List
 * results are sorted by cid and turned into arrays, where null from a failed query stays null and
 * an empty result becomes an empty array. A page and limit pair follows EntityManagerUtil.page, so
 * limit 0 returns every match. Failed database calls surface as false, null or -1 rather than
 * exceptions.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;

import java.util.List;

import javax.persistence.TypedQuery;

/**
 * Devices are listed in cid order; keywords match devName or endpoint, ignoring case.
 */
public class ClientDeviceBean implements IClientDeviceBean {

	/**
	 * Joins each device to its groups and filters on the group id bound to ?1, so later conditions
	 * must start with AND and use ?2 onward.
	 */
	private static final String IN_GROUP = " JOIN d.groups g WHERE g.gid = ?1";
	/**
	 * A format pattern whose %1$d is the parameter index used twice: String.format(KEYWORDS, 2)
	 * gives "(LOWER(d.devName) LIKE ?2 OR LOWER(d.endpoint) LIKE ?2)", so one bound LIKE pattern
	 * is tested against both columns.
	 */
	private static final String KEYWORDS = "(LOWER(d.devName) LIKE ?%1$d OR LOWER(d.endpoint) LIKE ?%1$d)";

	@Override
	public boolean insertClientDevice(ClientDevice cd) {
		return EntityManagerUtil.persist(cd);
	}

	@Override
	public boolean isOnlineClientDeviceByEp(String devId) {
		ClientDevice cd = getClientDeviceByEp(devId);
		// False both when no device has the endpoint and when the lookup fails, since either way
		// cd is null.
		return cd != null && cd.getStatus();
	}

	@Override
	public boolean isExistClientDeviceByEp(String devId) {
		return getClientDeviceByEp(devId) != null;
	}

	@Override
	public boolean setOnlineClientDeviceByEp(String devId) {
		// True when at least one row with the endpoint was updated; -1 from a failed call is not
		// above zero either.
		return EntityManagerUtil.execute("UPDATE ClientDevice d SET d.status = true WHERE d.endpoint = ?1", devId) > 0;
	}

	@Override
	public boolean deleteClientDeviceByEp(String devId) {
		return EntityManagerUtil.execute("DELETE FROM ClientDevice d WHERE d.endpoint = ?1", devId) > 0;
	}

	@Override
	public boolean deleteClientDeviceByReqID(String regId) {
		return EntityManagerUtil.execute("DELETE FROM ClientDevice d WHERE d.regId = ?1", regId) > 0;
	}

	@Override
	public boolean deleteClientDeviceAll() {
		// Compares with >= 0, so an empty table still gives true; only a failed call (-1) gives
		// false.
		return EntityManagerUtil.execute("DELETE FROM ClientDevice d") >= 0;
	}

	@Override
	public boolean updateClientDevice(ClientDevice cd) {
		// False when no row has this cid, because merge looks the id up first and never inserts.
		return EntityManagerUtil.merge(cd, cd.getCid());
	}

	@Override
	public ClientDevice[] getClientDeviceAll() {
		// An empty tail with limit 0 lists every device, unpaged.
		return array(find("", 0, 0));
	}

	/**
	 * Rows of cid, endpoint, regId, devName, address, status, ts.
	 */
	@Override
	public List<Object[]> getClientDeviceFieldAll() {
		return EntityManagerUtil.list("SELECT d.cid, d.endpoint, d.regId, d.devName, d.address, d.status, d.ts"
				+ " FROM ClientDevice d ORDER BY d.cid", 0, 0);
	}

	@Override
	public ClientDevice[] getClientDeviceAliveAll() {
		return getClientDeviceByStatus(true);
	}

	@Override
	public ClientDevice[] getClientDeviceAliveAllByGroup(String groupNanme) {
		// Filters by group name, not gid, and keeps only devices with status true.
		return array(find(" JOIN d.groups g WHERE g.name = ?1 AND d.status = true", 0, 0, groupNanme));
	}

	@Override
	public List<ClientDevice> getClientDeviceAllByGroup(String groupName) {
		return find(" JOIN d.groups g WHERE g.name = ?1", 0, 0, groupName);
	}

	@Override
	public List<DeviceGroup> getGroupsByEndpoint(String devId) {
		return EntityManagerUtil.list("SELECT g FROM ClientDevice d JOIN d.groups g WHERE d.endpoint = ?1 ORDER BY g.gid", 0, 0, devId);
	}

	@Override
	public ClientDevice getClientDeviceByEp(String devId) {
		// If several devices share an endpoint, the one with the lowest cid is returned, since
		// one() sorts by cid and takes the first row.
		return one(" WHERE d.endpoint = ?1", devId);
	}

	@Override
	public ClientDevice getClientDeviceByRegID(String regId) {
		return one(" WHERE d.regId = ?1", regId);
	}

	@Override
	public ClientDevice getClientDeviceByDevname(String devname) {
		return one(" WHERE d.devName = ?1", devname);
	}

	@Override
	public ClientDevice[] getClientDeviceLikeName(String devname) {
		// like() lowercases the name and wraps it in %, so "Cam" matches "Front camera" through
		// LOWER(d.devName).
		return array(find(" WHERE LOWER(d.devName) LIKE ?1", 0, 0, EntityManagerUtil.like(devname)));
	}

	@Override
	public ClientDevice[] getClientDeviceLikeNameInGroup(long gid, String name) {
		// gid fills ?1 of IN_GROUP and the LIKE pattern fills ?2.
		return array(find(IN_GROUP + " AND LOWER(d.devName) LIKE ?2", 0, 0, gid, EntityManagerUtil.like(name)));
	}

	@Override
	public ClientDevice[] getClientDeviceByStatus(boolean onlineFlag) {
		return array(find(" WHERE d.status = ?1", 0, 0, onlineFlag));
	}

	/**
	 * checkOline "true" or "false" selects by status, anything else all devices; from row offset
	 * (0 when empty), at most size rows and never more than limit.
	 */
	@Override
	public ClientDevice[] getClientDeviceAll(String checkOline, String offset, int size, int limit) {
		// Any other value, including null or "TRUE", lists all devices without a status filter.
		boolean byStatus = "true".equals(checkOline) || "false".equals(checkOline);
		return array(EntityManagerUtil.run(em -> {
			// Built directly on run rather than find because this method pages by row offset
			// instead of by page number.
			TypedQuery<ClientDevice> q = em.createQuery("SELECT d FROM ClientDevice d" + (byStatus ? " WHERE d.status = ?1" : "")
					+ " ORDER BY d.cid", ClientDevice.class);
			if (byStatus) {
				q.setParameter(1, Boolean.valueOf(checkOline));
			}
			// A non-numeric offset makes parseInt throw inside the work; run catches it, logs it
			// and the method returns null.
			q.setFirstResult(offset == null || offset.isEmpty() ? 0 : Integer.parseInt(offset));
			// For example, offset "40", size 25 and limit 20 returns rows 41 to 60, at most 20
			// devices.
			return q.setMaxResults(Math.min(size, limit)).getResultList();
		}));
	}

	@Override
	public long getOnLineClientDeviceCount() {
		// Counts devices whose status is true; -1 when the count fails.
		return count(" WHERE d.status = true");
	}

	@Override
	public ClientDevice[] getClientDeviceByPageInGroup(long gid, int page, int limit) {
		return array(find(IN_GROUP, page, limit, gid));
	}

	@Override
	public long getClientDeviceCountInGroup(long gid) {
		return count(IN_GROUP, gid);
	}

	@Override
	public ClientDevice[] getClientDeviceByPageAndStatusInGroup(long gid, int page, int limit, List<Boolean> listStatus) {
		// listStatus binds ?2 as the collection for IN, so passing both true and false matches
		// every status.
		return array(find(IN_GROUP + " AND d.status IN ?2", page, limit, gid, listStatus));
	}

	@Override
	public long getClientDeviceCountByStatusInGroup(long gid, List<Boolean> listStatus) {
		return count(IN_GROUP + " AND d.status IN ?2", gid, listStatus);
	}

	@Override
	public ClientDevice[] getClientDeviceByPage(int page, int limit) {
		return array(find("", page, limit));
	}

	@Override
	public long getClientDeviceCount() {
		return count("");
	}

	@Override
	public ClientDevice[] getClientDeviceByPageAndStatus(int page, int limit, List<Boolean> listStatus) {
		return array(find(" WHERE d.status IN ?1", page, limit, listStatus));
	}

	@Override
	public long getClientDeviceCountByStatus(List<Boolean> listStatus) {
		return count(" WHERE d.status IN ?1", listStatus);
	}

	@Override
	public ClientDevice[] getClientDeviceByPageAndKeywords(String keywords, int page, int limit) {
		// The same lowercased pattern is compared with both devName and endpoint.
		return array(find(" WHERE " + String.format(KEYWORDS, 1), page, limit, EntityManagerUtil.like(keywords)));
	}

	@Override
	public long getClientDeviceCountByKeywords(String keywords) {
		return count(" WHERE " + String.format(KEYWORDS, 1), EntityManagerUtil.like(keywords));
	}

	@Override
	public ClientDevice[] getClientDeviceByPageAndKeywordsInGroup(long gid, String keywords, int page, int limit) {
		// Here the keyword pattern is ?2 because IN_GROUP already uses ?1 for gid.
		return array(find(IN_GROUP + " AND " + String.format(KEYWORDS, 2), page, limit, gid, EntityManagerUtil.like(keywords)));
	}

	@Override
	public long getClientDeviceCountByKeywordsInGroup(long gid, String keywords) {
		return count(IN_GROUP + " AND " + String.format(KEYWORDS, 2), gid, EntityManagerUtil.like(keywords));
	}

	@Override
	public String getDevnameByDevId(String devId) {
		// No ORDER BY here, so when several devices share the endpoint the database decides which
		// name comes first; null when there is none or the query fails.
		return EntityManagerUtil.first("SELECT d.devName FROM ClientDevice d WHERE d.endpoint = ?1", devId);
	}

	/**
	 * Devices after the FROM clause "ClientDevice d" (alias d, joined groups g) with the given tail.
	 */
	private List<ClientDevice> find(String tail, int page, int limit, Object... params) {
		// Parameters are bound as ?1, ?2 … in the order of params, so the tail's placeholders must
		// match that order.
		return EntityManagerUtil.list("SELECT d FROM ClientDevice d" + tail + " ORDER BY d.cid", page, limit, params);
	}

	private ClientDevice one(String tail, Object... params) {
		// Asks for page 1 of size 1, so only the lowest-cid match is fetched.
		return EntityManagerUtil.first("SELECT d FROM ClientDevice d" + tail + " ORDER BY d.cid", params);
	}

	private long count(String tail, Object... params) {
		// Without ORDER BY, because a COUNT needs none; -1 when the query fails.
		return EntityManagerUtil.count("SELECT COUNT(d) FROM ClientDevice d" + tail, params);
	}

	private static ClientDevice[] array(List<ClientDevice> l) {
		// Keeps null so callers can tell a failed query from an empty result.
		return l == null ? null : l.toArray(new ClientDevice[0]);
	}
}
