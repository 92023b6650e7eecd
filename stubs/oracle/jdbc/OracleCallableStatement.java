// Stand-in for the Oracle database host's callable statement, as given by OracleDriver's connection.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement{
	/** The result set of the ref cursor out parameter i. */
	ResultSet getCursor(int i) throws SQLException;
}
