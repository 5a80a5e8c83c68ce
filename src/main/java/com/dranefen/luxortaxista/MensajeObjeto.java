package com.dranefen.luxortaxista;

/**
 * One of the fixed messages that the driver can send to the client.
 */
public class MensajeObjeto {

	private String id;
	private String mensaje;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
}
