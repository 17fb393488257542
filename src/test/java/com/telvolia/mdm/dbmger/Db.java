/*
 * Database helpers for tests: unique appends the first eight characters of a random UUID to a
 * prefix, persist stores entities in one transaction, and sql runs a native update with positional
 * parameters, each call using its own EntityManager.
 */
package com.telvolia.mdm.dbmger;

import java.util.UUID;

import javax.persistence.EntityManager;

import com.telvolia.mdm.dbmger.bean.EntityManagerUtil;

/**
 * Test rows that no bean inserts, and cleanup by SQL.
 */
public final class Db {

	public static String unique(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	public static void persist(Object... entities) {
		EntityManager em = EntityManagerUtil.createEntityManager();
		em.getTransaction().begin();
		for (Object e : entities) {
			em.persist(e);
		}
		em.getTransaction().commit();
		em.close();
	}

	public static void sql(String sql, Object... params) {
		EntityManager em = EntityManagerUtil.createEntityManager();
		em.getTransaction().begin();
		javax.persistence.Query q = em.createNativeQuery(sql);
		for (int i = 0; i < params.length; i++) {
			// Positional parameters count from 1, so params[0] binds ?1.
			q.setParameter(i + 1, params[i]);
		}
		q.executeUpdate();
		em.getTransaction().commit();
		em.close();
	}
}
