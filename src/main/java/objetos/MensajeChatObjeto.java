/*
 * Plain holder for one chat message; GlobalVars keeps lists of these.
 */
package objetos;

public class MensajeChatObjeto {

	public String id;
	public String mensaje;
	public String remitente;
	public String estado;
	public String fechaRegistro;

}
