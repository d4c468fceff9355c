package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Sesión con la cuenta web:
//   Acceso por código: iniciar() / canjear() con la pareja request_id+verifier.
//   Cierre explícito: salir() revoca el refresh token y borra la sesión local.
//   Operaciones: token() devuelve el access vigente (lo renueva si le quedan
//     ≤30 s); ante un HTTP 401 la sesión se borra.
//   Almacenamiento: tokens y datos de la cuenta sellados con Boveda sobre un
//     SharedPreferences privado.
final class Cuenta {
    static final String ACCESO = "https://revisor.example/revisor-acceso.php";
    static final String CATALOGO = "https://revisor.example/api/app_catalogo.php";
    static final String ALTA = "https://revisor.example/api/app_alta_equipo.php";
    static final String REVISION = "https://revisor.example/api/app_revision_equipo.php";
    static final String ETIQUETA = "https://revisor.example/api/app_etiqueta_equipo.php";
    static final String HISTORIAL = "https://revisor.example/revisor-historial.php";

    /**
     * This is the error of every remote call. status is 0 whenever the cause is not an HTTP reply
     * with JSON. http holds the real code, and crudo holds up to 4000 characters of the body.
     */
    static final class Fallo extends Exception {
        final int status;
        final JSONObject cuerpo;
        String crudo = "";
        int http = 0;
        Fallo(int status, JSONObject cuerpo) {
            super("HTTP " + status);
            this.status = status;
            this.cuerpo = cuerpo;
        }
        String codigo() { return cuerpo == null ? "" : cuerpo.optString("error", ""); }
    }

    // Un error remoto según las reglas de EsperaChequeo: código HTTP real, status y código de
    // error. Lo que no es un Fallo corta.
    static EsperaChequeo.Destino destino(Exception e) {
        if (!(e instanceof Fallo)) return EsperaChequeo.Destino.CORTAR;
        Fallo f = (Fallo) e;
        return EsperaChequeo.destino(f.http, f.status, f.codigo());
    }

    // ¿Se vuelve a intentar? Para el sondeo de EsperaChequeo.esperar.
    static boolean reintentable(Exception e) {
        return destino(e) == EsperaChequeo.Destino.REINTENTAR;
    }

    // Texto de un fallo definitivo; null si el error no lo es.
    static String mensajeDefinitivo(Exception e) {
        switch (destino(e)) {
            case FALLIDO: return Idioma.t("El chequeo falló sin resultado. Si se cobró, el crédito se devolvió.");
            case NO_EXISTE: return Idioma.t("Tu cuenta ya no tiene este pedido. Vuelve a consultar.");
            default: return null;
        }
    }

    /**
     * This matches exactly 43 base64url symbols, the unpadded length of 32 bytes (32 × 4 / 3,
     * rounded up).
     */
    private static final java.util.regex.Pattern OPACO =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{43}");

    // Plazo máximo (30 días) para seguir reintentando una salida pendiente.
    private static final long SALIDA_MAXIMA_MS = 30L * 86_400_000L;

    private final SharedPreferences p;
    /**
     * This is the storage adapter for Boveda. In aplicar, removals are queued before writes, so a
     * key found in both ends up written. Values that are not String, Long or Boolean are skipped.
     * commit() writes synchronously.
     */
    private final Boveda.Almacen alm = new Boveda.Almacen() {
        @Override public String leer(String k) {
            try { return p.getString(k, null); }
            catch (ClassCastException e) { return null; } // valor con otro tipo: dato inválido
        }
        @Override public void aplicar(Map<String, Object> escribir, Collection<String> borrar) {
            SharedPreferences.Editor ed = p.edit();
            for (String k : borrar) ed.remove(k);
            for (Map.Entry<String, Object> e : escribir.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) ed.putString(e.getKey(), (String) v);
                else if (v instanceof Long) ed.putLong(e.getKey(), (Long) v);
                else if (v instanceof Boolean) ed.putBoolean(e.getKey(), (Boolean) v);
            }
            ed.commit();
        }
    };
    private static final Boveda.Llave LLAVE = new LlaveKeystore();
    private static final String[] CIFRADOS = {"access_token", "refresh_token", "cuenta"};
    /**
     * These locks are static, so every Cuenta instance shares them over the same "cuenta"
     * preferences file.
     */
    private static final Object CANDADO = new Object(); // datos de sesión: sello, expiración y borrado
    private static final Object CANDADO_TOKEN = new Object(); // una sola renovación de refresh a la vez
    private static final AtomicBoolean REFRESCANDO = new AtomicBoolean();
    private static volatile long ultimoRefresco = 0L;

    /**
     * Migration runs on every construction, so clear values are sealed before any method reads
     * them through Boveda.
     */
    Cuenta(Context ctx) {
        p = ctx.getSharedPreferences("cuenta", Context.MODE_PRIVATE);
        Alta.fijarVersion(ctx);
        // Sella los valores de CIFRADOS que aún estén guardados en claro.
        Boveda.migrar(alm, LLAVE, CIFRADOS);
    }

    boolean conSesion() { return Boveda.hay(alm, "refresh_token"); }

    /**
     * The marker is sticky. Once persisted it is never removed by borrarSesion, so signing out
     * does not reset it.
     */
    boolean yaTuvoCuenta() {
        boolean previaPersistida = p.getBoolean("ya_tuvo_cuenta", false);
        boolean previa = Publi.marcaCuentaPrevia(previaPersistida, conSesion());
        // Persiste la marca si todavía no estaba guardada.
        if (previa && !previaPersistida) p.edit().putBoolean("ya_tuvo_cuenta", true).apply();
        return previa;
    }
    boolean sinAnuncios() { return Publi.sinAnuncios(conSesion(), yaTuvoCuenta()); }
    /**
     * The display name is the first non-empty of usuario, nombre, email, negocio and cuenta. A
     * non-JSON value is shown raw, and an empty or unreadable one becomes "tu cuenta".
     */
    String nombre() {
        String d = "";
        try {
            d = Boveda.leer(alm, LLAVE, "cuenta");
        } catch (Exception ignored) {
            // Sin cuenta legible se usa un nombre genérico.
        }
        if (d == null) d = "";
        try {
            org.json.JSONObject c = new org.json.JSONObject(d);
            for (String k : new String[]{"usuario", "nombre", "email", "negocio", "cuenta"})
                if (!c.optString(k).isEmpty()) return c.optString(k);
        } catch (Exception ignored) {
            // Si no es JSON se muestra el texto tal cual.
        }
        return d.isEmpty() ? "tu cuenta" : d;
    }

    // Negocio que se imprime en la etiqueta, elegido entre el guardado, el vinculado y la cuenta.
    String negocioEtiqueta() {
        if (!conSesion()) return "";
        String cuenta;
        try { cuenta = Boveda.leer(alm, LLAVE, "cuenta"); }
        catch (Exception e) { cuenta = null; }
        return EtiquetaTspl.elegirNegocio(p.getString("negocio_etiqueta", ""),
                p.getString("negocio_vinc", ""), cuenta);
    }

    // Cuenta sellada de la sesión actual, o null si no hay sesión o no se puede leer.
    String identidad() {
        if (!conSesion()) return null;
        try { return Boveda.leer(alm, LLAVE, "cuenta"); }
        catch (Exception e) { return null; }
    }

    /**
     * The account check and the write share CANDADO. A name computed for one account is dropped if
     * the session has switched or ended in the meantime.
     */
    void guardarNegocioEtiqueta(String nombre, String cuentaEsperada) {
        if (nombre == null || nombre.trim().isEmpty() || cuentaEsperada == null) return;
        synchronized (CANDADO) {
            if (!EtiquetaTspl.mismaCuenta(cuentaEsperada, identidad())) return;
            p.edit().putString("negocio_etiqueta", nombre.trim()).commit();
        }
    }

    // Copia local de la estructura de etiqueta (structure_tokens_v=2), solo con sesión.
    String estructuraEtiqueta() {
        if (!conSesion()) return "";
        return p.getString("estructura_etiqueta", "");
    }

    /**
     * A decision with estado 0 leaves the stored copy untouched. An empty result from
     * actualizarCopia removes the key rather than storing it.
     */
    void guardarEstructuraEtiqueta(JSONObject respuesta, String cuentaEsperada) {
        if (respuesta == null || cuentaEsperada == null) return;
        Object nueva = respuesta.opt("structure");
        boolean presente = nueva != null && nueva != JSONObject.NULL;
        EstructuraEtiqueta.Decision decision =
                EstructuraEtiqueta.decidir(presente, presente ? nueva.toString() : null);
        if (decision.estado == 0) return;

        synchronized (CANDADO) {
            if (!EtiquetaTspl.mismaCuenta(cuentaEsperada, identidad())) return;
            String actual = p.getString("estructura_etiqueta", "");
            String persistida = EstructuraEtiqueta.actualizarCopia(actual, decision);
            if (persistida.isEmpty()) p.edit().remove("estructura_etiqueta").commit();
            else p.edit().putString("estructura_etiqueta", persistida).commit();
        }
    }

    static String negocioDeCuenta(String cuenta) {
        return EtiquetaTspl.negocioDeCuenta(cuenta);
    }

    // Identificador opaco y estable de este celular, enviado como device_id.
    private String dispositivo() {
        String id = p.getString("device_id", null);
        if (id != null && OPACO.matcher(id).matches()) return id;
        id = aleatorio(32); // 32 bytes = 43 símbolos base64url
        p.edit().putString("device_id", id).apply();
        return id;
    }

    // Borra la sesión y deja una marca para avisar al usuario que venció.
    private void sesionVencida() {
        borrarSesion();
        p.edit().putBoolean("vencida", true).apply();
    }
    boolean vencidaPendiente() {
        if (!p.getBoolean("vencida", false)) return false;
        p.edit().remove("vencida").apply();
        return true;
    }
    void avisarSesionVencida() { p.edit().putBoolean("vencida", true).apply(); }

    private void borrarSesion() {
        synchronized (CANDADO) { borrarSesionSinCandado(); }
    }

    /**
     * This removes both the clear and the sealed "_c" copies, plus label and balance state. It
     * keeps device_id, ya_tuvo_cuenta, vencida and any pending sign-out, so a revocation still to
     * retry survives.
     */
    private void borrarSesionSinCandado() {
        p.edit().remove("access_token").remove("refresh_token").remove("expira").remove("cuenta")
                .remove("negocio_etiqueta").remove("negocio_vinc").remove("estructura_etiqueta")
                .remove("access_token_c").remove("refresh_token_c").remove("cuenta_c")
                .remove("saldo").remove("saldo_ms").remove("recarga_url")
                .remove("recarga_abierta_ms").remove("recarga_saldo_antes")
                .remove("recarga_intentos").commit();
    }

    // Persiste SOLO después de validar la respuesta entera.
    private void guardarSesion(JSONObject r, boolean sesionNueva) throws Fallo {
        for (String k : new String[]{"access_token", "refresh_token", "scope_id"}) {
            if (!OPACO.matcher(r.optString(k)).matches())
                throw new Fallo(0, null); // respuesta fuera de contrato
        }
        int expiraSeg = r.optInt("expires_in", 0);
        if (expiraSeg < 1 || expiraSeg > 600) throw new Fallo(0, null);
        java.util.Map<String, Object> datos;
        Object cuentaObj = r.opt("cuenta");
        java.util.Map<String, String> secretos = new HashMap<>();
        secretos.put("access_token", r.optString("access_token"));
        secretos.put("refresh_token", r.optString("refresh_token"));
        secretos.put("cuenta", cuentaObj == null ? "" : cuentaObj.toString());
        try { datos = Boveda.sellar(LLAVE, secretos); }
        catch (Exception e) { throw new Fallo(0, null); } // Keystore roto: el login falla entero
        datos.put("expira", System.currentTimeMillis() + expiraSeg * 1000L);
        datos.put("ya_tuvo_cuenta", true);
        String negocio = r.isNull("negocio") ? "" : r.optString("negocio", "").trim();
        if (!negocio.isEmpty()) datos.put("negocio_vinc", negocio);
        // The removal list starts with the clear-text names in CIFRADOS, which the sealed copies
        // replace.
        List<String> borrar = new ArrayList<>(Arrays.asList(CIFRADOS));
        borrar.add("vencida"); // una re-autorización termina la vigencia rechazada
        synchronized (CANDADO) {
            String cuentaAnterior = null;
            try { cuentaAnterior = Boveda.leer(alm, LLAVE, "cuenta"); } catch (Exception ignored) {}
            List<String> aBorrar = EtiquetaTspl.negocioAQuitar(sesionNueva,
                    p.getString("negocio_vinc", ""), negocio, cuentaAnterior,
                    cuentaObj == null ? "" : cuentaObj.toString());
            borrar.addAll(aBorrar);
            borrar.addAll(EstructuraEtiqueta.aQuitar(aBorrar));
            // Commit sincronizado: el sello nuevo y el borrado del viejo son una sola transición.
            alm.aplicar(datos, borrar);
            // A new login starts from an empty balance, and only then is the balance in this
            // response applied.
            if (sesionNueva) guardarDatos(Saldo.Datos.VACIO);
            // Un campo extra jamás debe impedir autenticar una sesión ya sellada.
            try { guardarDatos(Saldo.aplicar(datosSaldo(), Json.mapa(r), System.currentTimeMillis())); }
            catch (Exception ignored) {}
        }
    }

    // Revoca el refresh en el servidor; true si ya no hace falta reintentarlo.
    private boolean revocar(String refresh) {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "salir");
        post.put("refresh_token", refresh);
        post.put("device_id", dispositivo());
        try {
            post(ACCESO, post, null, 15);
            return true;
        } catch (Fallo e) {
            return Acceso.revocacionResuelta(e.http > 0 ? e.http : e.status);
        } catch (Exception e) {
            return false;
        }
    }

    static final class Inicio {
        long intervaloMs; // intervalo entre intentos de canje
        long hasta; // momento en que vence la solicitud
        String verifier, solicitud, url;
        String codigo; // código corto para el usuario, en mayúsculas
    }

    /**
     * The challenge is unpadded base64url of SHA-256 over the verifier, which gives 43 symbols for
     * the 32-byte digest. The reply is rejected unless authorize_url has exactly this origin with
     * a 43-symbol solicitud and request_id is present. user_code is optional, but when sent it
     * must pass Acceso.codigoValido.
     */
    Inicio iniciar() throws Exception {
        Inicio s = new Inicio();
        s.verifier = aleatorio(48); // 48 bytes sin relleno = 64 símbolos
        String desafio = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(s.verifier.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "iniciar");
        post.put("challenge", desafio);
        post.put("device_id", dispositivo());
        post.put("label", "Your Phone Is Cash");
        JSONObject r = post(ACCESO, post, null, 15);
        String destino = r.optString("authorize_url");
        if (!r.optBoolean("ok")
                || !destino.matches("https://revisor\\.example/revisor-acceso\\.php\\?solicitud="
                        + "[A-Za-z0-9_-]{43}")
                || r.optString("request_id").isEmpty()) throw new Fallo(0, r);
        if (r.has("user_code")) {
            String crudo = r.optString("user_code", "").trim();
            if (!Acceso.codigoValido(crudo)) throw new Fallo(0, r);
            s.codigo = crudo.toUpperCase(java.util.Locale.ROOT);
        }
        s.url = destino; // página de autorización para el navegador
        s.solicitud = r.optString("request_id");
        // Intervalo acotado a 1..10 s y vigencia a 1..600 s.
        s.intervaloMs = (long) (Math.max(1, Math.min(r.optDouble("interval", 3), 10)) * 1000);
        s.hasta = System.currentTimeMillis()
                + Math.min(600, Math.max(1, r.optInt("expires_in", 600))) * 1000L;
        return s;
    }

    /**
     * false means keep polling. Only classification 2 is rethrown from an error. A session is
     * stored only when a 200 classifies as 0.
     */
    boolean canjear(Inicio s) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "canjear");
        post.put("request_id", s.solicitud);
        post.put("verifier", s.verifier);
        post.put("device_id", dispositivo());
        JSONObject r;
        try {
            r = post(ACCESO, post, null, 15);
        } catch (Fallo e) {
            int recibido = e.http > 0 ? e.http : e.status;
            int resultado = Acceso.clasificarCanje(recibido, false,
                    e.cuerpo != null && e.cuerpo.optBoolean("pendiente"),
                    e.cuerpo != null && e.cuerpo.has("ok"));
            if (resultado == 2) throw e;
            return false;
        }
        if (Acceso.clasificarCanje(200, r.optBoolean("ok"), r.optBoolean("pendiente"), true) != 0) return false;
        guardarSesion(r, true);
        return true;
    }

    // Access token vigente; si vence en menos de 30 s se renueva con el refresh.
    // Serializado para que no haya dos renovaciones a la vez.
    private String token() throws Exception {
        synchronized (CANDADO_TOKEN) { return tokenBloqueado(); }
    }

    private String tokenBloqueado() throws Exception {
        // The 30 s margin means that with expira at now + 20 s the token is renewed instead of
        // reused.
        if (p.getLong("expira", 0) - 30_000L > System.currentTimeMillis()) {
            try { String acceso = Boveda.leer(alm, LLAVE, "access_token");
                if (acceso != null) return acceso; }
            catch (java.security.GeneralSecurityException e) {
                // La llave no permite leer el access: error neutral, sin borrar la sesión.
                throw new Fallo(0, null);
            }
            // Sin access legible: se renueva con el refresh.
        }
        String refresh;
        try { refresh = Boveda.leer(alm, LLAVE, "refresh_token"); }
        catch (java.security.GeneralSecurityException e) {
            throw new Fallo(0, null); // no borrar ni pedir otro login
        }
        // The vencida flag is set only if a sealed refresh still exists. In either case the caller
        // sees a 401.
        if (refresh == null) {
            if (conSesion()) sesionVencida();
            throw new Fallo(401, null);
        }
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "renovar");
        post.put("refresh_token", refresh);
        post.put("device_id", dispositivo());
        try {
            JSONObject r = post(ACCESO, post, null, 15);
            guardarSesion(r, false); // validado y sellado adentro
            return r.optString("access_token");
        } catch (Fallo e) {
            // Only a 4xx that came with a JSON body ends the session. Timeouts, non-JSON replies
            // and replies that fail guardarSesion's checks all carry status 0, so the session is
            // kept and the caller can retry.
            if (e.status >= 400 && e.status < 500) sesionVencida(); // el servidor rechazó el refresh
            throw e;
        }
    }

    /**
     * Order matters here. The sealed refresh and its clear value are both read before borrarSesion
     * removes refresh_token_c. If the read worked but found nothing, there is nothing to revoke.
     * If the key refused the read, the earlier sealed value is stored unchanged for a later retry.
     */
    void salir() {
        String huerfano = alm.leer("refresh_token_c"); // refresh sellado, por si la llave no deja leerlo
        String refreshClaro = null; boolean leido = false;
        try { refreshClaro = Boveda.leer(alm, LLAVE, "refresh_token"); leido = true; }
        catch (Exception e) { /* la llave no dejó leer: solo se usa el refresh sellado previo */ }
        borrarSesion(); // secretos fuera primero
        synchronized (Cuenta.class) {
            // El refresh pendiente de revocar se guarda solo sellado.
            try {
                java.util.Map<String, Object> pendiente = new java.util.HashMap<>();
                if (refreshClaro != null) pendiente.put("salida_pendiente_c",
                        Boveda.cifrar(LLAVE.obtener(), "refresh_token", refreshClaro));
                else if (!leido && huerfano != null) pendiente.put("salida_pendiente_c", huerfano);
                else return; // no hay salida que reintentar
                pendiente.put("salida_desde", System.currentTimeMillis());
                alm.aplicar(pendiente, new ArrayList<>());
            } catch (Exception e) {
                // No se pudo guardar la salida pendiente.
                if (refreshClaro == null) return; // no hay refresh que revocar ahora
            }
            // This runs inside the Cuenta.class lock, so a concurrent reintentarSalida waits for
            // it. If the pending copy could not be saved, this call is the only revocation
            // attempt.
            if (refreshClaro != null && revocar(refreshClaro)) limpiarSalidaPendiente();
        }
    }

    boolean salidaPendiente() {
        return alm.leer("salida_pendiente_c") != null;
    }
    private static long ultimoReintentoSalida = 0L;
    void reintentarSalida() {
        synchronized (Cuenta.class) {
            long ahora = System.currentTimeMillis();
            if (!salidaPendiente()) return;
            // This retries at most once every 60 s. Math.abs also keeps throttling when the clock
            // moved back by less than 60 s. The static field is only touched under Cuenta.class.
            if (ultimoReintentoSalida != 0L && Math.abs(ahora - ultimoReintentoSalida) < 60_000L) return;
            ultimoReintentoSalida = ahora;
            long desde = p.getLong("salida_desde", 0L);
            // SALIDA_MAXIMA_MS is 2,592,000,000 ms. A missing salida_desde reads as 0, so that
            // entry is dropped at once.
            if (desde <= 0L || ahora - desde > SALIDA_MAXIMA_MS) {
                // Sin fecha válida o demasiado vieja: se abandona la salida pendiente.
                limpiarSalidaPendiente();
                return;
            }
            String refresh;
            try {
                refresh = Boveda.descifrar(LLAVE.obtener(), "refresh_token",
                        alm.leer("salida_pendiente_c"));
            } catch (Exception e) {
                // Se conserva para un reintento posterior.
                return;
            }
            // Decryption gave nothing to revoke, so the pending state is dropped instead of
            // retried.
            if (refresh == null) {
                limpiarSalidaPendiente();
                return;
            }
            if (revocar(refresh)) limpiarSalidaPendiente();
        }
    }
    /**
     * All three keys are removed in one synchronous commit.
     */
    private void limpiarSalidaPendiente() {
        p.edit().remove("salida_pendiente").remove("salida_pendiente_c").remove("salida_desde").commit();
    }

    /**
     * A 401 here only clears the session. alta and revision also raise the vencida flag so the
     * user is told.
     */
    JSONObject grados(String marca) throws Exception {
        try {
            return get(CATALOGO + "?recurso=grados&marca=" + java.net.URLEncoder.encode(marca, "UTF-8"),
                    token(), 20);
        } catch (Fallo e) {
            if (e.status == 401) borrarSesion();
            throw e;
        }
    }

    JSONObject listar(long antes) throws Exception { return listar(antes, 50); }
    JSONObject listar(long antes, int limite) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "listar");
        post.put("limite", Integer.toString(limite));
        post.put("cursor", Long.toString(antes));
        return historial(post, 30);
    }
    JSONObject estado(long orderId) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "estado");
        post.put("order_id", Long.toString(orderId));
        return historial(post, 60);
    }

    JSONObject alta(java.util.Map<String, String> post) throws Exception {
        try { return post(ALTA, post, token(), 45); }
        catch (Fallo e) { if (e.status == 401) sesionVencida(); throw e; }
    }

    JSONObject revision(java.util.Map<String, String> post) throws Exception {
        try { return post(REVISION, post, token(), 45); }
        catch (Fallo e) { if (e.status == 401) sesionVencida(); throw e; }
    }

    JSONObject etiqueta(long orderId) throws Exception {
        return etiquetaDe("id=" + orderId);
    }

    JSONObject etiquetaPorIdentidad(String identidad) throws Exception {
        return etiquetaDe("imei=" + java.net.URLEncoder.encode(identidad, "UTF-8"));
    }

    private JSONObject etiquetaDe(String destino) throws Exception {
        try { return get(ETIQUETA + "?" + destino + "&lang=en"
                + "&structure_tokens_v=2", token(), 15); }
        catch (Fallo e) { if (e.status == 401) borrarSesion(); throw e; }
    }

    private JSONObject historial(java.util.Map<String, String> post, int espera) throws Exception {
        // The account is captured before the request. A balance in a reply that arrives after a
        // sign-out or an account switch is then not applied to the new session.
        String cuentaPedida = identidad(); // cuenta a la que se atribuye la respuesta
        try {
            JSONObject r = post(HISTORIAL, post, token(), espera);
            anotarSaldo(r, cuentaPedida);
            return r;
        }
        catch (Fallo e) {
            if (e.status == 401) borrarSesion();
            // Las respuestas de error también pueden traer el saldo.
            else if (e.cuerpo != null) anotarSaldo(e.cuerpo, cuentaPedida);
            throw e;
        }
    }

    // Saldo local: la lógica vive en Saldo; aquí solo se lee y se guarda.
    private Saldo.Datos datosSaldo() {
        try {
            String url = p.getString("recarga_url", null);
            return new Saldo.Datos(Saldo.importe(p.getString("saldo", null)),
                    p.getLong("saldo_ms", 0),
                    url == null || !Saldo.urlPermitida(url) ? null : url,
                    p.getLong("recarga_abierta_ms", 0),
                    Saldo.importe(p.getString("recarga_saldo_antes", null)),
                    p.getInt("recarga_intentos", 0));
        } catch (ClassCastException e) { return Saldo.Datos.VACIO; }
    }
    private void guardarDatos(Saldo.Datos s) {
        SharedPreferences.Editor ed = p.edit();
        if (s.saldo == null) ed.remove("saldo").remove("saldo_ms");
        else ed.putString("saldo", Saldo.monto(s.saldo)).putLong("saldo_ms", s.saldoMs);
        if (s.url == null) ed.remove("recarga_url");
        else ed.putString("recarga_url", s.url);
        if (s.abiertaMs <= 0) {
            ed.remove("recarga_abierta_ms").remove("recarga_saldo_antes").remove("recarga_intentos");
        } else {
            ed.putLong("recarga_abierta_ms", s.abiertaMs).putInt("recarga_intentos", s.intentos);
            if (s.saldoAntes == null) ed.remove("recarga_saldo_antes");
            else ed.putString("recarga_saldo_antes", Saldo.monto(s.saldoAntes));
        }
        ed.commit();
    }

    // Aplica el saldo de una respuesta solo si sigue siendo la misma cuenta que la pidió.
    void anotarSaldo(JSONObject r, String cuentaPedida) {
        if (r == null || cuentaPedida == null) return;
        try {
            // Leer-mezclar-guardar bajo el candado para que dos hilos no se pisen.
            Map<String, Object> recibido = Json.mapa(r);
            synchronized (CANDADO) {
                if (!conSesion() || !EtiquetaTspl.mismaCuenta(cuentaPedida, identidad())) return;
                guardarDatos(Saldo.aplicar(datosSaldo(), recibido, System.currentTimeMillis()));
            }
        } catch (Exception ignorada) { }
    }
    Saldo.Vista saldoVista() { return Saldo.vista(conSesion(), datosSaldo()); }
    // Aviso de la tarjeta con su enlace revalidado, o null.
    Saldo.Aviso avisoTarjeta() { return Saldo.avisoVista(conSesion(), datosSaldo()); }
    // Registra que el usuario abrió la recarga.
    void recargaAbierta() {
        synchronized (CANDADO) {
            if (conSesion()) guardarDatos(Saldo.abrioRecarga(datosSaldo(), System.currentTimeMillis()));
        }
    }
    // Refresca el saldo en segundo plano (listar con límite 1) cuando Saldo lo pide.
    void refrescarSaldoSiHaceFalta(Runnable alActualizar) {
        long ahora = System.currentTimeMillis();
        Saldo.Datos datos = datosSaldo();
        if (!Saldo.debeRefrescar(conSesion(), datos, ahora, ultimoRefresco)
                || !REFRESCANDO.compareAndSet(false, true)) return;
        ultimoRefresco = ahora;
        boolean recargaPendiente = Saldo.pendienteRecarga(datos, ahora);
        new Thread(() -> {
            try {
                boolean listo = false;
                try {
                    listar(0, 1);
                    listo = true;
                } catch (Exception ignorada) { }
                // Con una recarga pendiente, se anota el intento tras el refresco.
                if (listo && recargaPendiente) {
                    synchronized (CANDADO) {
                        if (conSesion()) guardarDatos(Saldo.trasRefresco(datosSaldo()));
                    }
                }
                if (alActualizar != null) alActualizar.run();
            } finally {
                // Un fallo no deja la app sin refresco futuro.
                REFRESCANDO.set(false);
            }
        }, "saldo-refrescar").start();
    }

    JSONObject cotizar(String imei) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "cotizar");
        post.put("imei", imei);
        return historial(post, 30);
    }
    JSONObject consultar(String imei, String precio) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "consultar");
        post.put("imei", imei);
        post.put("precio", precio);
        return comprando(post);
    }
    JSONObject cotizarMarca(String imei, String marca) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "cotizar");
        post.put("imei", imei);
        post.put("marca", marca);
        return historial(post, 30);
    }
    JSONObject consultarServicio(String imei, String marca, String servicio, String precio) throws Exception {
        java.util.Map<String, String> post = new java.util.LinkedHashMap<>();
        post.put("accion", "consultar");
        post.put("imei", imei);
        post.put("marca", marca);
        post.put("servicio", servicio);
        post.put("precio", precio);
        return comprando(post);
    }
    // Consulta que puede cobrar: si la respuesta no trae el saldo, el local se olvida.
    private JSONObject comprando(java.util.Map<String, String> post) throws Exception {
        String cuentaPedida = identidad();
        try {
            JSONObject r = historial(post, 90);
            if (!r.has("saldo")) saldoCambio(cuentaPedida);
            return r;
        }
        catch (Fallo e) {
            // Salvo los errores sin cobro, un error sin saldo también invalida el local.
            boolean impago = Samsung.sinCobro(e.status, e.codigo());
            boolean conSaldo = e.cuerpo != null && e.cuerpo.has("saldo");
            if (!impago && !conSaldo) saldoCambio(cuentaPedida);
            throw e;
        }
    }
    // Olvida el saldo local de la cuenta y pide uno nuevo en segundo plano.
    private void saldoCambio(String cuentaPedida) {
        if (cuentaPedida == null) return;
        synchronized (CANDADO) {
            if (conSesion() && EtiquetaTspl.mismaCuenta(cuentaPedida, identidad()))
                guardarDatos(Saldo.olvidarSaldo(datosSaldo()));
        }
        new Thread(() -> {
            try { listar(0, 1); } catch (Exception ignorada) { }
        }, "saldo-tras-compra").start();
    }

    /**
     * Fields are sent in the map's iteration order, form-urlencoded as UTF-8. Any failure other
     * than a Fallo, including a timeout or a TLS error, becomes Fallo(0), which never clears the
     * session.
     */
    private static JSONObject post(String url, java.util.Map<String, String> post, String token, int espera) throws Exception {
        StringBuilder b = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : post.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false); // otro origen no debe recibir el Authorization
            c.setConnectTimeout(15_000);
            // espera is given in seconds; the connect timeout is fixed at 15 s.
            c.setReadTimeout(espera * 1000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "revisor-iphone-sinroot/0.6");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            byte[] cuerpo = b.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(cuerpo); }
            return respuesta(c);
        } catch (Fallo f) {
            throw f;
        } catch (Exception e) {
            throw new Fallo(0, null); // timeout/TLS/desconexión NO son "sesión inválida": neutral
        } finally { c.disconnect(); }
    }

    private static JSONObject get(String url, String token, int espera) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(espera * 1000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "revisor-iphone-sinroot/0.6");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            return respuesta(c);
        } catch (Fallo f) { throw f; }
        catch (Exception e) { throw new Fallo(0, null); }
        finally { c.disconnect(); }
    }

    // Tamaño máximo del cuerpo de respuesta que se lee.
    private static final int MAX_CUERPO_ACCESO = 2_000_000;

    /**
     * A body larger than MAX_CUERPO_ACCESO bytes throws with the received status and leaves http
     * at 0. An error reply without a stream ends with an empty crudo and status 0.
     */
    private static JSONObject respuesta(HttpsURLConnection c) throws Exception {
        int status = c.getResponseCode();
        JSONObject cuerpo = null;
        String crudo = "";
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            try (InputStream entrada = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] bloque = new byte[8192];
                int leido;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((leido = entrada.read(bloque)) > 0) {
                    bytes.write(bloque, 0, leido);
                    if (bytes.size() > MAX_CUERPO_ACCESO) throw new Fallo(status, null);
                }
                crudo = bytes.toString("UTF-8");
                try { cuerpo = new JSONObject(crudo); } catch (Exception parseo) { cuerpo = null; }
            }
        }
        // Only a 200 with a JSON object body succeeds. Without JSON the Fallo gets status 0 and
        // the real code goes only in http. Because of that, a 401 or other 4xx page that is not
        // JSON never clears the session in callers that test status.
        if (status != 200 || cuerpo == null)
            { Fallo f = new Fallo(cuerpo == null ? 0 : status, cuerpo); // sin JSON el status queda neutral
                f.http = status; // código HTTP real
                f.crudo = crudo.length() > 4000 ? crudo.substring(0, 4000) : crudo; // cuerpo recortado para diagnóstico
                throw f; }
        return cuerpo;
    }

    /**
     * This produces unpadded base64url: 32 bytes give 43 symbols and 48 bytes give 64.
     */
    private static String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
