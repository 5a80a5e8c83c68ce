/*
 * Plain holder of a driver's account, contact and group data; its taxiConductorID is sent as
 * IDCONDUCTORTAXI with state changes.
 */
package objetos;

public class ConductorObjeto {
	
	public String id;
	public String user;
	public String nombreCompleto;
	public String pass;
	public String urlFoto;
	public String numTelefono;
	public String numDocumento;
	public String correo;
	public String activo;
	public String taxiConductorID;
	public String grupoId;
	public String nombreGrupo;
	public String descripcionGrupo;
	public String estadoGrupo;
	public String ciudadGrupo;
}
