/*
 * A singleton lifecycle service that owns the Hibernate SessionFactory. start builds the factory
 * from the configuration resource path, and a non-null factory is what counts as started. shutdown
 * closes the factory and drops the reference. setConfigFilePath must be called before start.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Builds the Hibernate session factory from the configuration resource, and closes it.
 */
public class HibernateWrapper implements Wrapper {
    @I18NMessage("Could not build the Hibernate session factory from {0}")
    public static final String msgStartFailed = "hibernate.start.failed";
    @I18NMessage("Could not close the Hibernate session factory")
    public static final String msgShutdownFailed = "hibernate.shutdown.failed";

    private static final HibernateWrapper instance = new HibernateWrapper();

    private String configFilePath = ServerConstants.HIBERNATE_CONFIG_FILE_PATH;
    /**
     * The factory is null before start and after shutdown, so getSessionFactory returns null then.
     */
    private volatile SessionFactory sessionFactory;

    private HibernateWrapper() {
    }

    public static HibernateWrapper getInstance() {
        return instance;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void start() throws StartupException {
        try {
            // configure(String) reads the path as a classpath resource.
            sessionFactory = new Configuration().configure(configFilePath).buildSessionFactory();
        } catch (HibernateException e) {
            // The path fills the {0} slot of the failure message.
            throw new StartupException(e, msgStartFailed, configFilePath);
        }
    }

    @Override
    public void shutdown() throws ShutdownException {
        try {
            // This requires a successful start first, because sessionFactory is null before it.
            sessionFactory.close();
        } catch (HibernateException e) {
            throw new ShutdownException(e, msgShutdownFailed);
        }
        // This line is reached only when the close succeeded, so a failed close leaves isStarted
        // true.
        sessionFactory = null;
    }

    @Override
    public String getName() {
        return "Hibernate";
    }

    @Override
    public boolean isStarted() {
        return sessionFactory != null;
    }
}
