/*
 * Declares access to a Hibernate Session and to EntityManager transactions; the manager returned
 * on start is passed back to commit or roll back.
 */
package ru.vallera.pos.check.service;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public interface SessionController {

    EntityManager startEMTransaction();

    void commitEMTransaction(EntityManager entityManager);

    void rollbackEMTransaction(EntityManager entityManager);

    Session getSession();

}
