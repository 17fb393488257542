/*
 * Declares user record operations: insert, update, delete by user name, by numeric id with
 * deleteUserAndDepend, or all at once, and lookups of all users, one page, or by keywords, each
 * paged listing paired with a count.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.User;

public interface IUserBean {

	public boolean insertUser(User u);
	public boolean deleteUserByUserName(String userName);
	public boolean deleteUserAndDepend(long uid);
	public boolean deleteUserAll();
	public boolean updateUser(User user);
	public User[] getUserAll();
	public User[] getUserAllByPage(int page, int limit);
	public long getUserCount();
	public User getUserByUserName(String username);
	public User[] getUserByPageAndKeywords(String keywords, int page, int limit);
	public long getUserCountByKeywords(String keywords);
}
