/*
 * Builds JPQL over EventMsg e from condition fragments that each start with " AND", and runs it as
 * a list, count or bulk delete through one private query method in a single EntityManagerUtil
 * transaction. Parameters are named and passed as alternating name and value arguments, so
 * fragments can be combined in any order as long as every name they use is supplied. Lists are
 * sorted newest first, with eid breaking ties on equal ts. A failed query yields null for lists,
 * -1 for counts and false for deletes.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;

import java.util.List;

import javax.persistence.Query;

/**
 * Events are listed newest (by ts) first. An event is in a group when its deviceId is the endpoint of a
 * device of that group; keywords match devname, deviceId, content or pkgname, ignoring case; a date
 * range takes ts from fromDate to toDate inclusive.
 */
public class EventMsgBean implements IEventMsgBean {

	private static final String TYPE = " AND e.type = :type";
	private static final String TYPES = " AND e.type IN :types";
	private static final String DATE = " AND e.ts BETWEEN :from AND :to";
	/**
	 * Selects events whose deviceId equals the endpoint of any device in the named group; an event
	 * of a device outside all groups never matches.
	 */
	private static final String GROUP = " AND e.deviceId IN (SELECT d.endpoint FROM ClientDevice d JOIN d.groups g WHERE g.name = :gname)";
	/**
	 * One :kw binding is compared with four lowercased columns, so a single lowercased pattern
	 * serves all of them.
	 */
	private static final String KEYWORDS = " AND (LOWER(e.devname) LIKE :kw OR LOWER(e.deviceId) LIKE :kw"
			+ " OR LOWER(e.content) LIKE :kw OR LOWER(e.pkgname) LIKE :kw)";
	private static final String PKG = " AND e.pkgname = :pkg";
	/**
	 * Selects what query builds: a SELECT with ordering and paging, a COUNT, or a bulk DELETE.
	 */
	private static final int LIST = 0, COUNT = 1, DELETE = 2;

	/**
	 * ts is set to now when unset.
	 */
	@Override
	public boolean insertEvent(EventMsg event) {
		// An event that already carries a ts keeps it.
		if (event.getTs() == null) {
			event.setTs(System.currentTimeMillis());
		}
		return EntityManagerUtil.persist(event);
	}

	@Override
	public boolean deleteEventByEid(long eid) {
		// Uses query directly rather than delete() so that deleting an eid with no row gives
		// false.
		Integer n = query(DELETE, " AND e.eid = :eid", 0, 0, "eid", eid);
		return n != null && n > 0;
	}

	@Override
	public boolean deleteEventAll() {
		// True even when there were no events to delete; only a failed statement gives false.
		return delete("");
	}

	@Override
	public boolean deleteEventByType(int type) {
		return delete(TYPE, "type", type);
	}

	@Override
	public boolean deleteEventByTypeList(List<Integer> typeList) {
		return delete(TYPES, "types", typeList);
	}

	@Override
	public boolean deleteEventAllInGroup(String groupName) {
		// Deletes through the group subquery, so events of devices in the group go while the
		// devices and groups stay.
		return delete(GROUP, "gname", groupName);
	}

	@Override
	public boolean deleteEventAllInGroupAndType(String groupName, int type) {
		return delete(GROUP + TYPE, "gname", groupName, "type", type);
	}

	@Override
	public boolean deleteEventAllInGroupAndTypeList(String groupName, List<Integer> typeList) {
		return delete(GROUP + TYPES, "gname", groupName, "types", typeList);
	}

	@Override
	public List<EventMsg> getEvent() {
		return list("", 0, 0);
	}

	@Override
	public List<EventMsg> getEventByType(int type) {
		return list(TYPE, 0, 0, "type", type);
	}

	@Override
	public List<EventMsg> getEventByPage(int page, int limit) {
		return list("", page, limit);
	}

	@Override
	public long getEventCount() {
		return count("");
	}

	@Override
	public List<EventMsg> getEventByPageFromDate(long fromDate, long toDate, int page, int limit) {
		// BETWEEN includes both ends: from 1000 to 2000 takes ts 1000 and ts 2000.
		return list(DATE, page, limit, "from", fromDate, "to", toDate);
	}

	@Override
	public long getEventCountFromDate(long fromDate, long toDate) {
		return count(DATE, "from", fromDate, "to", toDate);
	}

	@Override
	public List<EventMsg> getEventByTypeAndPage(int type, int page, int limit) {
		return list(TYPE, page, limit, "type", type);
	}

	@Override
	public List<EventMsg> getEventByTypeListAndPage(List<Integer> typeList, int page, int limit) {
		return list(TYPES, page, limit, "types", typeList);
	}

	@Override
	public long getEventCountByType(int type) {
		return count(TYPE, "type", type);
	}

	@Override
	public long getEventCountByTypeList(List<Integer> typeList) {
		return count(TYPES, "types", typeList);
	}

	@Override
	public List<EventMsg> getEventByTypeListAndPageFromDate(long fromDate, long toDate, List<Integer> typeList, int page, int limit) {
		return list(DATE + TYPES, page, limit, "from", fromDate, "to", toDate, "types", typeList);
	}

	@Override
	public long getEventCountByTypeListFromDate(long fromDate, long toDate, List<Integer> typeList) {
		return count(DATE + TYPES, "from", fromDate, "to", toDate, "types", typeList);
	}

	@Override
	public List<EventMsg> getEventInGroupByAllAndPage(String gname, int type, int page, int limit) {
		// Gives the same result as getEventInGroupByTypeAndPage with the same arguments.
		return getEventInGroupByTypeAndPage(gname, type, page, limit);
	}

	@Override
	public long getEventCountInGroupByAll(String gname, int type) {
		// Gives the same result as getEventCountInGroupByType.
		return getEventCountInGroupByType(gname, type);
	}

	@Override
	public List<EventMsg> getEventInGroupByTypeAndPage(String gname, int type, int page, int limit) {
		return list(GROUP + TYPE, page, limit, "gname", gname, "type", type);
	}

	@Override
	public List<EventMsg> getEventInGroupByTypeListAndPage(String gname, List<Integer> typeList, int page, int limit) {
		return list(GROUP + TYPES, page, limit, "gname", gname, "types", typeList);
	}

	@Override
	public long getEventCountInGroupByType(String gname, int type) {
		return count(GROUP + TYPE, "gname", gname, "type", type);
	}

	@Override
	public long getEventCountInGroupByTypeList(String gname, List<Integer> typeList) {
		return count(GROUP + TYPES, "gname", gname, "types", typeList);
	}

	@Override
	public List<EventMsg> getEventInGroupByTypeListAndPageFromDate(long fromDate, long toDate, String gname, List<Integer> typeList,
			int page, int limit) {
		return list(DATE + GROUP + TYPES, page, limit, "from", fromDate, "to", toDate, "gname", gname, "types", typeList);
	}

	@Override
	public long getEventCountInGroupByTypeListFromDate(long fromDate, long toDate, String gname, List<Integer> typeList) {
		return count(DATE + GROUP + TYPES, "from", fromDate, "to", toDate, "gname", gname, "types", typeList);
	}

	@Override
	public List<EventMsg> getEventInGroupByPage(String gname, int page, int limit) {
		return list(GROUP, page, limit, "gname", gname);
	}

	@Override
	public long getEventCountInGroup(String gname) {
		return count(GROUP, "gname", gname);
	}

	@Override
	public List<EventMsg> getEventInGroupByPageFromDate(long fromDate, long toDate, String gname, int page, int limit) {
		return list(DATE + GROUP, page, limit, "from", fromDate, "to", toDate, "gname", gname);
	}

	@Override
	public long getEventCountInGroupFromDate(long fromDate, long toDate, String gname) {
		return count(DATE + GROUP, "from", fromDate, "to", toDate, "gname", gname);
	}

	@Override
	public List<EventMsg> getEventByPageAndKeywords(List<Integer> listType, String keywords, int page, int limit) {
		// The type list and the lowercased %keywords% pattern must both match; for example "Boot"
		// becomes "%boot%".
		return list(TYPES + KEYWORDS, page, limit, "types", listType, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public long getEventCountByKeywords(List<Integer> listType, String keywords) {
		return count(TYPES + KEYWORDS, "types", listType, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public List<EventMsg> getEventByPageAndKeywordsInGroup(String gname, List<Integer> listType, String keywords, int page, int limit) {
		// Combines group, type list and keyword filters; the order of the name and value pairs
		// need not follow the fragment order.
		return list(GROUP + TYPES + KEYWORDS, page, limit, "gname", gname, "types", listType, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public long getEventCountByKeywordsInGroup(String gname, List<Integer> listType, String keywords) {
		return count(GROUP + TYPES + KEYWORDS, "gname", gname, "types", listType, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public List<EventMsg> getEventByPageAndTypeAndPkgname(int type, String pkgName, int page, int limit) {
		return list(TYPE + PKG, page, limit, "type", type, "pkg", pkgName);
	}

	@Override
	public List<EventMsg> getEventTypeAndPkgname(int type, String pkgName) {
		// limit 0 returns every match unpaged.
		return list(TYPE + PKG, 0, 0, "type", type, "pkg", pkgName);
	}

	@Override
	public long getEventCountByTypeAndPkgname(int type, String pkgName) {
		return count(TYPE + PKG, "type", type, "pkg", pkgName);
	}

	@Override
	public List<EventMsg> getEventByPageAndTypeAndPkgnameAndKeywords(int type, String pkgName, String keywords, int page, int limit) {
		return list(TYPE + PKG + KEYWORDS, page, limit, "type", type, "pkg", pkgName, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public List<EventMsg> getEventByTypeAndPkgnameAndKeywords(int type, String pkgName, String keywords) {
		return list(TYPE + PKG + KEYWORDS, 0, 0, "type", type, "pkg", pkgName, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public long getEventCountByTypeAndAndPkgnameAndKeywords(int type, String pkgName, String keywords) {
		return count(TYPE + PKG + KEYWORDS, "type", type, "pkg", pkgName, "kw", EntityManagerUtil.like(keywords));
	}

	@Override
	public boolean deleteEventAllByPkgnameAndType(int type, String pkgName) {
		// Deletes only events that have both this type and exactly this pkgname.
		return delete(TYPE + PKG, "type", type, "pkg", pkgName);
	}

	private List<EventMsg> list(String where, int page, int limit, Object... namesAndValues) {
		// Returns null when the query fails, an empty list when nothing matches.
		return query(LIST, where, page, limit, namesAndValues);
	}

	private long count(String where, Object... namesAndValues) {
		Long n = query(COUNT, where, 0, 0, namesAndValues);
		return n == null ? -1 : n;
	}

	private boolean delete(String where, Object... namesAndValues) {
		// Compares only with null, so a delete that removed zero rows still gives true.
		return query(DELETE, where, 0, 0, namesAndValues) != null;
	}

	/**
	 * Lists (page from 1 when limit > 0), counts or deletes the events matching the conditions
	 * (each " AND ..."), binding the named parameters given as name, value pairs.
	 */
	@SuppressWarnings("unchecked")
	private <T> T query(int op, String where, int page, int limit, Object... namesAndValues) {
		// substring(4) drops the leading " AND" of the first fragment: " AND e.type = :type AND
		// e.pkgname = :pkg" becomes "FROM EventMsg e WHERE e.type = :type AND e.pkgname = :pkg";
		// an empty where adds no WHERE.
		String from = "FROM EventMsg e" + (where.isEmpty() ? "" : " WHERE" + where.substring(4));
		return EntityManagerUtil.run(em -> {
			// Any op other than LIST or COUNT builds a DELETE.
			Query q = em.createQuery(op == LIST ? "SELECT e " + from + " ORDER BY e.ts DESC, e.eid DESC"
					: op == COUNT ? "SELECT COUNT(e) " + from : "DELETE " + from);
			// Arguments must come as name, value pairs; an odd count throws inside the work, which
			// run catches, so the call yields null.
			for (int i = 0; i < namesAndValues.length; i += 2) {
				q.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			if (op == DELETE) {
				// A bulk delete returns its row count, boxed as the Integer that delete() and
				// deleteEventByEid receive.
				return (T) Integer.valueOf(q.executeUpdate());
			}
			// COUNT's single result is a Long, which count() unboxes; only LIST is paged, and
			// limit 0 leaves it unpaged.
			return (T) (op == LIST ? EntityManagerUtil.page(q, page, limit).getResultList() : q.getSingleResult());
		});
	}
}
