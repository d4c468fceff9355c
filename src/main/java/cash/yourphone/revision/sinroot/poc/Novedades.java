package cash.yourphone.revision.sinroot.poc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Novedades de la version instalada. Logica pura, sin Android ni interfaz; NovedadesUi
// aplica lo que esto decide.
final class Novedades {

    private Novedades() {
    }

    // Una entrada por version.
    static final class Version {
        final int codigo;
        final String nombre;
        final List<String> es = new ArrayList<>();
        final List<String> en = new ArrayList<>();
        final List<String> pt = new ArrayList<>();

        Version(int codigo, String nombre) {
            this.codigo = codigo;
            this.nombre = nombre;
        }

        // Los puntos del idioma pedido (espanol si no se conoce); lo que falte o este
        // vacio se rellena con el espanol.
        List<String> puntos(String idioma) {
            List<String> utiles = "en".equals(idioma) ? en : "pt".equals(idioma) ? pt : es;
            List<String> resultado = new ArrayList<>();
            // The result always has as many points as es, with es order kept. Translated entries
            // beyond that count are dropped.
            for (int i = 0; i < es.size(); i++) {
                String punto = i < utiles.size() ? utiles.get(i) : null;
                resultado.add(punto == null || punto.trim().isEmpty() ? es.get(i) : punto);
            }
            return resultado;
        }
    }

    // Lo que se muestra y si conviene marcar ya la version como vista, sin mostrarla.
    static final class Decision {
        final List<Version> lista;
        final boolean marcarYa;

        Decision(List<Version> lista, boolean marcarYa) {
            this.lista = lista;
            this.marcarYa = marcarYa;
        }
    }

    // Margen maximo entre instalacion y actualizacion para tratarla como instalacion nueva.
    static final long TOLERANCIA_MS = 60_000L;

    // Sin registro de lo ya visto, se muestran las versiones con codigo mayor que este.
    static final int ULTIMA_SIN_REGISTRO = 49;

    // "x.y" -> x * 100 + y; -1 si el nombre no es valido.
    static int codigoDe(String nombre) {
        if (nombre == null) return -1;
        String n = nombre.trim();
        int punto = n.indexOf('.');
        // Rejects a name with no dot, with a leading dot or with a trailing dot. "1.2.3" fails
        // later because "2.3" does not parse.
        if (punto <= 0 || punto == n.length() - 1) return -1;
        try {
            int x = Integer.parseInt(n.substring(0, punto));
            int y = Integer.parseInt(n.substring(punto + 1));
            // The x cap keeps x * 100 + 99 inside int. "3.5" and "3.05" both give 305, while
            // "3.10" gives 310.
            if (x < 0 || y < 0 || y > 99 || x > 20_000_000) return -1;
            return x * 100 + y;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    // Lineas "<version>\t<es>\t<en>\t<pt>", un punto por linea; se devuelve del mas nuevo
    // al mas viejo.
    static List<Version> leer(Reader lector) throws IOException {
        List<Version> versiones = new ArrayList<>();
        BufferedReader buffer = new BufferedReader(lector);
        String linea;
        while ((linea = buffer.readLine()) != null) {
            // A line counts as a comment only when '#' is the very first character.
            if (linea.isEmpty() || linea.charAt(0) == '#') continue;
            // Limit -1 keeps trailing empty fields, so a line with blank en and pt still has 4
            // fields. Those blanks later fall back to es.
            String[] campos = linea.split("\t", -1);
            if (campos.length < 4) continue;
            int codigo = codigoDe(campos[0]);
            // A point needs its Spanish text. Lines with the same code merge into one version,
            // which keeps the first line's name.
            if (codigo < 0 || campos[1].trim().isEmpty()) continue;
            Version version = null;
            for (Version existente : versiones) {
                if (existente.codigo == codigo) {
                    version = existente;
                    break;
                }
            }
            if (version == null) {
                version = new Version(codigo, campos[0].trim());
                versiones.add(version);
            }
            version.es.add(campos[1].trim());
            version.en.add(campos[2].trim());
            version.pt.add(campos[3].trim());
        }
        // Newest first. Codes are unique here, so the order is complete.
        Collections.sort(versiones, (a, b) -> Integer.compare(b.codigo, a.codigo));
        return versiones;
    }

    // Instalacion nueva: sin rastros de una anterior y con instalacion y actualizacion
    // dentro del margen.
    static boolean instalacionNueva(long instaladaMs, long actualizadaMs, boolean hayRastros) {
        if (hayRastros) return false;
        // abs makes the order of the two times irrelevant; a gap of exactly 60 s still counts as
        // new.
        return Math.abs(actualizadaMs - instaladaMs) <= TOLERANCIA_MS;
    }

    static boolean hayRastros(boolean quedanAjustes, boolean quedanOtrasPrefs, boolean quedanArchivos,
                              boolean quedanBasesDeDatos) {
        return quedanAjustes || quedanOtrasPrefs || quedanArchivos || quedanBasesDeDatos;
    }

    // Decide que versiones mostrar y si marcar ya la instalada como vista sin mostrar nada.
    static Decision decidir(List<Version> versiones, long visto, long instalado,
                            long instaladaMs, long actualizadaMs, boolean hayRastros) {
        // A fresh install counts only when nothing has ever been recorded as seen.
        boolean nueva = visto <= 0 && instalacionNueva(instaladaMs, actualizadaMs, hayRastros);
        return new Decision(aMostrar(versiones, visto, instalado, nueva), marcarSinMostrar(visto, nueva));
    }

    static List<Version> aMostrar(List<Version> conocidas, long visto, long instalado,
                                  boolean nueva) {
        List<Version> resultado = new ArrayList<>();
        long desde = visto;
        if (desde <= 0) {
            // Instalacion nueva: nada que mostrar. Sin registro: desde ULTIMA_SIN_REGISTRO.
            if (nueva) return resultado;
            // With no record and no fresh install, installed code 305 shows the known versions
            // from 50 to 305.
            desde = ULTIMA_SIN_REGISTRO;
        }
        for (Version version : conocidas) {
            // Versions above the installed code are never shown, even if the file lists them.
            if (version.codigo > desde && version.codigo <= instalado) resultado.add(version);
        }
        return resultado;
    }

    // Sin registro de lo visto y con instalacion nueva, se marca sin mostrar.
    static boolean marcarSinMostrar(long visto, boolean nueva) {
        return visto <= 0 && nueva;
    }

    // Sin nada que mostrar, se marca al dia si hay versiones y la instalada es mas nueva
    // que la vista.
    static boolean marcarAlDia(boolean hayVersiones, List<Version> nuevas, long visto, long instalado) {
        return hayVersiones && nuevas.isEmpty() && instalado > visto;
    }
}
