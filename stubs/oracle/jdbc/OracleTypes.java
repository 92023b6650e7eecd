// Stand-in for the Oracle database host's type codes: CURSOR is the code PostgreSQL's driver takes
// for a refcursor out parameter.
package oracle.jdbc;

public class OracleTypes{
	public static final int CURSOR = java.sql.Types.REF_CURSOR;
}
