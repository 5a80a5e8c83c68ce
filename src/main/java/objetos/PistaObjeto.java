/*
 * Plain string record with id, name, coordinates and a count.
 */
package objetos;

public class PistaObjeto {
	
	public PistaObjeto(){}
	
	public String id;
	public String nombre;
	public String latitud;
	public String longitud;
	public String cantidad;

}
