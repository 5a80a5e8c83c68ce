/*
 * Stand-in for the taxi company's central web service, which can't be had here. It is a small
 * working replacement written from the app's callers: one HTTP endpoint on this machine that takes
 * the form body data={"METHOD":name,"PARAMS":{...}} and answers
 * {"RESULT":{"ESTADO":...,"MENSAJE":...,"RESULTADO":...}}. Its state lives in memory, loaded at
 * start from central.json beside it (drivers, taxis, which driver may drive which taxi, zones and
 * services); every method reads and changes that state. The central's own actions (create, assign
 * and cancel a service, a client's message, a chat message from the central) are plain Java methods.
 */
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralServer {

	/** A driver bound to a taxi: TAXICONDUCTORID in the app. */
	static class Turno {
		String id;
		JSONObject conductor;
		JSONObject taxi;
		boolean activo;
		String estado = "LIBRE";
		double latitud;
		double longitud;
		String zona = "";
		final Set<String> ofrecidos = new HashSet<>();
		final ArrayDeque<String> asignados = new ArrayDeque<>();
		final ArrayDeque<String> cancelados = new ArrayDeque<>();
		final ArrayDeque<String> mensajesCliente = new ArrayDeque<>();
	}

	private final Map<String, JSONObject> conductores = new LinkedHashMap<>();
	private final Map<String, JSONObject> taxis = new LinkedHashMap<>();
	private final Map<String, JSONObject> zonas = new LinkedHashMap<>();
	private final Map<String, List<String>> colas = new LinkedHashMap<>();
	private final Map<String, JSONObject> servicios = new LinkedHashMap<>();
	private final Map<String, Set<String>> rechazos = new LinkedHashMap<>();
	private final Map<String, Turno> turnos = new LinkedHashMap<>();
	private final Map<String, String> conversaciones = new LinkedHashMap<>();
	private final List<JSONObject> mensajesChat = new ArrayList<>();
	public final List<JSONObject> alarmas = new ArrayList<>();
	public final List<JSONObject> mensajesAClientes = new ArrayList<>();
	private int siguienteServicio = 1;
	private int siguienteMensaje = 5001;
	private HttpServer server;

	public CentralServer() throws IOException, JSONException {
		JSONObject datos;
		try (InputStream in = CentralServer.class.getResourceAsStream("/central.json")) {
			datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (JSONObject c : lista(datos.getJSONArray("conductores"))) conductores.put(c.getString("id"), c);
		for (JSONObject t : lista(datos.getJSONArray("taxis"))) taxis.put(t.getString("id"), t);
		for (JSONObject z : lista(datos.getJSONArray("zonas"))) {
			zonas.put(z.getString("id"), z);
			colas.put(z.getString("id"), new ArrayList<String>());
		}
		for (JSONObject s : lista(datos.getJSONArray("servicios"))) {
			agregarServicio(s);
		}
	}

	/** Starts the stand-in on the loopback address at the given port. */
	public static CentralServer iniciar(int puerto) throws IOException, JSONException {
		final CentralServer central = new CentralServer();
		central.server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		central.server.createContext("/", central::atender);
		central.server.start();
		return central;
	}

	public void detener() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		iniciar(puerto);
		System.out.println("Central stand-in on http://127.0.0.1:" + puerto + "/");
	}

	private void atender(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(cuerpo);
		String respuestaTexto;
		try {
			// A form body, as the app's StringEntity writes it in ISO-8859-1; its field data holds the JSON.
			String texto = "";
			for (String campo : cuerpo.toString(StandardCharsets.ISO_8859_1).split("&")) {
				if (campo.startsWith("data=")) {
					texto = decodificar(campo.substring(5));
				}
			}
			JSONObject peticion = new JSONObject(texto);
			JSONObject result = responder(peticion.getString("METHOD"), peticion.getJSONObject("PARAMS"));
			respuestaTexto = new JSONObject().put("RESULT", result).toString();
		} catch (JSONException | RuntimeException e) {
			respuestaTexto = "{\"RESULT\":{\"ESTADO\":\"FALSE\",\"MENSAJE\":" + JSONObject.quote("Peticion invalida: " + e) + "}}";
		}
		byte[] respuesta = respuestaTexto.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, respuesta.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(respuesta);
		}
	}

	synchronized JSONObject responder(String metodo, JSONObject p) throws JSONException {
		switch (metodo) {
		case "loginConductor": return loginConductor(p);
		case "cerrarSesion": return cerrarSesion(p);
		case "registrarCodigoAppTaxista": return registrarCodigoApp(p);
		case "listarServiciosTaxista": return listarServiciosTaxista(p);
		case "insertarAlarma": return insertarAlarma(p);
		case "insertarMensajes": return insertarMensajes(p);
		case "actualizarPosicionTaxista": return actualizarPosicion(p);
		case "cambioEstadoServicio": return cambioEstadoServicio(p);
		case "setEstadoConductor": return setEstadoConductor(p);
		case "encolarVehiculo": return encolarVehiculo(p);
		case "confirmarAtencion": return confirmarAtencion(p);
		case "liberarServicio": return liberarServicio(p);
		case "abrirConversacion": return abrirConversacion(p);
		case "insertarMensajeChat": return insertarMensajeChat(p);
		case "listarMensajeConvesacion": return listarMensajeConversacion(p);
		default: return resultado("FALSE", "Metodo desconocido: " + metodo, null);
		}
	}

	// ********************************************************************************************
	// Session

	private JSONObject loginConductor(JSONObject p) throws JSONException {
		JSONObject conductor = null;
		for (JSONObject c : conductores.values()) {
			if (c.getString("usuario").equals(p.getString("USERNAME")) && c.getString("clave").equals(p.getString("PASS"))) {
				conductor = c;
			}
		}
		if (conductor == null) {
			return resultado("FALSE", "Usuario o contraseña incorrectos", null);
		}
		JSONArray permitidos = conductor.getJSONArray("taxis");
		String taxiId = p.getString("TAXIID");
		if (taxiId.equals("NULL") && permitidos.length() == 1) {
			taxiId = permitidos.getString(0);
		}
		JSONObject driver = new JSONObject()
				.put("ID", conductor.getString("id"))
				.put("NUMERODOCUMENTO", conductor.getString("documento"))
				.put("NOMBRECOMPLETO", conductor.getString("nombre"))
				.put("CORREO", conductor.getString("correo"))
				.put("NUMEROTELEFONO", conductor.getString("telefono"))
				.put("URLFOTO", "")
				.put("ACTIVO", conductor.getString("activo"))
				.put("GRUPOS_ID", conductor.getString("grupoId"))
				.put("NOMBREGRUPO", conductor.getString("grupo"))
				.put("DESCRIPCION", conductor.getString("descripcion"))
				.put("CIUDAD", conductor.getString("ciudad"))
				.put("GRUPOACTIVO", conductor.getString("grupoActivo"))
				.put("TAXICONDUCTORID", "");
		if (taxiId.equals("NULL")) {
			JSONObject columnas = new JSONObject();
			for (int i = 0; i < permitidos.length(); i++) {
				JSONObject taxi = taxis.get(permitidos.getString(i));
				columnas.append("IDTAXIS", taxi.getString("id"));
				columnas.append("PLACAS", taxi.getString("placa"));
				columnas.append("LATERALS", taxi.getString("lateral"));
				columnas.append("PROPIETARIOS", taxi.getString("propietario"));
				columnas.append("ACTIVOS", taxi.getString("activo"));
			}
			JSONObject r = resultado("PENDIENTE", "Seleccione un taxi", driver);
			return r.put("TAXIS", columnas);
		}
		if (!contiene(permitidos, taxiId)) {
			return resultado("FALSE", "El taxi no está asignado al conductor", null);
		}
		Turno turno = turno(conductor.getString("id"), taxiId);
		turno.activo = true;
		turno.estado = "LIBRE";
		driver.put("TAXICONDUCTORID", turno.id);
		JSONObject taxi = taxis.get(taxiId);
		JSONObject t = new JSONObject()
				.put("IDTAXIS", taxi.getString("id"))
				.put("PLACAS", taxi.getString("placa"))
				.put("LATERALS", taxi.getString("lateral"))
				.put("PROPIETARIOS", taxi.getString("propietario"))
				.put("ACTIVOS", taxi.getString("activo"));
		return resultado("TRUE", "Bienvenido", driver).put("TAXIS", t);
	}

	private JSONObject cerrarSesion(JSONObject p) throws JSONException {
		Turno turno = turnos.get(p.getString("IDCONDUCTORTAXI"));
		if (turno == null || !turno.activo || !turno.conductor.getString("id").equals(p.getString("IDCONDUCTOR"))) {
			return resultado("FALSE", "No hay una sesión activa", null);
		}
		turno.activo = false;
		salirDeColas(turno.id);
		return resultado("TRUE", "Sesión cerrada", null);
	}

	private JSONObject registrarCodigoApp(JSONObject p) throws JSONException {
		JSONObject conductor = conductores.get(p.getString("ID_CONDUCTOR"));
		if (conductor == null) {
			return resultado("FALSE", "Conductor desconocido", null);
		}
		conductor.put("codigoApp", p.getString("CODIGO"));
		return resultado("TRUE", "Código registrado", null);
	}

	/** The push registration id that the driver's app sent, or null. */
	public synchronized String codigoApp(String idConductor) {
		return conductores.get(idConductor).optString("codigoApp", null);
	}

	private JSONObject listarServiciosTaxista(JSONObject p) throws JSONException {
		JSONObject columnas = new JSONObject();
		for (JSONObject s : servicios.values()) {
			if (s.getString("estado").equals("FINALIZADO") && s.getString("conductorTaxi").equals(p.getString("CONDUCTORESTAXIS_ID"))) {
				columnas.append("IDS", s.getString("id"));
				columnas.append("FECHAREGISTROS", s.getString("fechaCreacion"));
				columnas.append("DIRECCIONS", s.getString("direccion"));
				columnas.append("REFERENCIAS", s.getString("referencia"));
				columnas.append("NOMBRECOMPLETOS", s.getString("nombreCliente"));
				columnas.append("NUMEROTELEFONOS", s.getString("telefono"));
				columnas.append("TIPOS", s.getString("tipoCliente"));
			}
		}
		if (columnas.length() == 0) {
			return resultado("FALSE", "Sin recorridos", null);
		}
		return resultado("TRUE", "", columnas);
	}

	private JSONObject insertarAlarma(JSONObject p) throws JSONException {
		Turno turno = turnos.get(p.getString("CONDUCTORTAXIID"));
		if (turno == null || !turno.activo) {
			return resultado("FALSE", "No hay una sesión activa", null);
		}
		alarmas.add(new JSONObject().put("conductorTaxi", turno.id).put("tipo", p.getString("TIPO"))
				.put("latitud", p.getString("LATITUD")).put("longitud", p.getString("LONGITUD")).put("fecha", ahora()));
		return resultado("TRUE", "Alarma registrada", null);
	}

	private JSONObject insertarMensajes(JSONObject p) throws JSONException {
		for (JSONObject s : servicios.values()) {
			if (s.getString("conductorTaxi").equals(p.getString("IDCONDUCTOR")) && s.getString("idCliente").equals(p.getString("IDCLIENTE"))
					&& enCurso(s)) {
				mensajesAClientes.add(new JSONObject().put("servicio", s.getString("id")).put("cliente", s.getString("idCliente"))
						.put("mensaje", p.getString("MENSAJE")));
				return resultado("TRUE", "Mensaje enviado", null);
			}
		}
		return resultado("FALSE", "El cliente no tiene un servicio en curso con este taxi", null);
	}

	// ********************************************************************************************
	// Position, services, state and queues

	private JSONObject actualizarPosicion(JSONObject p) throws JSONException {
		Turno turno = turnos.get(p.getString("IDCONDUCTORTAXI"));
		if (turno == null || !turno.activo) {
			return resultado("FALSE", "No hay una sesión activa", null);
		}
		turno.latitud = Double.parseDouble(p.getString("LATITUD"));
		turno.longitud = Double.parseDouble(p.getString("LONGITUD"));
		turno.zona = "";
		for (JSONObject z : zonas.values()) {
			if (turno.zona.equals("") && distancia(turno.latitud, turno.longitud, z.getDouble("latitud"), z.getDouble("longitud")) <= z.getDouble("radio")) {
				turno.zona = z.getString("id");
			}
		}
		String[] estados = {"INACTIVO", "ACTIVO", "SUSPENDIDO"};
		JSONObject r = new JSONObject()
				.put("ESTADO_CONDUCTOR", estados[Integer.parseInt(turno.conductor.getString("activo"))])
				.put("ZONA_ID", turno.zona)
				.put("ZONA_NAME", turno.zona.equals("") ? "" : zonas.get(turno.zona).getString("nombre"))
				.put("PISTA_ACTUAL", "")
				.put("TURNO_ACTUAL", "");

		JSONObject pistas = new JSONObject().put("IDS", new JSONArray()).put("NOMBRES", new JSONArray())
				.put("LATITUDS", new JSONArray()).put("LONGITUDS", new JSONArray()).put("CANTIDADS", new JSONArray());
		for (JSONObject z : zonas.values()) {
			List<String> cola = colas.get(z.getString("id"));
			pistas.append("IDS", z.getString("id"));
			pistas.append("NOMBRES", z.getString("nombre"));
			pistas.append("LATITUDS", z.getString("latitud"));
			pistas.append("LONGITUDS", z.getString("longitud"));
			pistas.append("CANTIDADS", String.valueOf(cola.size()));
			if (cola.contains(turno.id)) {
				r.put("PISTA_ACTUAL", z.getString("nombre")).put("TURNO_ACTUAL", String.valueOf(cola.indexOf(turno.id) + 1));
			}
		}
		r.put("PISTAS", pistas);

		List<JSONObject> lista = new ArrayList<>();
		String asignado = turno.asignados.poll();
		r.put("SERVICIO_ACTIVO", asignado == null ? "FALSE" : "TRUE");
		if (asignado != null) {
			lista.add(servicios.get(asignado));
		}
		for (JSONObject s : servicios.values()) {
			if (s.getString("estado").equals("PENDIENTE") && !rechazos.get(s.getString("id")).contains(turno.id)) {
				lista.add(s);
				turno.ofrecidos.add(s.getString("id"));
			}
		}
		JSONObject columnas = new JSONObject();
		for (String columna : new String[] {"IDS", "FECHACREACIONS", "IDCLIENTES", "NOMBRECLIENTES", "DIRECCIONS", "REFERENCIAS",
				"LATITUDS", "LONGITUDS", "ESTADOS", "CONFIRMACIONCOLAS", "FECHAINICIOS", "FECHAFINALIZACIONS", "CONDUCTORTAXIIDS",
				"URLFOTOUBICACIONS", "TIPOCLIENTES", "CODIGOCLIENTES", "BONOS"}) {
			columnas.put(columna, new JSONArray());
		}
		for (JSONObject s : lista) {
			columnas.append("IDS", s.getString("id"));
			columnas.append("FECHACREACIONS", s.getString("fechaCreacion"));
			columnas.append("IDCLIENTES", s.getString("idCliente"));
			columnas.append("NOMBRECLIENTES", s.getString("nombreCliente"));
			columnas.append("DIRECCIONS", s.getString("direccion"));
			columnas.append("REFERENCIAS", s.getString("referencia"));
			columnas.append("LATITUDS", s.getString("latitud"));
			columnas.append("LONGITUDS", s.getString("longitud"));
			columnas.append("ESTADOS", s.getString("estado"));
			columnas.append("CONFIRMACIONCOLAS", s.getString("confirmacionCola"));
			columnas.append("FECHAINICIOS", s.getString("fechaInicio"));
			columnas.append("FECHAFINALIZACIONS", s.getString("fechaFinalizacion"));
			columnas.append("CONDUCTORTAXIIDS", s.getString("conductorTaxi"));
			columnas.append("URLFOTOUBICACIONS", "");
			columnas.append("TIPOCLIENTES", s.getString("tipoCliente"));
			columnas.append("CODIGOCLIENTES", s.getString("codigoCliente"));
			columnas.append("BONOS", s.opt("bono") == null ? JSONObject.NULL : s.get("bono"));
		}
		r.put("SERVICIOS", columnas);
		String cancelado = turno.cancelados.poll();
		r.put("SERVICIO_CANCELADO", cancelado == null ? "" : cancelado);
		String mensaje = turno.mensajesCliente.poll();
		r.put("MENSAJE_USUARIO", mensaje == null ? "" : mensaje);
		return resultado("TRUE", "", r);
	}

	private JSONObject cambioEstadoServicio(JSONObject p) throws JSONException {
		JSONObject s = servicios.get(p.getString("ID"));
		String turnoId = p.getString("IDCONDUCTORTAXI");
		String estado = p.getString("ESTADO");
		if (s == null) {
			return resultado("FALSE", "Servicio desconocido", null);
		}
		boolean propio = s.getString("conductorTaxi").equals(turnoId);
		switch (estado) {
		case "ACEPTA":
			if (!s.getString("estado").equals("PENDIENTE") || rechazos.get(s.getString("id")).contains(turnoId)) {
				return resultado("FALSE", "Error3", null);
			}
			s.put("estado", "ACEPTADO").put("conductorTaxi", turnoId);
			return resultado("TRUE", "Servicio aceptado", null);
		case "RECHAZA":
			if (!s.getString("estado").equals("PENDIENTE")) {
				return resultado("FALSE", "El servicio ya no está disponible", null);
			}
			rechazos.get(s.getString("id")).add(turnoId);
			return resultado("TRUE", "Servicio rechazado", null);
		case "INICIA":
			if (!propio || !(s.getString("estado").equals("ACEPTADO") || s.getString("estado").equals("ASIGNADO"))) {
				return resultado("FALSE", "El servicio no puede iniciarse", null);
			}
			s.put("estado", "INICIADO").put("fechaInicio", ahora());
			return resultado("TRUE", "Servicio iniciado", null);
		case "FINALIZA":
			if (!propio || !s.getString("estado").equals("INICIADO")) {
				return resultado("FALSE", "El servicio no puede finalizarse", null);
			}
			s.put("estado", "FINALIZADO").put("fechaFinalizacion", ahora());
			return resultado("TRUE", "Servicio finalizado", null);
		default:
			return resultado("FALSE", "Estado desconocido", null);
		}
	}

	private JSONObject setEstadoConductor(JSONObject p) throws JSONException {
		String estado = p.getString("ESTADO");
		Turno turno = turnos.get(turnoId(p.getString("IDCONDUCTOR"), p.getString("IDTAXI")));
		if (turno == null || !turno.activo || !(estado.equals("LIBRE") || estado.equals("OCUPADO"))) {
			return resultado("FALSE", "No se pudo cambiar el estado", null);
		}
		turno.estado = estado;
		return resultado("TRUE", "Estado " + estado, null);
	}

	/** ESTADO "ENCOLAR" joins the zone's queue; "DESENCOLAR" leaves it (an empty turn). */
	private JSONObject encolarVehiculo(JSONObject p) throws JSONException {
		Turno turno = turnos.get(p.getString("ID_CONDUCTOR"));
		String zonaId = p.getString("ID_ZONA");
		List<String> cola = colas.get(zonaId);
		if (turno == null || !turno.activo || cola == null) {
			return resultado("FALSE", "No se pudo procesar el encolamiento", null);
		}
		JSONObject r = new JSONObject().put("ZONA_ID", zonaId).put("ZONA_NAME", zonas.get(zonaId).getString("nombre"));
		if (p.getString("ESTADO").equals("DESENCOLAR")) {
			cola.remove(turno.id);
			return resultado("TRUE", "Salió de la cola", r.put("TURNO_ASIGNADO", ""));
		}
		if (!turno.zona.equals(zonaId)) {
			return resultado("FALSE", "El taxi no está en la zona", r.put("TURNO_ASIGNADO", ""));
		}
		if (!cola.contains(turno.id)) {
			salirDeColas(turno.id);
			cola.add(turno.id);
		}
		return resultado("TRUE", "Encolado", r.put("TURNO_ASIGNADO", String.valueOf(cola.indexOf(turno.id) + 1)));
	}

	private JSONObject confirmarAtencion(JSONObject p) throws JSONException {
		JSONObject s = servicios.get(p.getString("ID_SERVICIO"));
		if (s == null || !s.getString("estado").equals("ASIGNADO") || !s.getString("confirmacionCola").equals("1")) {
			return resultado("FALSE", "El servicio no espera confirmación", null);
		}
		s.put("confirmacionCola", "0");
		return resultado("TRUE", "Atención confirmada", null);
	}

	private JSONObject liberarServicio(JSONObject p) throws JSONException {
		JSONObject s = servicios.get(p.getString("ID_SERVICIO"));
		String turnoId = p.getString("ID_CONDUCTORTAXI");
		if (s == null || !s.getString("conductorTaxi").equals(turnoId)
				|| !(s.getString("estado").equals("ACEPTADO") || s.getString("estado").equals("ASIGNADO"))) {
			return resultado("FALSE", "El servicio no puede liberarse", null);
		}
		s.put("estado", "PENDIENTE").put("conductorTaxi", "").put("confirmacionCola", "0");
		rechazos.get(s.getString("id")).add(turnoId);
		return resultado("TRUE", "Servicio liberado", null);
	}

	// ********************************************************************************************
	// Chat

	private JSONObject abrirConversacion(JSONObject p) throws JSONException {
		String turnoId = p.getString("CONDUCTORTAXI_ID");
		if (!turnos.containsKey(turnoId)) {
			return resultado("FALSE", "Conductor desconocido", null);
		}
		if (!conversaciones.containsKey(turnoId)) {
			conversaciones.put(turnoId, String.valueOf(conversaciones.size() + 1));
		}
		return resultado("TRUE", "", new JSONObject().put("ID", conversaciones.get(turnoId)));
	}

	/** The driver's text is encoded once more than the form; it is kept encoded once, as the app reads it back. */
	private JSONObject insertarMensajeChat(JSONObject p) throws JSONException {
		if (!conversaciones.containsValue(p.getString("CONVERSACION_ID"))) {
			return resultado("FALSE", "Conversación desconocida", null);
		}
		JSONObject m = guardarMensaje(p.getString("CONVERSACION_ID"), p.getString("REMITENTE"), p.getString("MENSAJE"));
		return resultado("TRUE", "", new JSONObject().put("ID", m.getString("ID")).put("MENSAJE", m.getString("MENSAJE"))
				.put("REMITENTE", m.getString("REMITENTE")).put("FECHA_REGISTRO", m.getString("FECHA_REGISTRO")));
	}

	private JSONObject listarMensajeConversacion(JSONObject p) throws JSONException {
		JSONObject columnas = new JSONObject();
		for (String columna : new String[] {"ID", "REMITENTE", "ESTADO", "MENSAJE", "FECHA_REGISTRO"}) {
			columnas.put(columna, new JSONArray());
			for (JSONObject m : mensajesChat) {
				if (m.getString("CONVERSACION_ID").equals(p.getString("CONVERSACION_ID"))) {
					columnas.append(columna, m.getString(columna));
				}
			}
		}
		return resultado("TRUE", "", columnas);
	}

	/** The driver's messages as they were written, in order. */
	public synchronized List<String> mensajesDelConductor(String conductorTaxiId) throws JSONException {
		List<String> textos = new ArrayList<>();
		for (JSONObject m : mensajesChat) {
			if (m.getString("CONVERSACION_ID").equals(conversaciones.get(conductorTaxiId)) && m.getString("REMITENTE").equals("TAXISTA")) {
				textos.add(decodificar(m.getString("MENSAJE")));
			}
		}
		return textos;
	}

	private JSONObject guardarMensaje(String conversacion, String remitente, String mensaje) throws JSONException {
		JSONObject m = new JSONObject().put("ID", String.valueOf(siguienteMensaje++)).put("CONVERSACION_ID", conversacion)
				.put("REMITENTE", remitente).put("ESTADO", "ENVIADO").put("MENSAJE", mensaje).put("FECHA_REGISTRO", ahora());
		mensajesChat.add(m);
		return m;
	}

	// ********************************************************************************************
	// The central's own actions

	/** A new pending service; returns its id. */
	public synchronized String crearServicio(String idCliente, String nombreCliente, String telefono, String direccion,
			String referencia, double latitud, double longitud) throws JSONException {
		return agregarServicio(new JSONObject().put("idCliente", idCliente).put("nombreCliente", nombreCliente)
				.put("telefono", telefono).put("direccion", direccion).put("referencia", referencia)
				.put("latitud", latitud).put("longitud", longitud).put("tipoCliente", "APP").put("codigoCliente", ""));
	}

	/**
	 * Assigns a pending service to the first taxi in the zone's queue, asking for confirmation; the
	 * taxi leaves the queue. Returns that taxi's TAXICONDUCTORID, or null when the queue is empty.
	 */
	public synchronized String asignarServicio(String idServicio, String idZona) throws JSONException {
		JSONObject s = servicios.get(idServicio);
		List<String> cola = colas.get(idZona);
		if (cola.isEmpty() || !s.getString("estado").equals("PENDIENTE")) {
			return null;
		}
		Turno turno = turnos.get(cola.remove(0));
		s.put("estado", "ASIGNADO").put("conductorTaxi", turno.id).put("confirmacionCola", "1");
		turno.asignados.add(idServicio);
		return turno.id;
	}

	/** Cancels a service; the taxi that holds it and those it was offered to are told once. */
	public synchronized void cancelarServicio(String idServicio) throws JSONException {
		JSONObject s = servicios.get(idServicio);
		String propio = s.getString("conductorTaxi");
		boolean pendiente = s.getString("estado").equals("PENDIENTE");
		s.put("estado", "CANCELADO");
		for (Turno turno : turnos.values()) {
			if (turno.id.equals(propio) || (pendiente && turno.ofrecidos.contains(idServicio) && !rechazos.get(idServicio).contains(turno.id))) {
				turno.cancelados.add(idServicio);
			}
		}
	}

	/** A message from the client of a service to the taxi that holds it. */
	public synchronized void mensajeCliente(String idServicio, String texto) throws JSONException {
		turnos.get(servicios.get(idServicio).getString("conductorTaxi")).mensajesCliente.add(texto);
	}

	/** A chat message from the central into the driver's conversation. */
	public synchronized void mensajeCentral(String conductorTaxiId, String texto) throws JSONException {
		if (!conversaciones.containsKey(conductorTaxiId)) {
			conversaciones.put(conductorTaxiId, String.valueOf(conversaciones.size() + 1));
		}
		guardarMensaje(conversaciones.get(conductorTaxiId), "CENTRAL", URLEncoder.encode(texto, StandardCharsets.UTF_8));
	}

	// ********************************************************************************************

	private String agregarServicio(JSONObject s) throws JSONException {
		if (!s.has("id")) {
			s.put("id", String.valueOf(siguienteServicio));
		}
		siguienteServicio = Math.max(siguienteServicio, Integer.parseInt(s.getString("id")) + 1);
		for (String campo : new String[] {"fechaInicio", "fechaFinalizacion", "conductorTaxi"}) {
			if (!s.has(campo)) {
				s.put(campo, "");
			}
		}
		if (!s.has("fechaCreacion")) {
			s.put("fechaCreacion", ahora());
		}
		if (!s.has("estado")) {
			s.put("estado", "PENDIENTE");
		}
		s.put("confirmacionCola", "0");
		servicios.put(s.getString("id"), s);
		rechazos.put(s.getString("id"), new HashSet<String>());
		return s.getString("id");
	}

	/** The binding of a driver and a taxi keeps one id, so its history follows it across logins. */
	private Turno turno(String conductorId, String taxiId) {
		String id = turnoId(conductorId, taxiId);
		Turno turno = turnos.get(id);
		if (turno == null) {
			turno = new Turno();
			turno.id = id;
			turno.conductor = conductores.get(conductorId);
			turno.taxi = taxis.get(taxiId);
			turnos.put(id, turno);
		}
		return turno;
	}

	private static String turnoId(String conductorId, String taxiId) {
		return String.valueOf(Integer.parseInt(conductorId) * 1000 + Integer.parseInt(taxiId));
	}

	private void salirDeColas(String turnoId) {
		for (List<String> cola : colas.values()) {
			cola.remove(turnoId);
		}
	}

	private static boolean enCurso(JSONObject s) throws JSONException {
		String estado = s.getString("estado");
		return estado.equals("ACEPTADO") || estado.equals("ASIGNADO") || estado.equals("INICIADO");
	}

	private static JSONObject resultado(String estado, String mensaje, Object resultado) throws JSONException {
		JSONObject r = new JSONObject().put("ESTADO", estado).put("MENSAJE", mensaje);
		return resultado == null ? r : r.put("RESULTADO", resultado);
	}

	/** Metres between two points (haversine). */
	static double distancia(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String decodificar(String texto) {
		return URLDecoder.decode(texto, StandardCharsets.UTF_8);
	}

	private static String ahora() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static boolean contiene(JSONArray arreglo, String valor) throws JSONException {
		for (int i = 0; i < arreglo.length(); i++) {
			if (arreglo.getString(i).equals(valor)) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> lista(JSONArray arreglo) throws JSONException {
		List<JSONObject> lista = new ArrayList<>();
		for (int i = 0; i < arreglo.length(); i++) {
			lista.add(arreglo.getJSONObject(i));
		}
		return lista;
	}
}
