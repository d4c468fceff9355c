/*
 * Stand-in for the shop's account server (https://revisor.example), for runs and tests on this
 * machine; served by Servidor. It keeps its own state (one account, its sign-in requests and
 * sessions, credits, IMEI check orders and reports, inventory items) and answers every request from
 * that state and from the device data file (system property suplentes.equipos, default
 * stubs/datos/equipos.tsv). The account's credits start at zero and nothing here raises them: only
 * test code may, through Revisor.estado().creditos. Nor has it the inventory module: registering an
 * item and the Samsung checks answer 403 module_required until test code sets
 * Revisor.estado().modulo. Endpoints, as Cuenta calls them:
 *   POST /revisor-acceso.php          accion iniciar | canjear | renovar | salir
 *   GET  /revisor-acceso.php?solicitud=...   the sign-in page: opening it approves the request
 *   GET  /api/app_catalogo.php        recurso=grados&marca=
 *   POST /api/app_alta_equipo.php     registers an item, or finds it already registered
 *   POST /api/app_revision_equipo.php stores a device reading on an item
 *   GET  /api/app_etiqueta_equipo.php id= or imei=: the item, business and label structure
 *   POST /revisor-historial.php       accion listar | cotizar | consultar | estado (+ saldo fields)
 * Success is HTTP 200 with a JSON object; errors are {"error": code} with their HTTP status.
 * Tests change Revisor.estado()'s public fields (collections inside synchronized (estado())), e.g.
 * creditos; sesiones.clear() revokes every refresh token (with segundosAcceso <= 30 the app renews
 * on each call, so the next renewal fails); a Solicitud's vence / rechazada; demoraMs,
 * chequeosFallan, disponible, precios; caido makes the whole host answer 503.
 */
package suplentes;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Revisor {
    static final String PAGINA = "https://revisor.example/revisor-acceso.php?solicitud=";
    static final String FICHA = "https://tienda.example/equipo.php?t=";
    private static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Los chequeos comprados corren aquí, fuera del hilo de la petición. */
    private static final ScheduledExecutorService CHEQUEOS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "suplentes-chequeos");
        t.setDaemon(true);
        return t;
    });

    private static volatile Estado estado;

    private Revisor() {}

    /** El estado vivo del servidor. Las colecciones se tocan dentro de synchronized (estado()). */
    public static synchronized Estado estado() {
        if (estado == null) estado = new Estado();
        return estado;
    }

    /** Estado nuevo: la cuenta sin sesiones, sin créditos, sin pedidos ni inventario. */
    public static synchronized void reiniciar() { estado = new Estado(); }

    // ===== Estado =====================================================

    public static final class Estado {
        // La cuenta vinculada.
        public volatile String nombre = "Tienda de prueba";
        public volatile String email = "tienda@revisor.example";
        public volatile String negocio = "Tienda de prueba";
        public volatile double creditos = 0;
        public volatile String recargaUrl = "https://recargas.example/recargar";
        /** El módulo de inventario (Flipping); la cuenta empieza sin él. */
        public volatile boolean modulo;
        /** Mientras es true, todo revisor.example responde 503 (servidor caído). */
        public volatile boolean caido;
        // Acceso por código.
        public volatile int segundosAcceso = 600;
        public volatile int segundosSolicitud = 600;
        public volatile int intervalo = 1;
        /** Por request_id. */
        public final Map<String, Solicitud> solicitudes = new LinkedHashMap<>();
        /** Por refresh token; borrar una entrada revoca esa sesión. */
        public final Map<String, Sesion> sesiones = new LinkedHashMap<>();
        // Chequeos de IMEI.
        public volatile double precioApple = 1.50;
        /** Servicio Samsung → precio, en el orden en que se cotizan. */
        public final Map<String, Double> preciosSamsung = new LinkedHashMap<>();
        public volatile boolean disponible = true;
        /** Los chequeos que corran a partir de ahora terminan sin resultado (y devuelven el crédito). */
        public volatile boolean chequeosFallan = false;
        /** Tiempo que tarda un chequeo comprado; negativo: no termina nunca. */
        public volatile long demoraMs = 1500;
        public final Map<Long, Orden> ordenes = new LinkedHashMap<>();
        public final List<Informe> informes = new ArrayList<>();
        /** Tope de filas por página de listar, sea cual sea el límite pedido. */
        public volatile int paginaMaxima = 100;
        // Inventario.
        /** Marca ("iphone", "samsung") → clave → nombre del grado. */
        public final Map<String, Map<String, String>> grados = new LinkedHashMap<>();
        /** Estructura de etiqueta de la cuenta (JSON v1), o null si la cuenta no tiene. */
        public volatile String estructura = "{\"v\":1,\"head\":[\"color\",\"region\",\"ios\"],"
                + "\"upper\":[[\"serial\"],[\"grade\",\"damages\"],[\"icloud\",\"knox\",\"blacklist\",\"summary\"],"
                + "[\"warranty\",\"warranty_until\"],[\"mdm\",\"parts\",\"repairs\"]],"
                + "\"lower\":[[\"battery\",\"cycles\"],[\"usb\",\"date\"]],\"qr\":true,\"number\":true}";
        public final Map<Long, Articulo> inventario = new LinkedHashMap<>();
        /** review_key → id del artículo que la recibió. */
        public final Map<String, Long> revisiones = new LinkedHashMap<>();
        /** Equipos del archivo de datos, por IMEI y por serie. */
        public final Map<String, Equipo> equipos = new LinkedHashMap<>(Equipo.archivo());
        final String alcance = Servidor.aleatorio(32);
        long ultimoId = 1000;

        Estado() {
            preciosSamsung.put("knox", 1.00);
            preciosSamsung.put("blacklist", 0.50);
            preciosSamsung.put("carrier", 0.75);
            Map<String, String> g = new LinkedHashMap<>();
            g.put("a", "A · Como nuevo");
            g.put("b", "B · Muy buen estado");
            g.put("c", "C · Marcas de uso");
            g.put("d", "D · Con daños");
            grados.put("iphone", g);
            grados.put("samsung", new LinkedHashMap<>(g));
        }

        /** Id nuevo para un pedido, un informe o un artículo. */
        public long nuevoId() { return ++ultimoId; }

        Informe informe(String id, String marca, String servicio) {
            for (int i = informes.size() - 1; i >= 0; i--) {
                Informe f = informes.get(i);
                if (f.imei.equals(id) && f.marca.equals(marca) && f.servicio.equals(servicio)) return f;
            }
            return null;
        }

        Orden pendiente(String id, String marca, String servicio) {
            for (Orden o : ordenes.values())
                if (!o.terminada && !o.fallida && o.imei.equals(id) && o.marca.equals(marca)
                        && o.servicio.equals(servicio)) return o;
            return null;
        }
    }

    public static final class Solicitud {
        public final String id, solicitud, desafio, codigo, dispositivo;
        public volatile long vence;
        public volatile boolean aprobada, rechazada, canjeada;
        Solicitud(String id, String solicitud, String desafio, String codigo, String dispositivo, long vence) {
            this.id = id; this.solicitud = solicitud; this.desafio = desafio;
            this.codigo = codigo; this.dispositivo = dispositivo; this.vence = vence;
        }
    }

    public static final class Sesion {
        public volatile String acceso, refresco;
        public volatile long venceAcceso;
        public final String dispositivo;
        Sesion(String dispositivo) { this.dispositivo = dispositivo; }
    }

    public static final class Orden {
        public final long id;
        public final String imei, marca, servicio;
        public final double precio;
        public volatile boolean terminada, fallida;
        public volatile Informe informe;
        Orden(long id, String imei, String marca, String servicio, double precio) {
            this.id = id; this.imei = imei; this.marca = marca; this.servicio = servicio; this.precio = precio;
        }
    }

    public static final class Informe {
        public final long id;
        public final String imei, marca, servicio, fecha;
        public final JSONObject campos;
        public Informe(long id, String imei, String marca, String servicio, JSONObject campos) {
            this.id = id; this.imei = imei; this.marca = marca; this.servicio = servicio; this.campos = campos;
            this.fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        }
        JSONObject json() throws Exception {
            return new JSONObject().put("fecha", fecha).put("imei", imei)
                    .put("campos", new JSONObject(campos.toString()));
        }
    }

    /** Un equipo del inventario de la cuenta. status: in_stock, in_repair, sold o returned. */
    public static final class Articulo {
        public final long id;
        public volatile String status = "in_stock";
        public String imei = "", imei2 = "", serial = "", marca = "", categoria = "", modelo = "";
        public String color = "", grado = "", precio = "", fecha = "", visitKey = "";
        public int capacidadGb;
        public Integer bateria;
        public final String enlace = FICHA + Servidor.aleatorio(16);
        public Articulo(long id) { this.id = id; }

        boolean es(String identidad) {
            return !identidad.isEmpty() && (identidad.equalsIgnoreCase(imei)
                    || identidad.equalsIgnoreCase(imei2) || identidad.equalsIgnoreCase(serial));
        }
        boolean enNegocio() { return status.equals("in_stock") || status.equals("in_repair"); }
    }

    /** Una fila del archivo de datos; "-" o vacío es sin valor. */
    public static final class Equipo {
        public final Map<String, String> datos;
        final int fila;
        Equipo(Map<String, String> datos, int fila) { this.datos = datos; this.fila = fila; }
        String v(String k) { return datos.getOrDefault(k, ""); }
        boolean samsung() { return v("marca").equalsIgnoreCase("samsung"); }
        int capacidad() { try { return Integer.parseInt(v("capacidad_gb")); } catch (Exception e) { return 0; } }

        private static Map<String, Equipo> leidos;

        static synchronized Map<String, Equipo> archivo() {
            if (leidos != null) return leidos;
            String ruta = System.getProperty("suplentes.equipos", "stubs/datos/equipos.tsv");
            Map<String, Equipo> m = new LinkedHashMap<>();
            try {
                String[] cabecera = null;
                int fila = 0;
                for (String linea : Files.readAllLines(Paths.get(ruta), StandardCharsets.UTF_8)) {
                    if (linea.isBlank() || linea.startsWith("#")) continue;
                    String[] c = linea.split("\t", -1);
                    if (cabecera == null) { cabecera = c; continue; }
                    Map<String, String> d = new LinkedHashMap<>();
                    for (int i = 0; i < cabecera.length; i++) {
                        String v = i < c.length ? c[i].trim() : "";
                        d.put(cabecera[i].trim(), v.equals("-") ? "" : v);
                    }
                    Equipo q = new Equipo(d, ++fila);
                    if (!q.v("imei").isEmpty()) m.put(q.v("imei"), q);
                    if (!q.v("serie").isEmpty()) m.put(q.v("serie").toUpperCase(Locale.ROOT), q);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("No se pudo leer " + ruta + " (-Dsuplentes.equipos): " + e, e);
            }
            leidos = m;
            return m;
        }
    }

    /** Un error con su status HTTP y su cuerpo JSON. */
    static final class Rechazo extends Exception {
        final int status;
        final JSONObject cuerpo;
        Rechazo(int status, String codigo) throws Exception {
            this(status, new JSONObject().put("error", codigo));
        }
        Rechazo(int status, JSONObject cuerpo) {
            super(cuerpo.toString());
            this.status = status;
            this.cuerpo = cuerpo;
        }
    }

    // ===== Reparto ====================================================

    static void atender(HttpExchange ex) throws Exception {
        Estado e = estado();
        String ruta = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> p = Servidor.parametros(ex);
        if (e.caido) { Servidor.responder(ex, 503, new JSONObject().put("error", "service_unavailable")); return; }
        if (ruta.equals("/revisor-acceso.php") && !post) { pagina(ex, e, p); return; }
        int status = 200;
        JSONObject r;
        synchronized (e) {
            try {
                switch (ruta) {
                    case "/revisor-acceso.php": r = acceso(e, p); break;
                    case "/api/app_catalogo.php": sesion(e, ex); r = catalogo(e, p); break;
                    case "/api/app_alta_equipo.php": metodo(post); sesion(e, ex); modulo(e); r = alta(e, p); break;
                    case "/api/app_revision_equipo.php": metodo(post); sesion(e, ex); r = revision(e, p); break;
                    case "/api/app_etiqueta_equipo.php": sesion(e, ex); r = etiqueta(e, p); break;
                    case "/revisor-historial.php":
                        metodo(post);
                        sesion(e, ex);
                        try { r = historial(e, p); }
                        catch (Rechazo x) { conSaldo(e, x.cuerpo); throw x; }
                        conSaldo(e, r);
                        break;
                    default: throw new Rechazo(404, "not_found");
                }
            } catch (Rechazo x) {
                status = x.status;
                r = x.cuerpo;
            }
        }
        Servidor.responder(ex, status, r);
    }

    private static void metodo(boolean post) throws Exception {
        if (!post) throw new Rechazo(405, "method_not_allowed");
    }

    /** Exige el Bearer de una sesión viva; 401 si no existe o ya venció. */
    private static void sesion(Estado e, HttpExchange ex) throws Exception {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        for (Sesion s : e.sesiones.values()) {
            if (!token.equals(s.acceso)) continue;
            if (Servidor.ahora() >= s.venceAcceso) throw new Rechazo(401, "token_expired");
            return;
        }
        throw new Rechazo(401, "token_invalid");
    }

    /** Lo que pide el módulo de inventario de la cuenta. */
    private static void modulo(Estado e) throws Exception {
        if (!e.modulo) throw new Rechazo(403, "module_required");
    }

    private static void conSaldo(Estado e, JSONObject r) throws Exception {
        r.put("saldo", centavos(e.creditos));
        if (e.recargaUrl != null) r.put("recarga_url", e.recargaUrl);
    }

    // ===== Acceso por código ==========================================

    private static JSONObject acceso(Estado e, Map<String, String> p) throws Exception {
        String dispositivo = p.getOrDefault("device_id", "");
        switch (p.getOrDefault("accion", "")) {
            case "iniciar": {
                String desafio = p.getOrDefault("challenge", "");
                if (!desafio.matches("[A-Za-z0-9_-]{43}") || dispositivo.isEmpty())
                    throw new Rechazo(400, fallo("invalid_request"));
                StringBuilder codigo = new StringBuilder();
                byte[] azar = Base64.getUrlDecoder().decode(Servidor.aleatorio(8));
                for (int i = 0; i < 8; i++) {
                    if (i == 4) codigo.append('-');
                    codigo.append(LETRAS.charAt((azar[i] & 0xFF) % LETRAS.length()));
                }
                Solicitud s = new Solicitud(Servidor.aleatorio(16), Servidor.aleatorio(32), desafio,
                        codigo.toString(), dispositivo, Servidor.ahora() + e.segundosSolicitud * 1000L);
                e.solicitudes.put(s.id, s);
                return new JSONObject().put("ok", true).put("request_id", s.id)
                        .put("user_code", s.codigo).put("authorize_url", PAGINA + s.solicitud)
                        .put("interval", e.intervalo).put("expires_in", e.segundosSolicitud);
            }
            case "canjear": {
                Solicitud s = e.solicitudes.get(p.getOrDefault("request_id", ""));
                if (s == null) throw new Rechazo(404, fallo("not_found"));
                if (s.canjeada) throw new Rechazo(409, fallo("already_used"));
                if (Servidor.ahora() >= s.vence) throw new Rechazo(410, fallo("expired"));
                if (s.rechazada) throw new Rechazo(403, fallo("access_denied"));
                if (!s.dispositivo.equals(dispositivo) || !s.desafio.equals(desafio(p.getOrDefault("verifier", ""))))
                    throw new Rechazo(400, fallo("invalid_grant"));
                if (!s.aprobada) throw new Rechazo(202, new JSONObject().put("pendiente", true));
                s.canjeada = true;
                return sesionNueva(e, new Sesion(dispositivo));
            }
            case "renovar": {
                Sesion s = e.sesiones.get(p.getOrDefault("refresh_token", ""));
                if (s == null || !s.dispositivo.equals(dispositivo)) throw new Rechazo(401, fallo("invalid_grant"));
                e.sesiones.remove(s.refresco); // el refresh rota: el viejo ya no vale
                return sesionNueva(e, s);
            }
            case "salir":
                e.sesiones.remove(p.getOrDefault("refresh_token", ""));
                return new JSONObject().put("ok", true);
            default:
                throw new Rechazo(400, fallo("invalid_request"));
        }
    }

    private static JSONObject fallo(String codigo) throws Exception {
        return new JSONObject().put("ok", false).put("error", codigo);
    }

    private static String desafio(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static JSONObject sesionNueva(Estado e, Sesion s) throws Exception {
        s.acceso = Servidor.aleatorio(32);
        s.refresco = Servidor.aleatorio(32);
        s.venceAcceso = Servidor.ahora() + e.segundosAcceso * 1000L;
        e.sesiones.put(s.refresco, s);
        JSONObject r = new JSONObject().put("ok", true)
                .put("access_token", s.acceso).put("refresh_token", s.refresco)
                .put("scope_id", e.alcance).put("expires_in", e.segundosAcceso).put("token_type", "Bearer")
                .put("cuenta", new JSONObject().put("id", 1).put("nombre", e.nombre)
                        .put("email", e.email).put("negocio", e.negocio))
                .put("negocio", e.negocio);
        conSaldo(e, r);
        return r;
    }

    /** La página de autorización: abrirla aprueba la solicitud. */
    private static void pagina(HttpExchange ex, Estado e, Map<String, String> p) throws Exception {
        int status;
        String texto;
        synchronized (e) {
            Solicitud s = null;
            for (Solicitud x : e.solicitudes.values())
                if (x.solicitud.equals(p.getOrDefault("solicitud", ""))) s = x;
            if (s == null) { status = 404; texto = "Solicitud desconocida."; }
            else if (Servidor.ahora() >= s.vence) { status = 410; texto = "La solicitud caducó."; }
            else if (s.rechazada) { status = 403; texto = "La vinculación fue rechazada."; }
            else { s.aprobada = true; status = 200; texto = "Vinculación aprobada (código " + s.codigo + "). Vuelve a la app."; }
        }
        Servidor.responder(ex, status, "text/html; charset=utf-8",
                ("<!doctype html><meta charset=utf-8><title>revisor.example</title><p>" + texto + "</p>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    // ===== Chequeos de IMEI ===========================================

    private static JSONObject historial(Estado e, Map<String, String> p) throws Exception {
        String accion = p.getOrDefault("accion", "");
        if (accion.equals("listar")) return listar(e, p);
        if (accion.equals("estado")) return estadoOrden(e, p);
        if (!accion.equals("cotizar") && !accion.equals("consultar")) throw new Rechazo(400, "input_invalid");
        String id = p.getOrDefault("imei", "").trim().toUpperCase(Locale.ROOT);
        String marca = p.getOrDefault("marca", "apple");
        if (!marca.equals("apple") && !marca.equals("samsung")) throw new Rechazo(400, "brand_invalid");
        if (marca.equals("samsung")) modulo(e);
        if (id.isEmpty()) throw new Rechazo(400, "input_invalid");
        if (!imeiValido(id) && !(marca.equals("apple") && serialValido(id))) throw new Rechazo(400, "imei_invalid");
        if (marca.equals("samsung")) {
            if (accion.equals("cotizar")) return cotizarSamsung(e, id);
            String servicio = p.getOrDefault("servicio", "");
            Double precio = e.preciosSamsung.get(servicio);
            if (precio == null) throw new Rechazo(400, "service_invalid");
            return conModelo(e, id, comprar(e, p, id, "samsung", servicio, precio));
        }
        if (accion.equals("consultar")) return comprar(e, p, id, "apple", "", e.precioApple);
        if (p.containsKey("marca")) return equipoApple(e, id);
        // Cotización del chequeo: el informe ya comprado vuelve gratis; si no, el precio.
        Informe f = e.informe(id, "apple", "");
        if (f != null) return new JSONObject().put("informe", f.json()).put("guardado", true);
        Orden o = e.pendiente(id, "apple", "");
        if (o != null) return new JSONObject().put("pendiente", true).put("order_id", o.id);
        return new JSONObject().put("precio", centavos(e.precioApple)).put("disponible", e.disponible);
    }

    /** Compra al precio cotizado: descuenta los créditos y deja el chequeo en curso. */
    private static JSONObject comprar(Estado e, Map<String, String> p, String id, String marca,
                                      String servicio, double actual) throws Exception {
        Informe f = e.informe(id, marca, servicio);
        if (f != null) return new JSONObject().put("informe", f.json()).put("guardado", true);
        Orden o = e.pendiente(id, marca, servicio);
        if (o != null) return new JSONObject().put("pendiente", true).put("order_id", o.id);
        double pedido;
        try { pedido = Double.parseDouble(p.getOrDefault("precio", "")); }
        catch (NumberFormatException x) { throw new Rechazo(400, "input_invalid"); }
        if (!e.disponible) throw new Rechazo(503, "service_unavailable");
        if (!monto(pedido).equals(monto(actual)))
            throw new Rechazo(409, new JSONObject().put("error", "price_changed").put("precio", centavos(actual)));
        if (e.creditos + 1e-9 < actual) throw new Rechazo(402, "no_credits");
        e.creditos = centavos(e.creditos - actual);
        Orden nueva = new Orden(e.nuevoId(), id, marca, servicio, actual);
        e.ordenes.put(nueva.id, nueva);
        long demora = e.demoraMs;
        if (demora >= 0) CHEQUEOS.schedule(() -> chequear(e, nueva), demora, TimeUnit.MILLISECONDS);
        return new JSONObject().put("pendiente", true).put("order_id", nueva.id);
    }

    /** El chequeo comprado corre: su informe sale del archivo de datos, o falla y se reembolsa. */
    private static void chequear(Estado e, Orden o) {
        synchronized (e) {
            try {
                if (e.chequeosFallan) {
                    o.fallida = true;
                    e.creditos = centavos(e.creditos + o.precio);
                    return;
                }
                Informe f = new Informe(e.nuevoId(), o.imei, o.marca, o.servicio,
                        o.marca.equals("samsung") ? camposSamsung(e, o.imei, o.servicio) : camposApple(e, o.imei));
                e.informes.add(f);
                o.informe = f;
                o.terminada = true;
            } catch (Exception x) {
                o.fallida = true;
                e.creditos = centavos(e.creditos + o.precio);
            }
        }
    }

    private static JSONObject estadoOrden(Estado e, Map<String, String> p) throws Exception {
        Orden o;
        try { o = e.ordenes.get(Long.parseLong(p.getOrDefault("order_id", ""))); }
        catch (NumberFormatException x) { o = null; }
        if (o == null) throw new Rechazo(404, "order_not_found");
        if (o.fallida) throw new Rechazo(422, "check_failed");
        if (!o.terminada) return new JSONObject().put("pendiente", true).put("order_id", o.id);
        JSONObject r = new JSONObject().put("informe", o.informe.json()).put("order_id", o.id);
        return o.marca.equals("samsung") ? conModelo(e, o.imei, r) : r;
    }

    private static JSONObject cotizarSamsung(Estado e, String id) throws Exception {
        JSONArray servicios = new JSONArray();
        double porCobrar = 0;
        for (Map.Entry<String, Double> s : e.preciosSamsung.entrySet()) {
            JSONObject item = new JSONObject().put("servicio", s.getKey()).put("precio", centavos(s.getValue()));
            Informe f = e.informe(id, "samsung", s.getKey());
            Orden o = f == null ? e.pendiente(id, "samsung", s.getKey()) : null;
            if (f != null) item.put("informe", f.json()).put("guardado", true);
            else if (o != null) item.put("pendiente", true).put("order_id", o.id);
            else porCobrar += s.getValue();
            servicios.put(item);
        }
        return conModelo(e, id, new JSONObject().put("disponible", e.disponible)
                .put("por_cobrar", centavos(porCobrar)).put("servicios", servicios));
    }

    /** El modelo Samsung se sabe después de un chequeo de ese IMEI; si no, el motivo. */
    private static JSONObject conModelo(Estado e, String id, JSONObject r) throws Exception {
        boolean chequeado = false;
        for (Informe f : e.informes) chequeado |= f.imei.equals(id) && f.marca.equals("samsung");
        Equipo q = e.equipos.get(id);
        if (!chequeado) return r.put("modelo_motivo", "sin_chequeo");
        if (q == null || !q.samsung()) return r.put("modelo_motivo", "no_identificado");
        return r.put("modelo", modeloSamsung(q));
    }

    private static JSONObject modeloSamsung(Equipo q) throws Exception {
        return new JSONObject().put("nombre", q.v("modelo")).put("catalog_product_id", 7000 + q.fila)
                .put("capacidad_gb", q.capacidad()).put("fuente", "imei").put("aviso", "");
    }

    /** Categoría y modelo Apple del equipo, sabidos por un chequeo ya comprado de ese código. */
    private static JSONObject equipoApple(Estado e, String id) throws Exception {
        if (e.informe(id, "apple", "") == null) return new JSONObject().put("modelo_motivo", "sin_chequeo");
        Equipo q = e.equipos.get(id);
        if (q == null || q.samsung()) return new JSONObject().put("modelo_motivo", "no_identificado");
        return new JSONObject().put("categoria", q.v("categoria"))
                .put("modelo", new JSONObject().put("nombre", q.v("modelo")).put("capacidad_gb", q.capacidad()));
    }

    private static JSONObject camposApple(Estado e, String id) throws Exception {
        Equipo q = e.equipos.get(id);
        JSONObject c = new JSONObject();
        if (q == null || q.samsung()) return sinRegistro(id);
        c.put("Model Description", (q.v("modelo") + " " + q.v("color") + " "
                + (q.capacidad() > 0 ? q.capacidad() + "GB" : "")).trim());
        poner(c, "IMEI", q.v("imei"));
        poner(c, "Serial Number", q.v("serie"));
        poner(c, "Find My", q.v("find_my"));
        poner(c, "Blacklist Status", q.v("lista_negra"));
        poner(c, "Sim-Lock Status", q.v("simlock"));
        poner(c, "Locked Carrier", q.v("operadora"));
        poner(c, "Warranty Status", q.v("garantia"));
        poner(c, "Warranty End Date", q.v("garantia_hasta"));
        return c;
    }

    private static JSONObject camposSamsung(Estado e, String id, String servicio) throws Exception {
        Equipo q = e.equipos.get(id);
        if (q == null || !q.samsung()) return sinRegistro(id);
        JSONObject c = new JSONObject().put("Model", q.v("modelo")).put("IMEI", id);
        switch (servicio) {
            case "knox": poner(c, "Knox Guard", q.v("knox")); break;
            case "blacklist": poner(c, "Blacklist Status", q.v("lista_negra")); break;
            default:
                poner(c, "Carrier", q.v("operadora"));
                poner(c, "Sim-Lock Status", q.v("simlock"));
                poner(c, "Warranty Status", q.v("garantia"));
        }
        return c;
    }

    private static JSONObject sinRegistro(String id) throws Exception {
        return new JSONObject().put(imeiValido(id) ? "IMEI" : "Serial Number", id)
                .put("Result", "No record found");
    }

    private static JSONObject listar(Estado e, Map<String, String> p) throws Exception {
        long antes;
        int limite;
        try {
            antes = Long.parseLong(p.getOrDefault("cursor", "0"));
            limite = Math.max(1, Math.min(e.paginaMaxima, Integer.parseInt(p.getOrDefault("limite", "50"))));
        } catch (NumberFormatException x) { throw new Rechazo(400, "input_invalid"); }
        JSONArray filas = new JSONArray();
        Object siguiente = JSONObject.NULL;
        for (int i = e.informes.size() - 1; i >= 0; i--) {
            Informe f = e.informes.get(i);
            if (antes > 0 && f.id >= antes) continue;
            if (filas.length() == limite) { siguiente = filas.getJSONObject(limite - 1).getLong("id"); break; }
            filas.put(f.json().put("id", f.id).put("origen", "revisor").put("marca", f.marca)
                    .put("servicio", f.servicio));
        }
        return new JSONObject().put("informes", filas).put("cursor_siguiente", siguiente);
    }

    // ===== Inventario =================================================

    private static JSONObject catalogo(Estado e, Map<String, String> p) throws Exception {
        if (!"grados".equals(p.get("recurso"))) throw new Rechazo(400, campo("invalid_field", "recurso"));
        Map<String, String> g = e.grados.get(p.getOrDefault("marca", ""));
        if (g == null) throw new Rechazo(400, campo("invalid_field", "marca"));
        JSONArray lista = new JSONArray();
        for (Map.Entry<String, String> x : g.entrySet())
            lista.put(new JSONObject().put("clave", x.getKey()).put("nombre", x.getValue()));
        return new JSONObject().put("ok", true).put("grados", lista);
    }

    private static JSONObject alta(Estado e, Map<String, String> p) throws Exception {
        String marca = p.getOrDefault("brand", "");
        String id = p.getOrDefault("imei", "").trim().toUpperCase(Locale.ROOT);
        if (!imeiValido(id) && !(marca.equals("apple") && serialValido(id))) throw new Rechazo(422, "invalid_imei");
        String visita = p.getOrDefault("visit_key", "");
        if (!visita.matches("[A-Za-z0-9_-]{8,64}")) throw new Rechazo(422, campo("invalid_field", "visit_key"));
        Map<String, String> grados = e.grados.get(marca.equals("samsung") ? "samsung" : "iphone");
        String grado = p.getOrDefault("grade", "");
        if (grados == null || !grados.containsKey(grado)) throw new Rechazo(422, campo("invalid_field", "grade"));
        String precio = "";
        if (p.containsKey("purchase_price")) {
            try { precio = monto(Double.parseDouble(p.get("purchase_price"))); }
            catch (NumberFormatException x) { precio = "-"; }
            if (!precio.matches("[0-9]{1,6}\\.[0-9]{2}") || precio.equals("0.00"))
                throw new Rechazo(422, campo("invalid_field", "purchase_price"));
        }
        // El modelo: Samsung y Apple sin modelo lo toman del archivo por IMEI; un iPhone lo trae.
        Equipo q = e.equipos.get(id);
        String modelo, categoria;
        int capacidad;
        if (marca.equals("samsung")) {
            if (q == null || !q.samsung()) throw new Rechazo(422, "model_unknown");
            modelo = q.v("modelo"); capacidad = q.capacidad(); categoria = "samsung";
        } else if (marca.equals("apple")) {
            boolean conocido = q != null && !q.samsung();
            modelo = conocido ? q.v("modelo") : "";
            capacidad = conocido ? q.capacidad() : 0;
            categoria = conocido ? q.v("categoria") : "apple";
        } else {
            modelo = p.getOrDefault("model", "").trim();
            if (modelo.isEmpty()) throw new Rechazo(422, campo("invalid_field", "model"));
            try { capacidad = Integer.parseInt(p.getOrDefault("capacity_gb", "")); }
            catch (NumberFormatException x) { capacidad = 0; }
            if (capacidad <= 0) throw new Rechazo(422, campo("invalid_field", "capacity_gb"));
            categoria = "iphone";
        }
        // Ya registrado: la misma visita, o el mismo equipo todavía en el negocio.
        Articulo a = null;
        for (Articulo x : e.inventario.values()) if (x.visitKey.equals(visita)) a = x;
        if (a == null) for (Articulo x : e.inventario.values())
            if (x.enNegocio() && (x.es(id) || x.es(p.getOrDefault("serial", "")))) a = x;
        boolean existio = a != null;
        JSONArray llenados = new JSONArray();
        if (!existio) {
            a = new Articulo(e.nuevoId());
            a.imei = id; a.imei2 = p.getOrDefault("imei2", ""); a.serial = p.getOrDefault("serial", "");
            a.marca = marca.isEmpty() ? "apple" : marca; a.categoria = categoria;
            a.modelo = modelo; a.capacidadGb = capacidad; a.visitKey = visita;
            a.color = p.getOrDefault("color", q == null ? "" : q.v("color"));
            a.grado = grado; a.precio = precio; a.fecha = p.getOrDefault("purchase_date", "");
            for (String k : new String[]{"purchase_price", "purchase_date", "grade", "color"})
                if (p.containsKey(k)) llenados.put(k);
            e.inventario.put(a.id, a);
        }
        try { a.bateria = Integer.valueOf(p.get("battery_health_pct")); } catch (NumberFormatException x) { }
        JSONObject r = new JSONObject().put("ok", true).put("id", a.id).put("existed", existio)
                .put("status", a.status).put("share_url", a.enlace).put("filled", llenados)
                .put("grado", new JSONObject().put("clave", a.grado)
                        .put("nombre", e.grados.getOrDefault(a.marca.equals("samsung") ? "samsung" : "iphone",
                                new LinkedHashMap<>()).getOrDefault(a.grado, a.grado)));
        if (!a.precio.isEmpty()) r.put("purchase_price", a.precio);
        if (!a.fecha.isEmpty()) r.put("purchase_date", a.fecha);
        if (!a.modelo.isEmpty()) r.put("modelo", q != null && q.samsung() ? modeloSamsung(q)
                : new JSONObject().put("nombre", a.modelo).put("capacidad_gb", a.capacidadGb)
                        .put("fuente", "app").put("aviso", ""));
        if (p.containsKey("review_key")) r.put("review", revisar(e, a, p));
        return r;
    }

    /** Guarda la lectura una vez por review_key; una repetida es duplicada. */
    private static JSONObject revisar(Estado e, Articulo a, Map<String, String> p) throws Exception {
        String v = p.getOrDefault("review_v", "");
        if (!v.equals("1") && !v.equals("2"))
            return new JSONObject().put("saved", false).put("error", "unsupported_version");
        String clave = p.getOrDefault("review_key", "");
        if (!clave.matches("[A-Za-z0-9_-]{8,64}"))
            return new JSONObject().put("saved", false).put("error", "invalid_field").put("reason", "review_key");
        if (e.revisiones.containsKey(clave)) return new JSONObject().put("saved", false).put("duplicate", true);
        e.revisiones.put(clave, a.id);
        try { a.bateria = Integer.valueOf(p.get("battery_health_pct")); } catch (NumberFormatException x) { }
        return new JSONObject().put("saved", true).put("duplicate", false);
    }

    private static JSONObject revision(Estado e, Map<String, String> p) throws Exception {
        Articulo a = null;
        if (p.containsKey("id")) {
            try { a = e.inventario.get(Long.parseLong(p.get("id"))); } catch (NumberFormatException x) { }
        } else {
            for (String k : new String[]{"imei", "serial", "imei2"})
                for (Articulo x : e.inventario.values())
                    if (x.es(p.getOrDefault(k, "").trim()) && (a == null || !a.enNegocio())) a = x;
        }
        if (a == null) throw new Rechazo(404, "not_found");
        if (!a.enNegocio()) throw new Rechazo(409, "device_left");
        JSONObject review = revisar(e, a, p);
        if (review.has("error")) {
            JSONObject cuerpo = new JSONObject().put("error", review.getString("error"));
            if (review.has("reason")) cuerpo.put("campo", review.getString("reason"));
            throw new Rechazo(422, cuerpo);
        }
        return new JSONObject().put("ok", true).put("id", a.id).put("review", review);
    }

    private static JSONObject etiqueta(Estado e, Map<String, String> p) throws Exception {
        Articulo a = null;
        if (p.containsKey("id")) {
            try { a = e.inventario.get(Long.parseLong(p.get("id"))); } catch (NumberFormatException x) { }
        } else {
            String buscado = p.getOrDefault("imei", "").trim();
            for (Articulo x : e.inventario.values())
                if (x.es(buscado) && (a == null || !a.enNegocio())) a = x;
        }
        if (a == null) throw new Rechazo(404, "not_found");
        boolean samsung = a.marca.equals("samsung");
        // El informe del equipo: el último chequeo Apple, o los servicios Samsung juntos.
        JSONObject informe = new JSONObject();
        for (Informe f : e.informes) {
            if (!a.es(f.imei) || f.marca.equals("samsung") != samsung) continue;
            if (!samsung) informe = new JSONObject();
            for (java.util.Iterator<String> k = f.campos.keys(); k.hasNext(); ) {
                String c = k.next();
                informe.put(c, f.campos.get(c));
            }
        }
        JSONObject item = new JSONObject().put("id", a.id).put("status", a.status).put("imei", a.imei)
                .put("serial", a.serial).put("model", a.modelo).put("color", a.color)
                .put("grade", e.grados.getOrDefault(samsung ? "samsung" : "iphone", new LinkedHashMap<>())
                        .getOrDefault(a.grado, a.grado))
                .put("category", a.categoria)
                .put("battery", a.bateria == null ? JSONObject.NULL : a.bateria)
                .put("report", informe)
                .put("qr", new JSONObject().put("status", "ready").put("url", a.enlace));
        JSONObject r = new JSONObject().put("ok", true).put("business", e.negocio).put("item", item);
        if (e.estructura != null) r.put("structure", new JSONObject(e.estructura));
        Equipo q = e.equipos.get(a.imei.isEmpty() ? a.serial : a.imei);
        if (q != null && !q.v("garantia").isEmpty())
            r.put("warranty", new JSONObject().put("status", q.v("garantia")).put("until", q.v("garantia_hasta"))
                    .put("expired", q.v("garantia").equalsIgnoreCase("Expired")).put("print", true));
        return r;
    }

    // ===== Ayudas =====================================================

    private static JSONObject campo(String codigo, String campo) throws Exception {
        return new JSONObject().put("error", codigo).put("campo", campo);
    }

    private static void poner(JSONObject c, String clave, String valor) throws Exception {
        if (!valor.isEmpty()) c.put(clave, valor);
    }

    /** 15 cifras, no todas iguales, con el dígito de Luhn correcto. */
    static boolean imeiValido(String s) {
        if (!s.matches("[0-9]{15}") || s.chars().distinct().count() == 1) return false;
        int suma = 0;
        for (int i = 0; i < 14; i++) {
            int d = s.charAt(i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            suma += d;
        }
        return (10 - suma % 10) % 10 == s.charAt(14) - '0';
    }

    /** Serie de 8 a 14 letras y números, con alguna letra. */
    static boolean serialValido(String s) {
        return s.matches("[A-Z0-9]{8,14}") && s.matches(".*[A-Z].*") && s.chars().distinct().count() > 1;
    }

    static double centavos(double x) { return Math.round(x * 100) / 100.0; }

    static String monto(double x) { return String.format(Locale.ROOT, "%.2f", x); }
}
