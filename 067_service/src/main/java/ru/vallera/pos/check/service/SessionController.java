/*
 * Defines access to persistence: starting, committing or rolling back EntityManager transactions,
 * and obtaining a Hibernate Session.
 */
package ru.vallera.pos.check.service;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public interface SessionController
{
	public EntityManager startEMTransaction();

	public void commitEMTransaction( EntityManager session );

	public void rollbackEMTransaction( EntityManager session );

	public Session getSession();

}
