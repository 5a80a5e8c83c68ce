/*
 * Holds one message text and its date, both defaulting to empty.
 */
package objetos;

public class MensajePushObjeto {
	
	public MensajePushObjeto(){}
	
	public String mensaje = "";
	public String fecha = "";
}
