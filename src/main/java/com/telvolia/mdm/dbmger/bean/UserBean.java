/*
 * Stores, lists and deletes User rows through EntityManagerUtil. Single-user and all-user deletes
 * first remove workorder items, workorder statuses, workorders and groups, all in one transaction,
 * so a failure rolls all of them back. Lists sort by uid and become arrays, where null means the
 * query failed.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.intf.IUserBean;

import java.util.List;

/**
 * Users are listed in uid order; keywords match the name, ignoring case.
 */
public class UserBean implements IUserBean {

	/**
	 * The lowercased pattern binds ?1, so it is the only parameter that find and the count
	 * receive.
	 */
	private static final String KEYWORDS = " WHERE LOWER(u.name) LIKE ?1";

	/**
	 * false when a user of that name exists already.
	 */
	@Override
	public boolean insertUser(User u) {
		// The name lookup and the persist run as two separate transactions.
		return getUserByUserName(u.getName()) == null && EntityManagerUtil.persist(u);
	}

	@Override
	public boolean deleteUserByUserName(String userName) {
		return EntityManagerUtil.execute("DELETE FROM User u WHERE u.name = ?1", userName) > 0;
	}

	/**
	 * Deletes the user with its workorders (their items and statuses) and its groups (their device
	 * links go with them), all in one transaction.
	 */
	@Override
	public boolean deleteUserAndDepend(long uid) {
		Integer n = EntityManagerUtil.run(em -> {
			String ofUser = "(SELECT w FROM Workorder w WHERE w.user.uid = ?1)";
			// Items and statuses are deleted before the workorders they reference, and everything
			// below is deleted before the user that owns it.
			em.createQuery("DELETE FROM WorkorderItem i WHERE i.workorder IN " + ofUser).setParameter(1, uid).executeUpdate();
			em.createQuery("DELETE FROM WorkorderStatus s WHERE s.workorder IN " + ofUser).setParameter(1, uid).executeUpdate();
			em.createQuery("DELETE FROM Workorder w WHERE w.user.uid = ?1").setParameter(1, uid).executeUpdate();
			em.createQuery("DELETE FROM DeviceGroup g WHERE g.user.uid = ?1").setParameter(1, uid).executeUpdate();
			return em.createQuery("DELETE FROM User u WHERE u.uid = ?1").setParameter(1, uid).executeUpdate();
		});
		// n counts deleted users, so false when no user has this uid, although the earlier deletes
		// have still run and committed.
		return n != null && n > 0;
	}

	/**
	 * Deletes every user with everything that depends on users, as deleteUserAndDepend does.
	 */
	@Override
	public boolean deleteUserAll() {
		return EntityManagerUtil.run(em -> {
			// Same order as deleteUserAndDepend, children before the rows they refer to; with no
			// WHERE, every row of each entity goes.
			for (String entity : new String[] { "WorkorderItem", "WorkorderStatus", "Workorder", "DeviceGroup", "User" }) {
				em.createQuery("DELETE FROM " + entity).executeUpdate();
			}
			// true unless a statement fails, even when the tables were already empty.
			return true;
		}) != null;
	}

	@Override
	public boolean updateUser(User user) {
		return EntityManagerUtil.merge(user, user.getUid());
	}

	@Override
	public User[] getUserAll() {
		return array(find("", 0, 0));
	}

	@Override
	public User[] getUserAllByPage(int page, int limit) {
		return array(find("", page, limit));
	}

	@Override
	public long getUserCount() {
		// -1 when the count fails.
		return EntityManagerUtil.count("SELECT COUNT(u) FROM User u");
	}

	@Override
	public User getUserByUserName(String username) {
		// null when no user has the name or the lookup fails.
		return EntityManagerUtil.first("SELECT u FROM User u WHERE u.name = ?1", username);
	}

	@Override
	public User[] getUserByPageAndKeywords(String keywords, int page, int limit) {
		return array(find(KEYWORDS, page, limit, EntityManagerUtil.like(keywords)));
	}

	@Override
	public long getUserCountByKeywords(String keywords) {
		return EntityManagerUtil.count("SELECT COUNT(u) FROM User u" + KEYWORDS, EntityManagerUtil.like(keywords));
	}

	private List<User> find(String where, int page, int limit, Object... params) {
		return EntityManagerUtil.list("SELECT u FROM User u" + where + " ORDER BY u.uid", page, limit, params);
	}

	private static User[] array(List<User> l) {
		return l == null ? null : l.toArray(new User[0]);
	}
}
