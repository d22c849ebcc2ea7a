/*
 * Wraps a DAO in a JDK dynamic proxy that starts a transaction on the DAO's JDBCMapper before each
 * interface call, commits after a normal return and rolls back on any throwable, errors included.
 * The mapper is fetched once per call, so the same one starts and ends the transaction. Calls
 * declared by Object or by JDBCMapperGetter skip the transaction.
 */
package ru.vallera.pos.datasource.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Runs every method of a DAO interface in a transaction of the DAO's mapper: committed on return,
 * rolled back when the method throws.
 */
public class TransactionHandler implements InvocationHandler {
	private final JDBCMapperGetter target;

	private TransactionHandler(JDBCMapperGetter target) {
		this.target = target;
	}

	/**
	 * target must implement daoInterface, since each proxied Method is invoked reflectively on it;
	 * otherwise Method.invoke throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T buildTransactionHandler(JDBCMapperGetter target, Class<T> daoInterface) {
		return (T) Proxy.newProxyInstance(daoInterface.getClassLoader(), new Class<?>[]{daoInterface},
				new TransactionHandler(target));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class || method.getDeclaringClass() == JDBCMapperGetter.class) {
			return invokeTarget(method, args);
		}
		JDBCMapper mapper = target.getJDBCMapper();
		mapper.startTransaction();
		Object result;
		try {
			result = invokeTarget(method, args);
		} catch (Throwable t) {
			mapper.rollbackTransaction();
			throw t;
		}
		mapper.commitTransaction();
		return result;
	}

	private Object invokeTarget(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets the rollback path and callers see the DAO's own exception instead of
			// InvocationTargetException.
			throw e.getCause();
		}
	}
}
