/*
 * Builds the ordered field map for a device label from a locally stored record (ficha), prints it,
 * and records whether the device was bought. etiqueta reads the ficha's datos, IMEI report and
 * diagnostics; completarConCuenta layers the account's label data on top; imprimir and enviar
 * fetch that data on a background thread, add the QR link and hand the map to Impresora. The
 * purchase flow runs alDesconectar → preguntarCompra → guardarCompra → registrar, and each step
 * writes to Historial before the next starts. Static state shared across screens tracks IMEI
 * checks per ficha key (CHEQUEOS, PENDIENTES) and weakly holds the visible printer-status
 * TextView.
 */
package cash.yourphone.revision.sinroot.poc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Etiqueta de la ficha, impresión y registro en el historial/inventario. */
final class Ficha {
    private Ficha() {}

    // Nombre en inglés de cada pieza del diagnóstico, por su id.
    static final java.util.Map<String, String> PIEZAS_EN = new java.util.LinkedHashMap<>();
    static {
        String[] p = {"bateria", "Battery", "pantalla", "Display",
            "camaras", "Camera modules", "camara_principal", "Main camera",
            "camara_tele", "Telephoto", "camara_ultra", "Ultra wide",
            "camara_frontal", "Front camera", "face_id", "Face ID",
            "face_id_ir", "IR camera", "face_id_proyector", "Dot projector",
            "lidar", "LiDAR", "placa", "Logic board",
            "cristal_trasero", "Back glass", "touch_id", "Touch ID"};
        // The table is read in pairs: even index is the part id, odd index its English name, so
        // its length must stay even.
        for (int index = 0; index < p.length; index += 2) PIEZAS_EN.put(p[index], p[index + 1]);
    }

    /**
     * Campos para la etiqueta a partir de la ficha local. Los equipos Samsung
     * usan su propia etiqueta ({@link Samsung#etiqueta}).
     */
    static Map<String, String> etiqueta(JSONObject ficha) {
        // Starts from every datos entry, then overwrites or adds derived keys, so a datos key with
        // the same name as a derived one loses its value.
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject d = ficha.optJSONObject("datos");
        // Devices that Samsung.esSamsung recognizes return here with a separate map, and none of
        // the steps below run for them.
        if (d != null && Samsung.esSamsung(Json.textos(d))) {
            return Samsung.etiqueta(
                Json.textos(d),
                Json.textos(ficha.optJSONObject("informe_imei") != null
                    ? ficha.optJSONObject("informe_imei").optJSONObject("campos") : null),
                ficha.optString("costo", ""), idInventario(ficha));
        }
        if (d != null) {
            // Every datos value is copied as optString text, so numbers and booleans arrive as
            // their string form.
            Iterator<String> claves = d.keys();
            while (claves.hasNext()) {
                String k = claves.next();
                m.put(k, d.optString(k));
            }
        }
        String color = ficha.optString("color", "");
        // The stored color is translated through Fotos.nombreColor; with no color the ColorNombre
        // key is left out.
        if (!color.isEmpty()) m.put("ColorNombre", Fotos.nombreColor(color));
        // Operadora is always set; with no IMEI report it holds SIN_CHEQUEO.
        m.put("Operadora", operadora(ficha.optJSONObject("informe_imei"))); // lo que indique el IMEI
        String costo = ficha.optString("costo", "");   // lo que el usuario pagó
        if (!costo.isEmpty()) m.put("Costo", costo);
        long idInv = idInventario(ficha);
        if (idInv > 0) m.put("Interno", String.valueOf(idInv)); // id de inventario de la cuenta
        // Referencias del informe IMEI.
        JSONObject rep = ficha.optJSONObject("informe_imei");
        JSONObject rc = rep == null ? null : rep.optJSONObject("campos");
        // Key matching is on the lowercased report key, so a key "FMI Status" matches the pattern
        // and its value, cut to 20 characters, becomes iCloudLock.
        poner(m, "iCloudLock", campoInforme(rc, "icloud|fmi|find my", 20));
        poner(m, "Blacklist", campoInforme(rc, "blacklist", 20));
        poner(m, "SIM", campoInforme(rc, "sim-lock|simlock|sim lock", 28));
        poner(m, "MDMCheck", campoInforme(rc, "mdm", 20));
        poner(m, "Resumen", campoInforme(rc, "summary|overall", 28));
        // Find My: "ON", "OFF" o se omite el campo.
        String findMy = d == null ? "" : d.optString("iCloud", "");
        if (findMy.equals("Activo"))            findMy = "ON";
        else if (findMy.equals("Desactivado"))  findMy = "OFF";
        else                                    findMy = "";
        poner(m, "FindMy", findMy);
        JSONObject dg = ficha.optJSONObject("diagnostico");
        if (dg != null) {
            // poner drops an empty mdmCable result, so an unknown MDM verdict adds no key.
            poner(m, "MDM", mdmCable(dg));
            // Piezas: cuántas se leyeron, cuántas con aviso y las reparadas (máx. 40 caracteres).
            JSONArray pz = dg.optJSONArray("piezas");
            // Part counts are added only when the diagnostic says the repair report was read and
            // the parts list has at least one entry.
            if (dg.optBoolean("informe_reparaciones", false) && pz != null && pz.length() > 0) {
                int avisos = 0;
                java.util.List<String> reparadas = new java.util.ArrayList<>();
                for (int index = 0; index < pz.length(); index++) {
                    JSONObject x = pz.optJSONObject(index);
                    // Null entries are skipped for warnings and repairs but still counted in
                    // PiezasLeidas, which uses the raw array length.
                    if (x == null) continue;
                    if (x.optBoolean("incidencia")) avisos++;
                    if (x.optBoolean("reparacion"))
                        reparadas.add(PIEZAS_EN.getOrDefault(x.optString("id"), x.optString("nombre")));
                }
                m.put("PiezasLeidas", String.valueOf(pz.length()));
                m.put("PiezasAvisos", String.valueOf(avisos));
                String nombres = reparadas.isEmpty() ? "none" : String.join(", ", reparadas);
                // A joined list longer than 40 characters is cut hard at 40, even mid-word.
                if (nombres.length() > 40) nombres = nombres.substring(0, 40);
                m.put("Reparaciones", nombres);
            }
        }
        if (d != null && !Apple.categoriaLocalFiable(Json.textos(d)).isEmpty()) m.put("_unlocked", "1"); // marcador interno
        return m;
    }

    private static void poner(Map<String,String> m, String clave, String v) {
        // Null and empty values are ignored, so a blank result never replaces a key already in the
        // map.
        if (v != null && !v.isEmpty()) m.put(clave, v);
    }

    /**
     * Estado de supervisión/MDM leído por cable, en inglés para la etiqueta.
     * Si el cable no dio supervisión ni perfiles, se traduce el veredicto
     * local del campo "mdm"; uno desconocido deja el campo vacío.
     */
    static String mdmCable(JSONObject dg) {
        // An mdm_estado of "si" wins over everything else and yields ENROLLED.
        if ("si".equals(dg.optString("mdm_estado", ""))) return "ENROLLED";
        // A key that is present but JSON null counts as absent here.
        boolean sup = dg.has("supervisado") && !dg.isNull("supervisado");
        boolean perf = dg.has("perfiles") && !dg.isNull("perfiles");
        if (!sup && !perf) {
            // Reached only when the cable gave neither supervision nor profile count; the local
            // Spanish verdict is translated, and any other text gives "".
            return switch (dg.optString("mdm", "")) {
                case "Supervisión detectada" -> "supervised";
                case "Perfiles presentes"    -> "profiles present";
                case "Sin indicios locales"  -> "not supervised, 0 profiles";
                default -> "";
            };
        }
        // Example: supervisado true and perfiles 2 give "supervised" and "2 profiles", joined as
        // "supervised, 2 profiles"; perfiles alone at 0 gives "0 profiles".
        String base = sup ? (dg.optBoolean("supervisado") ? "supervised" : "not supervised") : "";
        String extra = perf ? dg.optInt("perfiles") + " profiles" : "";
        return unirEstado(base, extra);
    }

    private static String unirEstado(String base, String extra) {
        // Joins two optional parts with ", " and returns whichever one is non-empty when the other
        // is empty.
        if (base.isEmpty()) return extra;
        if (extra.isEmpty()) return base;
        return base + ", " + extra;
    }

    /** Primer campo del informe cuya clave casa el patrón, acotado para el ancho. */
    static String campoInforme(JSONObject campos, String patron, int max) {
        // A null report yields "" so callers can pass an absent campos object without checking.
        if (campos == null) return "";
        Iterator<String> claves = campos.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            // The pattern is inserted into a regex, so its "|" act as alternatives; the first key
            // in iteration order that matches wins.
            if (!k.toLowerCase(java.util.Locale.ROOT).matches(".*(" + patron + ").*")) continue;
            String v = campos.isNull(k) ? "" : campos.optString(k, "").trim();
            // Returns on the first match even when its value is empty or null, so a later matching
            // key is never consulted.
            return v.length() > max ? v.substring(0, max) : v;
        }
        return "";
    }

    /**
     * Enriquece la etiqueta con los datos de la cuenta: IMEI del informe,
     * campos del item, línea y SIM de la operadora, estructura, MDM corto y
     * garantía.
     */
    static Map<String, String> completarConCuenta(Map<String, String> m, JSONObject cuenta, JSONObject ficha) {
        // carrier_line is passed only when it is a real boolean and sim_carrier only when it is a
        // string; other types become null.
        Object carrierLine = cuenta == null ? null : cuenta.opt("carrier_line");
        Object simCarrier = cuenta == null ? null : cuenta.opt("sim_carrier");
        // Read inside out: report IMEI first, then completarBase, operator line, SIM carrier with
        // the account category, and finally structure, short MDM and warranty.
        return conEstructuraYMdm(
            EtiquetaTspl.conSimCarrier(
                EtiquetaTspl.conLineaOperadora(completarBase(EtiquetaTspl.conImeiInforme(m, imeiDelInforme(ficha)), cuenta, ficha),
                    carrierLine instanceof Boolean b ? b : null),
                simCarrier instanceof String s ? s : null,
                categoriaSaaSDe(cuenta)),
            cuenta);
    }

    /** El IMEI que trae el informe de la ficha, o "" si no lo trae. */
    static String imeiDelInforme(JSONObject ficha) {
        // A top-level imei in the report takes priority over the campos entries.
        JSONObject rep = ficha == null ? null : ficha.optJSONObject("informe_imei");
        if (rep == null) return "";
        String directo = rep.optString("imei", "");
        if (!directo.isEmpty()) return directo;
        JSONObject campos = rep.optJSONObject("campos");
        if (campos == null) return "";
        Iterator<String> claves = campos.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            // The key must equal "imei" ignoring case and surrounding spaces, so "IMEI " matches
            // but "IMEI2" does not.
            if (k.trim().equalsIgnoreCase("imei") && !campos.isNull(k))
                return campos.optString(k, "");
        }
        return "";
    }

    /**
     * Estructura de la etiqueta ({@link EstructuraEtiqueta}), MDM corto
     * ({@link EtiquetaTspl#conMdmCorto}) y garantía, según lo que mande la cuenta.
     */
    private static Map<String, String> conEstructuraYMdm(Map<String, String> m, JSONObject cuenta) {
        // Without account data the map is returned untouched.
        if (cuenta == null) return m;
        Object recibida = cuenta.opt("structure");
        // A structure sent as JSON null counts as not sent.
        boolean trae = recibida != null && recibida != JSONObject.NULL;
        // EstructuraEtiqueta.decidir receives whether a structure came and its text; estado 0
        // means nothing is written.
        EstructuraEtiqueta.Decision decision = EstructuraEtiqueta.decidir(trae, trae ? recibida.toString() : null);
        if (decision.estado != 0) {
            // The put goes into a fresh copy so the map received from the caller is not changed.
            m = new java.util.LinkedHashMap<>(m);
            m.put("_estructura", decision.texto);
        }
        Object mdmShort = cuenta.opt("mdm_short");
        // The has flag lets conMdmCorto tell a key sent as null or non-string from a key that was
        // not sent at all.
        m = EtiquetaTspl.conMdmCorto(m, mdmShort instanceof String s ? s : null, cuenta.has("mdm_short"));
        JSONObject w = cuenta.optJSONObject("warranty");
        // Null status or until become ""; expired defaults to false and print to true when
        // missing.
        return w == null ? m : EtiquetaTspl.conGarantia(m,
            w.isNull("status") ? "" : w.optString("status", ""),
            w.isNull("until") ? "" : w.optString("until", ""),
            w.optBoolean("expired", false),
            w.optBoolean("print", true));
    }

    private static String categoriaSaaSDe(JSONObject cuenta) {
        JSONObject item = cuenta == null ? null : cuenta.optJSONObject("item");
        // A missing item or a null category both give "".
        return item == null || item.isNull("category") ? "" : item.optString("category", "").trim();
    }

    private static Map<String, String> completarBase(Map<String, String> entrada, JSONObject cuenta, JSONObject ficha) {
        // An empty business name is treated the same as a missing or null one.
        JSONObject item = cuenta == null ? null : cuenta.optJSONObject("item");
        String negocio = cuenta != null && !cuenta.isNull("business") ? cuenta.optString("business", "").trim() : "";
        if (item == null) {
            // With no item and no business the same map instance goes back; every other path works
            // on a copy.
            if (negocio.isEmpty()) return entrada;
            Map<String, String> m = new LinkedHashMap<>(entrada);
            m.put("_negocio", negocio);
            return m;
        }
        Map<String, String> m = new LinkedHashMap<>(entrada);
        if (!negocio.isEmpty()) m.put("_negocio", negocio);
        String grado = item.isNull("grade") ? "" : item.optString("grade", "").trim();
        // The account grade is trimmed and capped at 20 characters.
        if (!grado.isEmpty()) m.put("Grado", grado.length() > 20 ? grado.substring(0, 20) : grado);
        String colorCuenta = item.isNull("color") ? "" : item.optString("color", "").trim();
        // The account color is used only when neither ColorNombre nor ColorElegido already has a
        // value, and is capped at 24 characters.
        if (m.getOrDefault("ColorNombre", "").isEmpty() && m.getOrDefault("ColorElegido", "").isEmpty()
                && !colorCuenta.isEmpty())
            m.put("ColorNombre", colorCuenta.length() > 24 ? colorCuenta.substring(0, 24) : colorCuenta);
        m = EtiquetaTspl.conCategoriaSaaS(m, item.isNull("category") ? "" : item.optString("category", "").trim());
        // The device is handled as Samsung if etiqueta already marked it or the account category
        // says so, ignoring case.
        boolean samsung = m.containsKey("_samsung") || "samsung".equalsIgnoreCase(item.optString("category", ""));
        JSONObject r = item.optJSONObject("report");
        if (samsung) {
            Map<String, String> sm = Json.textos(r);
            m.put("_samsung", "1");
            // Each Samsung report field fills only a blank key, so values already on the map win
            // over the account report.
            if (m.getOrDefault("Knox", "").isEmpty()) {
                poner(m, "Knox", Samsung.knoxGuard(sm));
            }
            if (m.getOrDefault("Blacklist", "").isEmpty()) {
                poner(m, "Blacklist", Samsung.listaNegra(sm));
            }
            if (m.getOrDefault("Operadora", "").isEmpty()) {
                poner(m, "Operadora", Samsung.operadoraVenta(sm));
            }
            String danos = texto(item.opt("damages"));
            if (!danos.isEmpty()) m.put("Danos", danos.length() > 40 ? danos.substring(0, 40) : danos);
        } else {
            // The same patterns and widths etiqueta uses; here they read the account item's report
            // and fill only keys the local report left blank.
            String[][] refs = {
                {"iCloudLock", "icloud|fmi|find my", "20"},
                {"Blacklist", "blacklist", "20"},
                {"SIM", "sim-lock|simlock|sim lock", "28"},
                {"MDMCheck", "mdm", "20"},
                {"Resumen", "summary|overall", "28"}
            };
            for (String[] ref : refs) {
                if (m.getOrDefault(ref[0], "").isEmpty()) {
                    poner(m, ref[0], campoInforme(r, ref[1], Integer.parseInt(ref[2])));
                }
            }
            // The key is written whenever the item has carrier_company, even as "" for JSON null,
            // so later steps can tell "sent empty" from "not sent".
            if (item.has("carrier_company")) {
                m.put("_carrierCompany", item.isNull("carrier_company") ? "" : item.optString("carrier_company", ""));
            }
            JSONObject resueltos = item.optJSONObject("resolved");
            JSONObject carrier = resueltos == null ? null : resueltos.optJSONObject("carrier");
            // Collects the server's resolved carrier, with timestamps turned into epoch
            // milliseconds, for EtiquetaTspl.conOperadoraResuelta.
            if (carrier != null) {
                Map<String, String> resuelta = new LinkedHashMap<>();
                resuelta.put("value", carrier.isNull("value") ? "" : carrier.optString("value", ""));
                resuelta.put("label", carrier.isNull("label") ? "" : carrier.optString("label", ""));
                resuelta.put("source", carrier.isNull("source") ? "" : carrier.optString("source", ""));
                resuelta.put("company", carrier.isNull("company") ? "" : carrier.optString("company", ""));
                if (carrier.optBoolean("legacy", false)) resuelta.put("legacy", "1");
                JSONObject pending = carrier.optJSONObject("pending");
                if (pending != null) {
                    resuelta.put("pendingValue", pending.isNull("value") ? "" : pending.optString("value", ""));
                    resuelta.put("pendingLabel", pending.isNull("label") ? "" : pending.optString("label", ""));
                    resuelta.put("pendingCompany", pending.isNull("company") ? "" : pending.optString("company", ""));
                }
                resuelta.put("imei", item.isNull("imei") ? "" : item.optString("imei", ""));
                resuelta.put("blacklist", valorResuelto(resueltos, "blacklist"));
                // A missing or unparsable blacklist time becomes "0" through msUtc.
                resuelta.put("blacklistAt", String.valueOf(msUtc(atResuelto(resueltos, "blacklist"))));
                resuelta.put("at", carrier.isNull("at") ? "" : String.valueOf(msUtc(carrier.optString("at", ""))));
                resuelta.put("checkMs", String.valueOf(msChequeoLocal(ficha)));
                m = EtiquetaTspl.conOperadoraResuelta(m, resuelta);
            }
            // Applied after the resolved carrier so it sees the map that step produced.
            m = EtiquetaTspl.conCompaniaDelServidor(m);
            String danos = texto(item.opt("damages"));
            if (!danos.isEmpty()) m.put("Danos", danos.length() > 40 ? danos.substring(0, 40) : danos);
            // Gathers raw item values and per-field timestamps for
            // EtiquetaTspl.conCamposResueltos.
            Map<String, String> contrato = new LinkedHashMap<>();
            contrato.put("imei", item.isNull("imei") ? "" : item.optString("imei", ""));
            contrato.put("model", item.isNull("model") ? "" : item.optString("model", ""));
            contrato.put("color", colorCuenta);
            contrato.put("grade", grado);
            contrato.put("damages", danos);
            // Each field adds two entries, for example battery and batteryAt, with the time in
            // milliseconds or 0.
            for (String campo : new String[]{"battery", "cycles", "ios", "serial", "icloud", "blacklist"}) {
                contrato.put(campo, valorResuelto(resueltos, campo));
                contrato.put(campo + "At", String.valueOf(msUtc(atResuelto(resueltos, campo))));
            }
            // cableMs is the ficha's last cable reading time; checkMs the local IMEI check time.
            contrato.put("cableMs", String.valueOf(ficha == null ? 0L : ficha.optLong("ultima_ms", 0L)));
            contrato.put("checkMs", String.valueOf(msChequeoLocal(ficha)));
            JSONObject lectura = ficha == null ? null : ficha.optJSONObject("lectura_envio");
            // pendiente is set when a send-reading record exists and its estado is neither
            // "enviada" nor "v1".
            if (lectura != null && !"enviada".equals(lectura.optString("estado", ""))
                    && !"v1".equals(lectura.optString("estado", ""))) contrato.put("pendiente", "1");
            m = EtiquetaTspl.conCamposResueltos(m, contrato);
        }
        // The item id fills Interno only when the ficha had no inventory id of its own.
        if (!m.containsKey("Interno") && item.optLong("id", 0L) > 0)
            m.put("Interno", String.valueOf(item.optLong("id")));
        return m;
    }

    static Map<String, String> vistaCuenta(JSONObject ficha, JSONObject cuenta) {
        // Same result the print path builds: local label first, then account data on top.
        return completarConCuenta(etiqueta(ficha), cuenta, ficha);
    }

    private static String atResuelto(JSONObject resueltos, String campo) {
        JSONObject obj = resueltos == null ? null : resueltos.optJSONObject(campo);
        // Returns "" for a missing field object or a null at, which msUtc later turns into 0.
        return obj == null || obj.isNull("at") ? "" : obj.optString("at", "");
    }

    static long msUtc(String f) {
        // Parses a "yyyy-MM-dd HH:mm" text as UTC; failures give 0.
        return msFecha(f, TimeZone.getTimeZone("UTC"));
    }

    private static long msFecha(String f, TimeZone zona) {
        if (f == null) return 0;
        f = f.trim();
        // Texts shorter than 16 characters cannot hold date plus hour and minute, so they give 0.
        if (f.length() < 16) return 0;
        try {
            // A new formatter per call, since SimpleDateFormat keeps mutable state and is not
            // thread-safe; non-lenient rejects values like minute 61.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            s.setTimeZone(zona);
            s.setLenient(false);
            // Only the first 16 characters are parsed, so seconds and any suffix are ignored.
            return s.parse(f.substring(0, 16)).getTime();
        } catch (Exception e) { return 0; }
    }

    static long msChequeoLocal(JSONObject ficha) {
        JSONObject rep = ficha == null ? null : ficha.optJSONObject("informe_imei");
        String fecha = rep == null ? "" : rep.optString("fecha", "");
        // The same text is read as UTC and as device time and the later instant is kept; on a
        // device five hours behind UTC, the device reading is five hours later and wins.
        long utc = msFecha(fecha, TimeZone.getTimeZone("UTC"));
        long local = msFecha(fecha, TimeZone.getDefault());
        return Math.max(utc, local);
    }

    private static String valorResuelto(JSONObject resueltos, String campo) {
        JSONObject obj = resueltos == null ? null : resueltos.optJSONObject(campo);
        // Returns "" for a missing field object or a null value.
        if (obj == null || obj.isNull("value")) return "";
        Object value = obj.opt("value");
        // Nested objects or arrays are not printable values and give "".
        if (value instanceof JSONObject || value instanceof JSONArray) return "";
        return String.valueOf(value).trim();
    }

    /**
     * Operadora a imprimir según el informe: "Unlocked", "Locked (operador)",
     * el texto del campo si no dice ni una cosa ni otra, o "Check available"
     * si el informe no trae SIM-Lock ni operador.
     */
    static String operadora(JSONObject informe) {
        // With no SIM-lock or carrier key in the report the result is SIN_CHEQUEO.
        JSONObject campos = informe == null ? null : informe.optJSONObject("campos");
        String[] partes = partesSim(campos);
        if (partes == null)                    return SIN_CHEQUEO;
        String[] sl = simlock(campos);
        // When the text says neither locked nor unlocked, the raw field text is printed as is.
        if (sl == null)                        return partes[0].trim();
        if (sl[0].equals("Liberado"))          return "Unlocked";
        // A carrier name longer than 24 characters is cut to 24 and trimmed; an empty one gives
        // plain "Locked".
        return "Locked" + (sl[1].isEmpty() ? "" : " (" + (sl[1].length() > 24 ? sl[1].substring(0, 24).trim() : sl[1]) + ")");
    }

    /** Campos de operador/SIM del informe; null si no traen candado SIM. */
    private static String[] partesSim(JSONObject campos) {
        // No report fields means no SIM data, the same as a report without those keys.
        if (campos == null) return null;
        String simLock = null, carrier = null;
        Iterator<String> claves = campos.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            String kl = k.toLowerCase(java.util.Locale.ROOT);
            // The first key matching each pattern wins; because of the else-if, a key already
            // taken as SIM-lock is never read as carrier.
            if (simLock == null && kl.matches(".*sim.?lock.*"))           simLock = campos.optString(k);
            else if (carrier == null && kl.matches(".*(locked carrier|carrier).*")) carrier = campos.optString(k);
        }
        // "4 - ATT" -> "ATT": se quita el código numérico delante del nombre.
        String nombre = carrier == null ? "" : carrier.replaceFirst("^\\s*[0-9]+\\s*-\\s*", "").trim();
        // The SIM-lock value is preferred; the carrier text is used only when no SIM-lock key
        // exists.
        String valor = simLock != null ? simLock : (carrier == null ? null : carrier);
        // A blank chosen value counts as no data, so callers get null.
        return (valor == null || valor.trim().isEmpty()) ? null : new String[]{valor, nombre};
    }

    /**
     * Normaliza la respuesta a un estado de etiqueta: {"Liberado"} o
     * {"Bloqueado", operador}; null si el informe no dijo nada. Ojo: "Unlocked"
     * contiene "lock" — se revisa desbloqueo ANTES que bloqueo.
     */
    static String[] simlock(JSONObject campos) {
        // Works on the same text partesSim chose, SIM-lock first.
        String[] partes = partesSim(campos);
        if (partes == null) return null;
        String op = partes[0].toLowerCase(java.util.Locale.ROOT);
        // Text containing "unlock" that liberadoAfirmado rejects still contains "lock" and falls
        // through to Bloqueado.
        if (op.contains("unlock") && EtiquetaTspl.liberadoAfirmado(op)) return new String[]{"Liberado", ""};
        if (op.contains("lock")) {
            String carrier = EtiquetaTspl.limpiarCompania(partes[1]);
            // A cleaned carrier that itself mentions "lock" is dropped so the label does not print
            // lock text as an operator name.
            if (carrier.isEmpty() || carrier.toLowerCase(java.util.Locale.ROOT).contains("lock")) carrier = "";
            return new String[]{"Bloqueado", carrier};
        }
        return null;
    }

    /** Resumen de 1 línea del informe para mostrar en la lista del historial. */
    static String resumenInforme(JSONObject rep) {
        // With no report the history line is empty.
        if (rep == null) return "";
        String[][] refs = {
            {"blacklist", "Blacklist"},
            {"sim-lock|simlock|sim lock", "SIM"},
            {"locked carrier|carrier", "Operador"},
            {"icloud|fmi|find my", "iCloud"},
        };
        List<String> partes = new ArrayList<>();
        // The four references are tried in fixed order, so the output order is blacklist, SIM,
        // operator, lock, as in "Blacklist Clean · SIM Unlocked".
        for (String[] r : refs) {
            Iterator<String> claves = rep.keys();
            while (claves.hasNext()) {
                String k = claves.next();
                if (!k.toLowerCase(java.util.Locale.ROOT).matches(".*(" + r[0] + ").*")) continue;
                String v = rep.optString(k).trim();
                // Values longer than 28 characters are cut to 28 and get an ellipsis.
                if (v.length() > 28) v = v.substring(0, 28) + "…";
                if (!v.isEmpty()) partes.add(r[1] + " " + v);
                // Only the first matching key per reference is looked at; if its value is empty,
                // that reference adds nothing.
                break;
            }
        }
        return String.join(" · ", partes);
    }

    /**
     * Normaliza un precio a "$440" / "$440.50"; null si no es un número
     * positivo menor de un millón.
     */
    static String dinero(String texto) {
        // Parsing errors and a null text both end in the catch and return null.
        try {
            // Commas become dots and everything but digits and dots is removed, so "$ 440.5"
            // parses as 440.5.
            double d = Double.parseDouble(texto.replace(",", ".").replaceAll("[^0-9.]", ""));
            if (d <= 0 || d >= 1_000_000) return null;
            // Whole amounts print without decimals and with US grouping (2500 gives "$2,500");
            // others get two decimals (440.5 gives "$440.50").
            return "$" + (d == Math.rint(d)
                ? String.format(Locale.US, "%,.0f", d)
                : String.format(Locale.US, "%,.2f", d));
        } catch (Exception e) { return null; }
    }

    private static EditText campoPrecio(Activity a, String inicial) {
        // Numeric keyboard with decimal point, used by both the purchase and print price dialogs.
        EditText in = new EditText(a);
        in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        in.setHint(Idioma.t("Precio en USD"));
        in.setTextColor(Dialogos.colorTexto(a));
        in.setHintTextColor(Dialogos.colorHint(a));
        in.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The stored price is stripped to digits and dots, so "$440.50" shows as "440.50".
        if (inicial != null) in.setText(inicial.replaceAll("[^0-9.]", ""));
        return in;
    }

    private static LinearLayout envolver(Activity a, EditText in) {
        // Wraps the field with side padding so it lines up with the dialog text.
        LinearLayout l = new LinearLayout(a);
        l.setPadding(Estilo.dp(a, 22), Estilo.dp(a, 8), Estilo.dp(a, 22), 0);
        l.addView(in, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    /**
     * Al desconectar el equipo: si su ficha aún no consta como comprada, se
     * pregunta; si no hay ficha o ya consta, se ejecuta alFinal directamente.
     */
    static void alDesconectar(Activity a, Historial historial, String clave, Runnable alFinal) {
        // A null or empty key skips the lookup and treats the device as having no ficha.
        JSONObject ficha = clave == null || clave.isEmpty() ? null : historial.buscar(clave);
        if (ficha == null) { if (alFinal != null) alFinal.run(); return; }
        JSONObject compra = ficha.optJSONObject("compra");
        // A ficha already marked as bought skips the question.
        if (compra != null && compra.optBoolean("compro")) { if (alFinal != null) alFinal.run(); return; }
        preguntarCompra(a, historial, ficha, alFinal);
    }

    /**
     * Pregunta si se compró el equipo y, si sí, cuánto se pagó. Con sesión y
     * sin grado válido guardado, pide también el grado antes de registrar.
     */
    static void preguntarCompra(Activity a, Historial historial, JSONObject ficha, Runnable alFinal) {
        // Nothing is shown for a missing ficha or a closing Activity, and alFinal is not run
        // either.
        if (ficha == null || a.isFinishing()) return;
        JSONObject d = ficha.optJSONObject("datos");
        boolean samsung = d != null && Samsung.esSamsung(Json.textos(d));
        // The fallback name picks the Samsung text, then the Apple-record text, then the phone
        // text; the Modelo from datos replaces it when present.
        String equipo = Idioma.t(samsung ? "este Samsung" : Alta.esAppleFicha(ficha) ? "este equipo" : "este iPhone");
        String nombre = d == null || d.optString("Modelo", "").isEmpty() ? equipo : d.optString("Modelo");
        JSONObject compra = ficha.optJSONObject("compra");
        // "Después" has no listener, so it only closes the dialog: nothing is saved and alFinal
        // does not run.
        Dialogos.nuevo(a)
            .setTitle(Idioma.t("¿Compraste ") + nombre + "?")
            .setMessage(Idioma.t("Se guarda en el historial del teléfono."))
            .setPositiveButton(Idioma.t("Sí"), (dlg, which) -> {
                // The price field starts from the earlier purchase price if a compra exists,
                // otherwise from the ficha's costo.
                EditText in = campoPrecio(a, compra == null ? ficha.optString("costo", null) : compra.optString("precio", null));
                boolean conSesion = new Cuenta(a).conSesion();
                // Un grado ya guardado no se vuelve a preguntar.
                boolean preguntarGrado = conSesion
                    && !(compra != null && Grado.claveValida(compra.optString("grado", "")));
                android.widget.LinearLayout l = envolver(a, in);
                AlertDialog dialogoPrecio = Dialogos.nuevo(a)
                    .setTitle(Idioma.t("¿Cuánto pagaste?"))
                    .setMessage(Idioma.t(conSesion
                        ? "Se registra en el inventario de tu cuenta."
                        : "Se guarda en el historial del teléfono."))
                    .setView(l)
                    .setPositiveButton(Idioma.t(preguntarGrado ? "Siguiente" : "Guardar"), null)
                    .setNegativeButton(Idioma.t("Cancelar"), null)
                    .create();
                // The positive button gets its listener after show, replacing the default that
                // would close the dialog, so an invalid price keeps the dialog open with an error.
                dialogoPrecio.setOnShowListener(shown -> dialogoPrecio.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String formateada = dinero(in.getText().toString());
                    if (formateada == null) { in.setError(Idioma.t("Escribe el precio")); return; }
                    dialogoPrecio.dismiss();
                    // Without a grade to ask for, the purchase is saved right away with no new
                    // grade.
                    if (!preguntarGrado) { guardarCompra(a, historial, ficha, true, formateada, null, "", alFinal); return; }
                    // The grade list follows the device type, and saving waits for the user to
                    // pick one; cancelling the grade dialog saves nothing.
                    pedirGrado(a, samsung ? "samsung" : "iphone",
                        Idioma.t("Elige el grado antes de registrar el equipo en el inventario."),
                        (clave, nombreGrado) -> guardarCompra(a, historial, ficha, true, formateada, clave, nombreGrado, alFinal));
                }));
                dialogoPrecio.show();
            })
            .setNegativeButton(Idioma.t("No"), (dlg, which) -> guardarCompra(a, historial, ficha, false, null, null, "", alFinal))
            .setNeutralButton(Idioma.t("Después"), null)
            .show();
    }

    /**
     * Pide el grado de una ficha ya guardada y lo anota en su "compra" sin
     * tocar el costo; entrega la ficha actualizada.
     */
    static void preguntarGrado(Activity a, Historial historial, JSONObject ficha, java.util.function.Consumer<JSONObject> conFicha) {
        // Returns without calling conFicha when the ficha is missing or the Activity is closing.
        if (ficha == null || a.isFinishing()) return;
        JSONObject d = ficha.optJSONObject("datos");
        pedirGrado(a, d != null && Samsung.esSamsung(Json.textos(d)) ? "samsung" : "iphone",
            Idioma.t("Elige el grado antes de registrar el equipo en el inventario."),
            (clave, nombre) -> {
                try {
                    JSONObject cambios = ficha.optJSONObject("compra");
                    // Copies the existing compra through its JSON text so the change does not
                    // alter the caller's ficha.
                    cambios = cambios == null ? new JSONObject() : new JSONObject(cambios.toString());
                    cambios.put("grado", clave).put("grado_nombre", nombre);
                    // conFicha runs only when Historial returns the updated ficha.
                    JSONObject nueva = historial.anotar(ficha.optString("clave"), "compra", cambios);
                    if (nueva != null) conFicha.accept(nueva);
                } catch (Exception e) {
                    Toast.makeText(a, Idioma.t("No se pudo guardar en el historial."), Toast.LENGTH_LONG).show();
                }
            });
    }

    /** Diálogo para elegir el grado; entrega la clave y el nombre elegidos. */
    static void pedirGrado(Activity a, String categoria, String mensaje, java.util.function.BiConsumer<String, String> conGrado) {
        // Builds a scrolling grade selector from DialogoGrado and reports the chosen key and its
        // display name.
        if (a.isFinishing()) return;
        android.widget.LinearLayout l = new android.widget.LinearLayout(a);
        l.setOrientation(android.widget.LinearLayout.VERTICAL);
        l.setPadding(Estilo.dp(a, 22), Estilo.dp(a, 4), Estilo.dp(a, 22), 0);
        var selector = DialogoGrado.montar(a, l, categoria, false, null);
        android.widget.ScrollView sv = new android.widget.ScrollView(a);
        sv.addView(l);
        AlertDialog gradoDialog = Dialogos.nuevo(a)
            .setTitle(Idioma.t("Grado del equipo"))
            .setMessage(mensaje)
            .setView(sv)
            .setPositiveButton(Idioma.t("Guardar"), null)
            .setNegativeButton(Idioma.t("Cancelar"), null)
            .create();
        // As with the price dialog, the listener is attached after show so an empty choice leaves
        // the dialog open with a toast.
        gradoDialog.setOnShowListener(shown -> gradoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!selector.confirmable()) {
                Toast.makeText(a, Idioma.t("Elige el grado del equipo."), Toast.LENGTH_SHORT).show();
                return;
            }
            gradoDialog.dismiss();
            // The display name is looked up from the selector's list with the chosen key.
            conGrado.accept(selector.elegida(), Grado.nombreDe(selector.lista(), selector.elegida()));
        }));
        gradoDialog.show();
    }

    /**
     * Writes the purchase note, copies the price into costo, and registers in the account
     * inventory when there is a session; alFinal runs exactly once, either here or inside
     * registrar.
     */
    private static void guardarCompra(Activity a, Historial historial, JSONObject ficha, boolean compro, String precio, String grado, String gradoNombre, Runnable alFinal) {
        try {
            // Every note carries the bought flag and the time it was recorded.
            JSONObject nota = new JSONObject().put("compro", compro).put("fecha", Historial.ahora());
            if (precio != null && !precio.isEmpty()) nota.put("precio", precio);
            JSONObject previa = ficha.optJSONObject("compra");
            // A new valid grade wins; otherwise a valid grade already stored in the previous
            // compra is carried over.
            if (compro && grado != null && Grado.claveValida(grado))
                nota.put("grado", grado).put("grado_nombre", gradoNombre == null ? "" : gradoNombre);
            else if (compro && previa != null && Grado.claveValida(previa.optString("grado", "")))
                // Sin grado nuevo se conserva el ya guardado.
                nota.put("grado", previa.optString("grado")).put("grado_nombre", previa.optString("grado_nombre", ""));
            // anotar returns the updated ficha, or null if nothing was written.
            JSONObject nueva = historial.anotar(ficha.optString("clave"), "compra", nota);
            // El precio pagado pasa también a ser el costo de la ficha.
            if (compro && precio != null && !precio.isEmpty() && nueva != null) {
                // The cost update is attempted only after the purchase note was saved; its result
                // replaces nueva only when it succeeds.
                JSONObject conCosto = historial.anotar(ficha.optString("clave"), "costo", precio);
                if (conCosto != null) nueva = conCosto;
            }
            Toast.makeText(a,
                compro ? Idioma.t("Compra guardada") + (precio != null ? " · " + precio : "") : Idioma.t("Guardado: no comprado"),
                Toast.LENGTH_SHORT).show();
            // With a session, registrar takes over alFinal, so this method returns without running
            // it.
            if (compro && nueva != null && new Cuenta(a).conSesion()) { registrar(a, historial, nueva, alFinal); return; }
        } catch (Exception e) { Toast.makeText(a, Idioma.t("No se pudo guardar en el historial."), Toast.LENGTH_LONG).show(); }
        // Reached for "not bought", no session, a failed save, or an exception.
        if (alFinal != null) alFinal.run();
    }

    /**
     * Alta en el inventario de la cuenta, en segundo plano. Si a la ficha le
     * falta el grado, primero se pide.
     */
    static void registrar(Activity a, Historial historial, JSONObject ficha, Runnable alFinal) {
        // When the grade is missing, it is asked first and registration restarts with the ficha as
        // saved; cancelling the grade leaves alFinal unrun.
        if (Alta.faltaGrado(ficha))
            preguntarGrado(a, historial, ficha, grabada -> registrar(a, historial, grabada, alFinal));
        else {
            Toast.makeText(a, Idioma.t("Registrando en el inventario…"), Toast.LENGTH_SHORT).show();
            Cuenta cuenta = new Cuenta(a);
            // El catálogo se carga antes de enviar el alta.
            new Thread(() -> {
                // Runs off the UI thread; the catalog is loaded before the inventory entry is
                // sent.
                Catalogo.cargar(a);
                JSONObject alta = Alta.enviar(cuenta, historial, ficha);
                // The result toast is skipped if the Activity closed, but alFinal still runs.
                a.runOnUiThread(() -> {
                    if (!a.isFinishing()) Toast.makeText(a, Alta.texto(alta), Toast.LENGTH_LONG).show();
                    if (alFinal != null) alFinal.run();
                });
            }, "alta-inventario").start();
        }
    }

    /** Chequeos de IMEI en curso por clave de ficha, y los que esperan respuesta
     *  del servidor con su vencimiento. */
    private static final java.util.Map<String, Integer> CHEQUEOS = new java.util.HashMap<>();
    /**
     * Values are absolute expiry times in milliseconds, not durations.
     */
    private static final java.util.Map<String, Long> PENDIENTES = new java.util.HashMap<>();
    // Texto de estado de la impresora visible en pantalla, por referencia débil
    // para no retener la Activity.
    private static java.lang.ref.WeakReference<TextView> estadoVisible = new java.lang.ref.WeakReference<>(null);
    /**
     * Fifteen minutes, 900000 ms.
     */
    static final long PENDIENTE_MAX_MS = 15L * 60L * 1000L;
    /**
     * Printed as Operadora when the report has no SIM-lock or carrier data.
     */
    static final String SIN_CHEQUEO = "Check available";
    /**
     * Counts overlapping checks per key; all these methods synchronize on the class, so the maps
     * are guarded by one lock.
     */
    static synchronized void chequeoIniciado(String clave) {
        if (clave == null || clave.isEmpty()) return;
        Integer viejo = CHEQUEOS.get(clave);
        CHEQUEOS.put(clave, viejo == null ? 1 : viejo + 1);
    }
    static synchronized void chequeoTerminado(String clave) {
        if (clave == null || clave.isEmpty()) return;
        Integer viejo = CHEQUEOS.get(clave);
        // The key is removed when the count drops to zero or was never set, so an extra end call
        // cannot go negative.
        if (viejo != null && viejo > 1) CHEQUEOS.put(clave, viejo - 1);
        else CHEQUEOS.remove(clave);
    }
    /** Marca el chequeo como pendiente en el servidor durante PENDIENTE_MAX_MS. */
    static synchronized void chequeoPendienteEnServidor(String clave) {
        if (clave == null || clave.isEmpty()) return;
        // Calling again restarts the fifteen-minute window.
        PENDIENTES.put(clave, System.currentTimeMillis() + PENDIENTE_MAX_MS);
    }
    static synchronized void chequeoResuelto(String clave) {
        if (clave != null && !clave.isEmpty()) PENDIENTES.remove(clave);
    }
    /** true si hay un chequeo local en curso o uno pendiente en el servidor sin vencer. */
    static synchronized boolean chequeoEnCurso(String clave) {
        if (clave == null || clave.isEmpty()) return false;
        // A local check in progress counts as running whatever the server state is.
        if (CHEQUEOS.containsKey(clave)) return true;
        Long vence = PENDIENTES.get(clave);
        if (vence == null) return false;
        // Expired entries are removed here on read; nothing else clears them.
        if (System.currentTimeMillis() > vence) { PENDIENTES.remove(clave); return false; }
        return true;
    }

    static String identificadorLimpio(String valor) {
        // Delegates to LecturaImei.normalizar so comparisons ignore formatting differences.
        return LecturaImei.normalizar(valor);
    }

    /** true si el identificador es el IMEI, el IMEI2 o la serie de la ficha. */
    static boolean esDelImei(JSONObject ficha, String imei) {
        // An empty cleaned identifier or a ficha without datos never matches.
        String buscado = identificadorLimpio(imei);
        JSONObject d = ficha == null ? null : ficha.optJSONObject("datos");
        if (buscado.isEmpty() || d == null) return false;
        // IMEI and IMEI2 are cleaned the same way before comparing.
        if (buscado.equals(identificadorLimpio(d.optString("IMEI")))
            || buscado.equals(identificadorLimpio(d.optString("IMEI2")))) return true;
        // La serie sólo se compara si el identificador tiene letras.
        return buscado.matches(".*[A-Z].*")
            && buscado.equals(identificadorLimpio(d.optString("Serie")));
    }

    static void imprimirConAviso(Activity a, Historial historial, JSONObject f, java.util.function.Consumer<String> estado) {
        // A null ficha goes straight to imprimir, which reports that there is no label.
        if (f == null) { imprimir(a, historial, null, estado); return; }
        String clave = f.optString("clave");
        if (!chequeoEnCurso(clave)) {
            JSONObject actual = historial.buscar(clave);
            // Prints the newest stored version, since the passed ficha may predate the IMEI
            // result.
            imprimir(a, historial, actual != null ? actual : f, estado);
            return;
        }
        // The reference is kept for the dialog listener, which reloads the ficha by key when the
        // user confirms.
        JSONObject foto = f;
        Dialogos.nuevo(a)
            .setMessage(Idioma.t("El chequeo de IMEI sigue en curso. Si imprimes ahora, la etiqueta saldrá sin operadora. ¿Imprimir igual?"))
            .setNegativeButton(Idioma.t("Esperar"), null)
            .setPositiveButton(Idioma.t("Imprimir igual"), (dlg, which) -> {
                JSONObject actual = historial.buscar(foto.optString("clave"));
                imprimir(a, historial, actual != null ? actual : foto, estado);
            }).show();
    }

    /** Imprime la ficha; si la impresora está configurada para imprimir el
     *  costo, antes lo pregunta y lo guarda en el historial. */
    static void imprimir(Activity a, Historial historial, JSONObject ficha, java.util.function.Consumer<String> estado) {
        // Checks run in order: printer chosen, permission granted, ficha present, then whether
        // cost is printed.
        Impresora impr = new Impresora(a);
        if (!impr.hayImpresora()) {
            Toast.makeText(a, Idioma.t(impr.hayDispositivo() ? "Elige el lenguaje en la pantalla Impresora." : "Elige primero la impresora."), Toast.LENGTH_LONG).show();
            a.startActivity(new Intent(a, PantallaImpresora.class));
            return;
        }
        if (impr.faltaPermiso()) { Impresora.pedirPermiso(a); return; }
        if (ficha == null) { estado.accept(Idioma.t("Esta lectura no se pudo guardar; no hay etiqueta.")); return; }
        // Without cost printing, the stored cost is removed from this map only; the ficha keeps
        // it.
        if (!impr.imprimirCosto()) {
            Map<String, String> sinCosto = etiqueta(ficha);
            sinCosto.remove("Costo");
            enviar(a, impr, historial, ficha, sinCosto, estado);
            return;
        }
        // The dialog starts with the saved cost, digits and dots only.
        EditText in = campoPrecio(a, ficha.optString("costo", null));
        Dialogos.nuevo(a)
            .setTitle(Idioma.t("¿Cuánto pagaste?"))
            .setMessage(Idioma.t("Va en la etiqueta y en el historial. Déjalo vacío si no quieres ponerlo."))
            .setView(envolver(a, in))
            .setPositiveButton(Idioma.t("Imprimir"), (dialog, which) -> {
                JSONObject vigente = ficha;
                // Sending an empty field stores a null cost, so the label built next has no Costo.
                String formateada = dinero(in.getText().toString()); // null si está vacío o no es número
                try {
                    String clave = vigente.optString("clave");
                    // If saving fails, printing goes on with the ficha as it was.
                    JSONObject actualizada = historial.anotar(clave, "costo", formateada);
                    if (actualizada != null) vigente = actualizada;
                } catch (Exception ignored) {}
                // The label is rebuilt from the saved ficha so the new cost appears on it.
                enviar(a, impr, historial, vigente, etiqueta(vigente), estado);
            })
            .setNegativeButton(Idioma.t("Cancelar"), null)
            .show();
    }

    /**
     * Runs the account lookup and printing on a background thread and reports through estado on
     * the UI thread; estado gets a "printing" line first.
     */
    private static void enviar(Activity a, Impresora impr, Historial historial, JSONObject ficha, Map<String, String> campos, java.util.function.Consumer<String> estado) {
        estado.accept(Idioma.t("Imprimiendo en ") + impr.descripcion() + "…");
        Cuenta cuenta = new Cuenta(a);
        new Thread(() -> {
            // Con id de inventario se pide la etiqueta por id; si no, por las
            // identidades de la ficha.
            long enlazado = idInventario(ficha);
            // An inventory id makes the identity list unnecessary; otherwise the first identity
            // decides whether a lookup is tried.
            List<String> ids = enlazado > 0 ? new ArrayList<>() : Alta.identidades(ficha);
            String clave = ids.isEmpty() ? "" : ids.get(0);
            JSONObject vigente = ficha;
            Map<String, String> base = campos;
            String aviso = "";
            // The account is asked only with a session and either an id or at least one identity;
            // otherwise the local map is printed.
            if ((enlazado > 0 || !clave.isEmpty()) && cuenta.conSesion()) try {
                String cuentaPedida = cuenta.identidad();
                // With an id there is one direct request; the identity loop below runs only
                // without one.
                JSONObject cuentaEtiqueta = enlazado > 0
                    ? cuenta.etiqueta(enlazado)
                    : null;
                if (enlazado <= 0) {
                    Cuenta.Fallo ultimo = null;
                    for (String alias : ids) {
                        try {
                            cuentaEtiqueta = cuenta.etiquetaPorIdentidad(alias);
                            break;
                        } catch (Cuenta.Fallo fallo) {
                            // A non-404 failure stops the loop and goes to the outer catch; a 404
                            // moves on to the next identity.
                            int estadoBusqueda = fallo.http != 0 ? fallo.http : fallo.status;
                            if (estadoBusqueda != 404) throw fallo;
                            ultimo = fallo;
                        }
                    }
                    // Ninguna identidad está en la cuenta: se trata como el último 404.
                    if (cuentaEtiqueta == null) throw ultimo;
                    // An item that left the business gives no account data, and a warning is
                    // added.
                    JSONObject item = cuentaEtiqueta.optJSONObject("item");
                    if (!FichaUnica.sigueEnNegocio(item)) {
                        aviso = Idioma.t(" · la ficha anterior de este equipo ya salió del inventario: sin datos de la cuenta");
                        cuentaEtiqueta = null;
                    } else {
                        // La ficha local se liga al item encontrado en la cuenta.
                        long idItem = item.optLong("id", 0);
                        // The found item's id is stored on the ficha, and the reading is sent once
                        // the link is saved.
                        vigente = Alta.vincularInventario(historial, vigente, idItem);
                        if (Alta.idInventario(vigente) > 0) Alta.enviarLectura(cuenta, historial, vigente);
                    }
                }
                if (cuentaEtiqueta != null) {
                    // Keeps the raw answer on disk for diagnosis.
                    guardarRespuesta(a, 200, cuentaEtiqueta.toString());
                    String businessVigente = cuentaEtiqueta.isNull("business") ? "" : cuentaEtiqueta.optString("business", "");
                    // The business and label structure are saved against the account that made the
                    // request.
                    cuenta.guardarNegocioEtiqueta(businessVigente, cuentaPedida);
                    cuenta.guardarEstructuraEtiqueta(cuentaEtiqueta, cuentaPedida);
                    // Si la ficha aún no tiene enlace, se guarda el QR de la cuenta.
                    if (enlace(vigente).isEmpty())
                        vigente = anotarEnlace(historial, vigente, enlaceDeEtiqueta(cuentaEtiqueta));
                    // Account data is laid over the original local map, not over an earlier
                    // result.
                    base = completarConCuenta(campos, cuentaEtiqueta, vigente);
                }
            } catch (Cuenta.Fallo e) {
                int http = e.http != 0 ? e.http : e.status;
                // The raw error body is saved with the HTTP code, or the internal status when the
                // HTTP code is 0.
                guardarRespuesta(a, http, e.crudo);
                // Un 404 al buscar por identidad sólo significa que el equipo no está en la cuenta.
                aviso = !ids.isEmpty() && http == 404 ? ""
                    : Idioma.t(" · sin datos de la cuenta (") + (http == 0
                    ? Idioma.t("sin conexión")
                    : Idioma.t("la cuenta respondió HTTP ") + http + (e.codigo().isEmpty() ? "" : " " + e.codigo())) + ")";
            } catch (Exception e) {
                // Any other exception prints without account data and names the exception type.
                aviso = Idioma.t(" · sin datos de la cuenta (") + e.getClass().getSimpleName() + ")";
            }
            // The QR link comes from the possibly updated ficha, so a link just stored from the
            // account is printed.
            String qr = enlace(vigente);
            if (!qr.isEmpty()) {
                base = new LinkedHashMap<>(base);
                base.put("QR", qr);
            }
            aviso += Idioma.t(base.containsKey("QR") ? " · con QR" : " · sin QR: la ficha no tiene enlace");
            // Returns a message starting with "✓" on confirmed success, another text on error, or
            // null when the printer gives no confirmation.
            String enviada = impr.imprimir(base, null, null);
            String avisoEtiqueta = impr.avisoEtiqueta();
            if (!avisoEtiqueta.isEmpty()) aviso += " · " + avisoEtiqueta;
            final String avisoFinal = aviso;
            // The connection row is marked connected for null or "✓" results, and shows the error
            // text otherwise.
            a.runOnUiThread(() -> estadoConexion(a, enviada == null || enviada.startsWith("✓") ? null : enviada, impr));
            a.runOnUiThread(() -> {
                // enviada == null: se envió sin confirmación de la impresora.
                if (enviada != null) {
                    String mensaje = enviada.startsWith("✓") ? enviada.replaceFirst("\\.$", "") + avisoFinal + "." : enviada;
                    estado.accept(mensaje);
                } else {
                    // With no confirmation the message depends on the printer language: one
                    // language is treated as printed, the others as only sent.
                    String mensaje = impr.lenguaje().equals("detonger") ? Idioma.t("✓ Etiqueta impresa") : impr.lenguaje().equals("tspl") ? Idioma.t("✓ Etiqueta enviada (en TSPL la impresora no confirma)") : Idioma.t("✓ Etiqueta enviada (esta impresora no confirma)");
                    estado.accept(mensaje + avisoFinal + ".");
                }
            });
        }, "imprimir-etiqueta").start();
    }

    /**
     * Pinta el estado de la impresora en la fila visible: error == null es
     * conectada; sólo los errores de conexión se muestran como tales.
     */
    static void estadoConexion(Activity a, String error, Impresora impr) {
        // Does nothing when no status row is on screen or the weak reference was cleared.
        TextView estado = estadoVisible.get();
        if (estado == null) return;
        if (error == null) { estado.setTextColor(0xFF111111); estado.setText(Idioma.t("✓ Conectada: ") + impr.nombreCorto()); }
        else if (Idioma.empiezaCon(error, Idioma.t("No se pudo conectar")) || Idioma.empiezaCon(error, Idioma.t("No respondió la impresora"))) {
            // Errors other than connection failures leave the row's text and color unchanged.
            estado.setTextColor(0xFFE02020); estado.setText(Idioma.t("No se pudo conectar: ") + error);
        }
    }

    /**
     * Builds the connect button and status line; creating it replaces the weakly held row
     * estadoConexion paints.
     */
    static View filaConectar(Activity a) {
        LinearLayout fila = new LinearLayout(a);
        fila.setOrientation(LinearLayout.VERTICAL);
        TextView estado = Estilo.texto(a, "", 14, 0xFF6E7172, false);
        // Only the newest row is tracked; an older screen's row stops receiving updates.
        estadoVisible = new java.lang.ref.WeakReference<>(estado);
        estado.setPadding(Estilo.dp(a, 2), Estilo.dp(a, 4), 0, 0);
        Runnable conectar = () -> {
            Impresora impr = new Impresora(a);
            if (!impr.hayImpresora()) { a.startActivity(new Intent(a, PantallaImpresora.class)); return; }
            if (impr.faltaPermiso()) { Impresora.pedirPermiso(a); return; }
            // The status shows "connecting" before the background attempt starts.
            estado.setTextColor(0xFF6E7172); estado.setText(Idioma.t("Conectando con ") + impr.nombreCorto() + "…");
            new Thread(() -> {
                String err = impr.conectar();
                a.runOnUiThread(() -> {
                    // Counts as connected if conectar returned no error or the printer reports
                    // itself connected anyway.
                    estado.setTextColor(err == null || impr.conectada() ? 0xFF111111 : 0xFFE02020);
                    estado.setText(err == null || impr.conectada() ? Idioma.t("✓ Conectada: ") + impr.nombreCorto() : Idioma.t("No se pudo conectar: ") + err);
                });
            }, "conectar-impresora").start();
        };
        fila.addView(Estilo.boton(a, Idioma.t("CONECTAR IMPRESORA"), 0xFFFFFFFF, v -> conectar.run()));
        fila.addView(estado);
        Impresora impr = new Impresora(a);
        // The initial text shows a missing printer or language, or an existing connection; one
        // non-network printer language with permission granted connects automatically.
        if (!impr.hayImpresora()) estado.setText(Idioma.t(impr.hayDispositivo()
                ? "Elige el lenguaje en la pantalla Impresora."
                : "Sin impresora guardada: el botón abre Impresora."));
        else if (impr.conectada()) { estado.setTextColor(0xFF111111); estado.setText(Idioma.t("✓ Conectada: ") + impr.nombreCorto()); }
        else if (impr.lenguaje().equals("detonger") && !impr.enRed() && !impr.faltaPermiso()) conectar.run();
        return fila;
    }

    /** Sólo se aceptan enlaces públicos de ficha con token. */
    static boolean enlaceValido(String v) {
        // Accepts only the exact https link form with a token of 8 to 64 letters, digits, "_" or
        // "-".
        return v != null && v.matches("https://tienda\\.example/equipo\\.php\\?t=[A-Za-z0-9_-]{8,64}");
    }

    static String enlace(JSONObject ficha) {
        // A stored link that fails enlaceValido is treated as no link.
        JSONObject inventario = ficha == null ? null : ficha.optJSONObject("inventario");
        String u = inventario == null ? "" : inventario.optString("share_url", "");
        return enlaceValido(u) ? u : "";
    }

    /** Id de inventario de la ficha en la cuenta; 0 si no tiene. */
    static long idInventario(JSONObject ficha) {
        JSONObject inventario = ficha == null ? null : ficha.optJSONObject("inventario");
        // A missing inventory object or id gives 0, which callers read as not linked.
        return inventario == null ? 0 : inventario.optLong("id", 0);
    }

    /** URL del QR de la etiqueta de la cuenta, sólo si está lista y es válida. */
    static String enlaceDeEtiqueta(JSONObject cuenta) {
        JSONObject item = cuenta == null ? null : cuenta.optJSONObject("item");
        JSONObject qr = item == null ? null : item.optJSONObject("qr");
        // The account QR is used only when its status is "ready" and its URL passes enlaceValido;
        // otherwise null.
        if (qr == null || !"ready".equals(qr.optString("status"))) return null;
        String absoluta = qr.optString("url", "");
        return enlaceValido(absoluta) ? absoluta : null;
    }

    /** Guarda el enlace en el inventario de la ficha; devuelve la ficha actualizada
     *  o la misma si no cambia o no se pudo guardar. */
    static JSONObject anotarEnlace(Historial h, JSONObject ficha, String share_url) {
        // A null link or one equal to the stored one returns the same ficha without writing.
        if (share_url == null || share_url.equals(enlace(ficha))) return ficha;
        try {
            // Copies the inventory object through its JSON text; a ficha without one throws here
            // and is returned unchanged.
            JSONObject inventario = new JSONObject(ficha.optJSONObject("inventario").toString());
            inventario.put("share_url", share_url);
            JSONObject actualizada = h.anotar(ficha.optString("clave"), "inventario", inventario);
            return actualizada != null ? actualizada : ficha;
        } catch (Exception e) { return ficha; }
    }

    /** Si la ficha tiene id de inventario pero no enlace, lo pide a la cuenta
     *  en segundo plano y lo guarda; alCambiar corre si se obtuvo. */
    static void recuperarEnlace(Activity a, Historial h, JSONObject ficha, Runnable alCambiar) {
        // Needs an inventory id, no valid link yet, and a session; otherwise nothing runs.
        long id = idInventario(ficha);
        Cuenta cuenta = new Cuenta(a);
        // The Cuenta is created before the check because conSesion is read on it.
        if (id <= 0 || !enlace(ficha).isEmpty() || !cuenta.conSesion()) return;
        new Thread(() -> {
            try {
                JSONObject etiqueta = cuenta.etiqueta(id);
                guardarRespuesta(a, 200, etiqueta.toString());
                String share_url = enlaceDeEtiqueta(etiqueta);
                if (share_url != null) {
                    // alCambiar runs whenever a valid link came back, whatever anotarEnlace
                    // returned.
                    anotarEnlace(h, ficha, share_url);
                    if (alCambiar != null) a.runOnUiThread(alCambiar);
                }
            } catch (Cuenta.Fallo e) {
                guardarRespuesta(a, e.http != 0 ? e.http : e.status, e.crudo);
            } catch (Exception ignored) {}
        }, "recuperar-enlace").start();
    }

    /** Envía el enlace de la ficha por el selector de compartir del sistema. */
    static void compartir(Activity a, JSONObject ficha) {
        // Without a valid link nothing is shared.
        String u = enlace(ficha);
        if (u.isEmpty()) return;
        JSONObject d = ficha.optJSONObject("datos");
        // The subject is model plus capacity, trimmed when capacity is empty.
        String equipo = d == null ? "iPhone" : (d.optString("Modelo", "iPhone") + " " + d.optString("Capacidad", "")).trim();
        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, equipo)
            .putExtra(Intent.EXTRA_TEXT, equipo + Idioma.t(": ficha del equipo\n") + u),
            Idioma.t("Compartir ficha")));
    }

    /** Guarda la última respuesta de la cuenta a la etiqueta, para diagnóstico. */
    private static void guardarRespuesta(Activity a, int http, String crudo) {
        // Overwrites a single file each time, so only the last answer is kept; write errors are
        // ignored.
        try { try (java.io.FileOutputStream f = new java.io.FileOutputStream(new java.io.File(a.getFilesDir(), "etiqueta_cuenta_ultima.json"))) {
            f.write(new JSONObject().put("fecha", Historial.ahora()).put("http", http)
                .put("cuerpo", crudo == null ? "" : crudo).toString(2).getBytes(StandardCharsets.UTF_8));
        } } catch (Exception ignored) {}
    }

    /**
     * Campos que manda la cuenta (fields + texts), resueltos contra el item y
     * su informe (ids "r:Clave"). Devuelve [id, título, valor] en el orden
     * recibido; qrOut[0] recibe la URL del QR si viene el campo "qr".
     */
    static List<String[]> camposCuenta(JSONObject cuenta, String[] qrOut) {
        // Returns the rows in the account's field order and leaves qrOut untouched unless a "qr"
        // field is present, in which case qrOut needs at least one slot.
        List<String[]> filas = new ArrayList<>();
        JSONArray fields = cuenta.optJSONArray("fields");
        JSONObject item = cuenta.optJSONObject("item");
        JSONObject texts = cuenta.optJSONObject("texts");
        // Without fields or item there are no rows.
        if (fields == null || item == null) return filas;
        if (texts == null) texts = new JSONObject();
        JSONObject informe = item.optJSONObject("report");
        boolean informeAusente = false;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null) continue;
            String id = f.optString("id", "");
            // The title is used only when title_on is true and the title is not null.
            String titulo = f.optBoolean("title_on") && !f.isNull("title") ? f.optString("title", "") : "";
            String valor;
            if (id.equals("qr")) {
                JSONObject qr = item.optJSONObject("qr");
                // The QR field yields no row; its URL, or "", goes to qrOut[0].
                qrOut[0] = qr != null && !qr.isNull("url") ? qr.optString("url", "") : "";
                continue;
            }
            if (id.equals("business")) {
                valor = cuenta.optString("business", "");
            } else if (id.equals("battery")) {
                // A null battery prints the account's "unverified" text; otherwise the value with
                // "%" passes through EtiquetaTspl.saludTope.
                valor = item.isNull("battery")
                    ? texts.optString("unverified", "")
                    : EtiquetaTspl.saludTope(item.opt("battery") + "%");
            } else if (id.startsWith("r:")) {
                // Report fields are skipped when the report is missing or empty, and that is
                // recorded once for the closing row.
                if (informe == null || informe.length() == 0) { informeAusente = true; continue; }
                // The text after "r:" is the wanted report key, matched by claveInforme.
                String k = claveInforme(informe, id.substring(2));
                if (k == null || informe.isNull(k)) continue;
                valor = informe.optString(k, "");
            } else {
                // Any other id reads the item field of that name through texto.
                valor = texto(item.opt(id));
            }
            String valorFinal = valor == null ? "" : valor.trim();
            if (valorFinal.isEmpty()) continue;
            filas.add(new String[]{id, titulo, valorFinal});
        }
        // One "no_report" row is added at the end, and only if report fields were requested and
        // the account sent that text.
        if (informeAusente && !texts.optString("no_report", "").isEmpty())
            filas.add(new String[]{"no_report", "", texts.optString("no_report")});
        return filas;
    }

    /** Una clave del informe en el texto exacto con el que llegó; null si no la trae. */
    private static String claveInforme(JSONObject campos, String ref) {
        // An exact key match is tried first.
        if (campos.has(ref)) return ref;
        // Otherwise case and any non-alphanumeric characters are ignored, so "Sim Lock" and
        // "simlock" both match "SIMLOCK".
        String refNormalizada = ref.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
        Iterator<String> claves = campos.keys();
        while (claves.hasNext()) {
            String k = claves.next();
            if (k.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "").equals(refNormalizada)) return k;
        }
        return null;
    }

    /** Texto plano de un valor JSON: listas unidas por comas, objetos y null
     *  vacíos, booleanos como "Sí"/"No". */
    private static String texto(Object o) {
        // Null and JSON null give "".
        if (o == null || o == JSONObject.NULL) return "";
        // Arrays are flattened recursively and empty parts dropped, so ["Scratch", null, "Dent"]
        // gives "Scratch, Dent".
        if (o instanceof org.json.JSONArray a) {
            List<String> partes = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                String p = texto(a.opt(i));
                if (!p.isEmpty()) partes.add(p);
            }
            return String.join(", ", partes);
        }
        // Objects have no plain text form and give "".
        if (o instanceof org.json.JSONObject) return "";
        if (o instanceof Boolean b) return b ? Idioma.t("Sí") : Idioma.t("No");
        return String.valueOf(o);
    }
}
