// Stand-in for the Oracle database host's driver: the "database session" is one PostgreSQL
// connection for the JVM, from the JDBC URL in the system property defaultConnection.
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.PGConnection;

public class OracleDriver{
	private static Connection session;

	/** The connection of the database session this code runs in. */
	public synchronized Connection defaultConnection() throws SQLException{
		if(session == null){
			Connection conn = DriverManager.getConnection(System.getProperty("defaultConnection",
					"jdbc:postgresql://localhost/reports?user=reports&password=reports"));
			// As in the database; PostgreSQL's ref cursors need it too
			conn.setAutoCommit(false);
			// As in the database, a query's rows are fetched ten at a time as they are read
			conn.unwrap(PGConnection.class).setDefaultFetchSize(10);
			session = (Connection)forward(conn, Connection.class);
		}
		return session;
	}

	/** Forwards every call to target; prepareCall gives an OracleCallableStatement. */
	private static Object forward(final Object target, Class type){
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			if(method.getName().equals("getCursor")){
				return ((CallableStatement)target).getObject((Integer)args[0], ResultSet.class);
			}
			try{
				Object result = method.invoke(target, args);
				return method.getName().equals("prepareCall") ? forward(result, OracleCallableStatement.class) : result;
			}catch(InvocationTargetException e){
				throw e.getCause();
			}
		});
	}
}
