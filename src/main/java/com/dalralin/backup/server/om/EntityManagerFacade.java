/*
 * Wraps Hibernate sessions for the mapped entities, opening a new session from the shared factory
 * on each call. Writes (persist, merge, mergeAll) run through inTransaction, which commits on
 * success and rolls back on any runtime exception. They rethrow failures as PersistenceException
 * with a localized key. Reads open a session with no transaction and build criteria queries.
 * Parameterized reads go through createQuery, which takes its predicate and its bound value from a
 * QueryParameter. Every session is closed before the method returns, so returned entities are
 * detached.
 */
package com.dalralin.backup.server.om;

import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Reads and writes the mapped entities, each call in a session and transaction of its own.
 */
public class EntityManagerFacade {
    @I18NMessage("Could not persist {0}")
    public static final String msgPersistFailed = "persistence.persist.failed";
    @I18NMessage("Could not merge {0}")
    public static final String msgMergeFailed = "persistence.merge.failed";

    private EntityManagerFacade() {
    }

    public static void persist(Object entity) throws PersistenceException {
        try {
            // inTransaction needs a result, so the lambda returns null and the caller ignores it.
            inTransaction(session -> {
                session.persist(entity);
                return null;
            });
        } catch (RuntimeException e) {
            throw new PersistenceException(e, msgPersistFailed, entity.getClass().getSimpleName());
        }
    }

    /**
     * @return the persistent copy of the entity
     */
    public static <T> T merge(T entity) throws PersistenceException {
        try {
            // The caller must use the returned copy; the argument is not the instance the session
            // manages.
            return inTransaction(session -> mergeInto(session, entity));
        } catch (RuntimeException e) {
            throw new PersistenceException(e, msgMergeFailed, entity.getClass().getSimpleName());
        }
    }

    /**
     * Merges all entities in one transaction.
     *
     * @return the persistent copies, in order
     */
    public static <T> List<T> mergeAll(List<T> entities) throws PersistenceException {
        try {
            // One transaction covers the whole loop, so a failure on any entity rolls back all
            // earlier merges too.
            return inTransaction(session -> {
                List<T> merged = new ArrayList<T>();
                for (T entity : entities) {
                    merged.add(mergeInto(session, entity));
                }
                return merged;
            });
        } catch (RuntimeException e) {
            // The message gets the list size rather than a class name, so it reads like "Could not
            // merge 3".
            throw new PersistenceException(e, msgMergeFailed, entities.size());
        }
    }

    /**
     * Selects every row of the type with no filter and no order, and reads the list before the
     * session closes.
     */
    public static <T> List<T> findAll(Class<T> type) {
        try (Session session = openSession()) {
            CriteriaQuery<T> criteria = session.getCriteriaBuilder().createQuery(type);
            criteria.select(criteria.from(type));
            return session.createQuery(criteria).getResultList();
        }
    }

    public static <T> List<T> findByQueryParameter(Class<T> type, QueryParameter parameter) {
        try (Session session = openSession()) {
            return createQuery(session, type, parameter).getResultList();
        }
    }

    /**
     * @return the entity that matches the parameter, or null when none does
     */
    public static <T> T getSingleResultForQueryParameter(Class<T> type, QueryParameter parameter) {
        try (Session session = openSession()) {
            // uniqueResult gives null on no match; more than one match makes Hibernate throw
            // instead.
            return createQuery(session, type, parameter).uniqueResult();
        }
    }

    /**
     * @return the agent stored first, or null when there is none
     */
    public static Agent getDefaultAgent() {
        try (Session session = openSession()) {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Agent> criteria = builder.createQuery(Agent.class);
            Root<Agent> root = criteria.from(Agent.class);
            // Ordering by id ascending and keeping one row picks the agent with the lowest id.
            criteria.select(root).orderBy(builder.asc(root.get("id")));
            return session.createQuery(criteria).setMaxResults(1).uniqueResult();
        }
    }

    private static <T> Query<T> createQuery(Session session, Class<T> type, QueryParameter parameter) {
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<T> criteria = builder.createQuery(type);
        Root<T> root = criteria.from(type);
        // The predicate from the parameter refers to a named parameter, which must be bound below,
        // before the query runs.
        criteria.select(root).where(parameter.toPredicate(builder, root));
        Query<T> query = session.createQuery(criteria);
        // The name must match the one toPredicate used, or Hibernate rejects the query when it is
        // executed.
        query.setParameter(parameter.getParameterName(), parameter.getValue());
        return query;
    }

    @SuppressWarnings("unchecked")
    private static <T> T mergeInto(Session session, T entity) {
        return (T) session.merge(entity);
    }

    /**
     * Runs the work inside one transaction on a new session. Only runtime exceptions reach the
     * catch, because a Function cannot throw checked ones.
     */
    private static <R> R inTransaction(Function<Session, R> work) {
        try (Session session = openSession()) {
            Transaction transaction = session.beginTransaction();
            try {
                R result = work.apply(session);
                transaction.commit();
                return result;
            } catch (RuntimeException e) {
                // The rollback happens before the session is closed, because try-with-resources
                // closes the session only after this inner block ends.
                transaction.rollback();
                throw e;
            }
        }
    }

    private static Session openSession() {
        // Each call returns a new session that the caller must close, as every method here does
        // with try-with-resources.
        return HibernateWrapper.getInstance().getSessionFactory().openSession();
    }
}
