/*
 * Plain record of one service request: client, address, coordinates, state and timestamps, all
 * stored as strings. GlobalVars keeps the active service and lists of these and persists them
 * through Gson.
 */
package objetos;

import java.io.Serializable;

public class ServicioObjeto implements Serializable {

	public String idServicio;
	public String fechaCreacion;
	public String idCliente;
	public String nombreCliente;
	public String direccion;
	public String referencia;
	public String latitud;
	public String longitud;
	public String estado;
	public String confirmacionCola;
	public String fechaInicio;
	public String fechaFinalizacion;
	public String conductorTaxiID;
	public String urlFotoUbicacion;
	public String tipoCliente;
	public String codigoCliente;
	public String bono;

}
