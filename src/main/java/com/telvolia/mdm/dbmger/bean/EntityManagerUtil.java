package com.telvolia.mdm.dbmger.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one EntityManagerFactory of persistence unit "fenveren", created on first use; the system
 * properties javax.persistence.jdbc.url/user/password, when set, replace the settings of persistence.xml.
 * The package-private helpers run one unit of work each and return null (or -1) on failure, after
 * logging it, so the beans never throw to their callers.
 */
public class EntityManagerUtil {

	private static final Logger LOG = LoggerFactory.getLogger(EntityManagerUtil.class);
	private static final String[] OVERRIDES = { "javax.persistence.jdbc.url", "javax.persistence.jdbc.user",
			"javax.persistence.jdbc.password" };
	private static EntityManagerFactory emf;

	public static synchronized EntityManager createEntityManager() {
		if (emf == null) {
			Map<String, String> props = new HashMap<String, String>();
			for (String key : OVERRIDES) {
				if (System.getProperty(key) != null) {
					props.put(key, System.getProperty(key));
				}
			}
			emf = Persistence.createEntityManagerFactory("fenveren", props);
		}
		return emf.createEntityManager();
	}

	interface Work<T> {
		T run(EntityManager em);
	}

	/**
	 * Runs work in one transaction; null when it fails (rolled back).
	 */
	static <T> T run(Work<T> work) {
		EntityManager em = null;
		try {
			em = createEntityManager();
			em.getTransaction().begin();
			T result = work.run(em);
			em.getTransaction().commit();
			return result;
		} catch (RuntimeException e) {
			LOG.error("database access failed: " + e, e);
			if (em != null && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			return null;
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}

	/**
	 * JPQL with positional parameters ?1, ?2, ...; limit > 0 returns page (from 1) of that size.
	 */
	@SuppressWarnings("unchecked")
	static <T> List<T> list(String jpql, int page, int limit, Object... params) {
		return run(em -> {
			return (List<T>) page(bind(em.createQuery(jpql), params), page, limit).getResultList();
		});
	}

	static <T> T first(String jpql, Object... params) {
		List<T> l = list(jpql, 1, 1, params);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	static long count(String jpql, Object... params) {
		Long n = first(jpql, params);
		return n == null ? -1 : n;
	}

	/**
	 * A bulk JPQL update or delete; the number of rows changed, or -1 on failure.
	 */
	static int execute(String jpql, Object... params) {
		Integer n = run(em -> bind(em.createQuery(jpql), params).executeUpdate());
		return n == null ? -1 : n;
	}

	static boolean persist(Object entity) {
		return run(em -> {
			em.persist(entity);
			return entity;
		}) != null;
	}

	/**
	 * Writes a detached entity back; false when no row has its id.
	 */
	static boolean merge(Object entity, long id) {
		Boolean done = run(em -> {
			if (em.find(entity.getClass(), id) == null) {
				return false;
			}
			em.merge(entity);
			return true;
		});
		return done != null && done;
	}

	/**
	 * limit > 0 restricts the query to page (from 1) of that size.
	 */
	static Query page(Query q, int page, int limit) {
		if (limit > 0) {
			q.setFirstResult(Math.max(page - 1, 0) * limit);
			q.setMaxResults(limit);
		}
		return q;
	}

	/**
	 * The LIKE pattern that finds s anywhere, ignoring case (compared with LOWER(column)).
	 */
	static String like(String s) {
		return "%" + (s == null ? "" : s.toLowerCase()) + "%";
	}

	private static Query bind(Query q, Object[] params) {
		for (int i = 0; i < params.length; i++) {
			q.setParameter(i + 1, params[i]);
		}
		return q;
	}
}
