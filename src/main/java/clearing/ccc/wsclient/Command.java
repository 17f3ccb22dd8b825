/*
 * Single-method contract implemented by each transfer command here.
 */
package clearing.ccc.wsclient;

import java.io.IOException;

public interface Command {

	public void execute() throws IOException;
	
}
