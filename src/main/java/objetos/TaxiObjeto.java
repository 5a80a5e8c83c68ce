/*
 * Plain record of one taxi with id, owner, plate, state and lateral.
 */
package objetos;

public class TaxiObjeto {

	public TaxiObjeto() {
	}

	public String id;
	public String propietario;
	public String placa;
	public String estado;
	public String lateral;
}
