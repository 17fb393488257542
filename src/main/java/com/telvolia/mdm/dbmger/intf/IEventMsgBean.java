/*
 * Declares event record operations: inserting one event, deleting by id, type, type list, group or
 * package name, and listing events filtered by type, type list, group name, date range, keywords
 * and package name. Each listing that takes page and limit has a count method with the same
 * filters, so a caller can show one page and the total. AutoReportResource inserts events typed by
 * the ordinal of EventMsgType.AUTPREPORT and stores the report's app name as pkgname.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.EventMsg;

import java.util.List;

public interface IEventMsgBean {

	public boolean insertEvent(EventMsg event);
	public boolean deleteEventByEid(long eid);
	public boolean deleteEventAll();
	public boolean deleteEventByType(int type);
	public boolean deleteEventByTypeList(List<Integer> typeList);
	public boolean deleteEventAllInGroup(String groupName);
	public boolean deleteEventAllInGroupAndType(String groupName, int type);
	public boolean deleteEventAllInGroupAndTypeList(String groupName, List<Integer> typeList);

	public List<EventMsg> getEvent();
	public List<EventMsg> getEventByType(int type);
	public List<EventMsg> getEventByPage(int page, int limit);
	public long getEventCount();
	/**
	 * Date bounds are plain long values, and the interface does not fix their unit or whether the
	 * bounds are inclusive.
	 */
	public List<EventMsg> getEventByPageFromDate(long fromDate, long toDate, int page, int limit);
	public long getEventCountFromDate(long fromDate, long toDate);
	public List<EventMsg> getEventByTypeAndPage(int type, int page, int limit);
	public List<EventMsg> getEventByTypeListAndPage(List<Integer> typeList, int page, int limit);
	public long getEventCountByType(int type);
	public long getEventCountByTypeList(List<Integer> typeList);
	public List<EventMsg> getEventByTypeListAndPageFromDate(long fromDate, long toDate, List<Integer> typeList, int page, int limit);
	public long getEventCountByTypeListFromDate(long fromDate, long toDate, List<Integer> typeList);
	
	/**
	 * Unlike the neighbouring group queries, this one takes a single type next to the group name,
	 * and getEventCountInGroupByAll is its count.
	 */
	public List<EventMsg> getEventInGroupByAllAndPage(String gname, int type, int page, int limit);
	public long getEventCountInGroupByAll(String gname, int type);
	public List<EventMsg> getEventInGroupByTypeAndPage(String gname, int type, int page, int limit);
	public List<EventMsg> getEventInGroupByTypeListAndPage(String gname, List<Integer> typeList, int page, int limit);
	public long getEventCountInGroupByType(String gname, int type);
	public long getEventCountInGroupByTypeList(String gname, List<Integer> typeList);
	public List<EventMsg> getEventInGroupByTypeListAndPageFromDate(long fromDate, long toDate, String gname, List<Integer> typeList, int page, int limit);
	public long getEventCountInGroupByTypeListFromDate(long fromDate, long toDate, String gname, List<Integer> typeList);
	public List<EventMsg> getEventInGroupByPage(String gname, int page, int limit);
	public long getEventCountInGroup(String gname);
	public List<EventMsg> getEventInGroupByPageFromDate(long fromDate, long toDate, String gname, int page, int limit);
	public long getEventCountInGroupFromDate(long fromDate, long toDate, String gname);
	public List<EventMsg> getEventByPageAndKeywords(List<Integer> listType, String keywords, int page, int limit);
	public long getEventCountByKeywords(List<Integer> listType, String keywords);
	public List<EventMsg> getEventByPageAndKeywordsInGroup(String gname, List<Integer> listType, String keywords, int page, int limit);
	public long getEventCountByKeywordsInGroup(String gname, List<Integer> listType, String keywords);
	/**
	 * Type plus package name can select the events that AutoReportResource stores, which carry the
	 * AUTPREPORT ordinal and the report's res= value as pkgname.
	 */
	public List<EventMsg> getEventByPageAndTypeAndPkgname(int type, String pkgName, int page, int limit);
	public List<EventMsg> getEventTypeAndPkgname(int type, String pkgName);
	public long getEventCountByTypeAndPkgname(int type, String pkgName);
	public List<EventMsg> getEventByPageAndTypeAndPkgnameAndKeywords(int type, String pkgName, String keywords, int page, int limit);
	public List<EventMsg> getEventByTypeAndPkgnameAndKeywords(int type, String pkgName, String keywords);
	public long getEventCountByTypeAndAndPkgnameAndKeywords(int type, String pkgName, String keywords);
	/**
	 * Takes the type before the package name, in the same order as the other type-and-package
	 * methods.
	 */
	public boolean deleteEventAllByPkgnameAndType(int type, String pkgName);

}
