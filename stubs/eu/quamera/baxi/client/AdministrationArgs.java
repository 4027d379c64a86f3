/* Stand-in for the terminal client library's AdministrationArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class AdministrationArgs {
	public int AdmCode;
	public String OperID;
}
