/*
 * Plain string record of contact details, type and date for one entry.
 */
package objetos;

public class RecorridoObjeto {
	
	public RecorridoObjeto(){}
	
	public String id;
	public String nombre;
	public String direccion;
	public String telefono;
	public String referencia;
	public String tipo;
	public String fecha;
	

}
