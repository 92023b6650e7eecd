// Stand-in for the Oracle database host's BLOB: a temporary LOB held in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;

public class BLOB{
	public static final int DURATION_SESSION = 10;
	public static final int MODE_READWRITE = 1;

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public static BLOB createTemporary(Connection conn, boolean cache, int duration){
		return new BLOB();
	}

	public void open(int mode){
	}

	public void close(){
	}

	/** Writes the BLOB from its start. */
	public OutputStream getBinaryOutputStream(){
		data.reset();
		return data;
	}

	public InputStream getBinaryStream(){
		return new ByteArrayInputStream(data.toByteArray());
	}
}
