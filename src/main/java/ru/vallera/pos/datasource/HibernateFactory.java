package ru.vallera.pos.datasource;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;

/**
 * Hibernate factories over the cash database.
 */
public interface HibernateFactory {
	SessionFactory getSessionFactory();

	EntityManagerFactory getEntityManagerFactory();
}
