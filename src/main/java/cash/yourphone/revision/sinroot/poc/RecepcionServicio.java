/*
 * Creates the process's single reception engine on first request and wires it to the app. Its
 * platform is a clock plus a four-thread daemon scheduler, its server is the account, and its
 * effects go to the history and record screens. Its state is kept in recepcion.json under the
 * app's files directory. The account and history objects live in static fields that the engine's
 * callbacks read later, so they are set before the engine is built. Engine changes reach the
 * registered listener by posting to the main thread, and a default-network callback tells the
 * engine when connectivity returns.
 */
package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Puente entre el motor de recepción y la app: un único motor por proceso y un oyente al que
 * se avisa en el hilo principal cuando el motor cambia.
 */
final class RecepcionServicio {
    private RecepcionServicio() {}

    private static final String PREF = "recepcion";
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private static Recepcion.Motor motor;
    private static Cuenta cuenta;
    private static Historial historial;
    private static volatile Runnable oyente;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("ajustes", Context.MODE_PRIVATE);
    }

    static boolean activa(Context c) {
        return prefs(c).getBoolean(PREF, false);
    }

    static void activar(Context c, boolean on) {
        prefs(c).edit().putBoolean(PREF, on).apply();
    }

    static void oyente(Runnable r) {
        oyente = r;
    }

    /**
     * Synchronized so concurrent first calls build only one engine; later calls return it
     * directly. Only the application context is kept, so no activity stays referenced.
     */
    static synchronized Recepcion.Motor motor(Context c) {
        if (motor != null) {
            return motor;
        }
        Context a = c.getApplicationContext();
        cuenta = new Cuenta(a);
        historial = new Historial(a);
        // Four core threads run both immediate and delayed engine tasks. They are daemon threads,
        // so they do not keep the JVM from exiting.
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "recepcion");
            t.setDaemon(true);
            return t;
        });
        Recepcion.Plataforma plataforma = new Recepcion.Plataforma() {
            public long ahora() {
                return System.currentTimeMillis();
            }

            public void ya(Runnable r) {
                ex.execute(r);
            }

            public void despues(long ms, Runnable r) {
                // Negative delays are clamped to zero, so an overdue task runs as soon as a thread
                // is free.
                ex.schedule(r, Math.max(0, ms), TimeUnit.MILLISECONDS);
            }
        };
        Recepcion.Efectos efectos = new Recepcion.Efectos() {
            public boolean haySesion() {
                return cuenta.conSesion();
            }

            public void informe(String clave, JSONObject informe) throws Exception {
                JSONObject resumen = Historial.resumenInforme(informe);
                // anotar returns null when no record exists for the key. Throwing SinFicha tells
                // the engine the report has nowhere to go, and the record is marked resolved only
                // after a successful note.
                if (historial.anotar(clave, "informe_imei", resumen) == null) {
                    // Ya no hay ficha en la que anotar el informe.
                    throw new Recepcion.SinFicha(clave);
                }
                Ficha.chequeoResuelto(clave);
            }

            public void recrearFicha(String clave, String imei, String modelo) throws Exception {
                // An existing record is left untouched, so repeated calls change nothing.
                if (historial.buscar(clave) != null) {
                    return;
                }
                JSONObject ficha = new JSONObject().put("IMEI", imei).put("Modelo", modelo == null ? "" : modelo);
                // Keys of the form "S:<serial>" carry the serial after the prefix, so "S:ABC"
                // stores Serie "ABC".
                if (clave.startsWith("S:")) {
                    ficha.put("Serie", clave.substring(2));
                }
                historial.guardarLectura(ficha);
            }

            public void enCurso(String clave, boolean enCurso) {
                if (enCurso) {
                    Ficha.chequeoIniciado(clave);
                } else {
                    Ficha.chequeoTerminado(clave);
                }
            }

            public void cambio() {
                // The listener is read when the posted task runs on the main thread, so a listener
                // replaced or cleared in between is respected. With none set, the change is
                // ignored.
                UI.post(() -> {
                    Runnable r = oyente;
                    if (r != null) {
                        r.run();
                    }
                });
            }
        };
        motor = new Recepcion.Motor(new Recepcion.Tienda(new File(a.getFilesDir(), "recepcion.json")),
                servidor(), efectos, plataforma);
        // Called after motor is assigned, so the network callback finds the engine.
        redVuelta(a);
        return motor;
    }

    /** Avisa al motor cuando vuelve la red. */
    private static void redVuelta(Context a) {
        try {
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Registered once, when the engine is first built. It is not unregistered here, so it
            // lasts as long as the process.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network red) {
                    Recepcion.Motor m = motor;
                    if (m != null) {
                        m.redVolvio();
                    }
                }
            });
        } catch (Throwable ignorar) {
            // Si el registro falla, no hay aviso de red.
        }
    }

    private static Recepcion.Servidor servidor() {
        return new Recepcion.Servidor() {
            // Only Cuenta.Fallo is translated; any other exception reaches the engine unchanged.
            public JSONObject cotizar(String imei) throws Exception {
                try {
                    return cuenta.cotizar(imei);
                } catch (Cuenta.Fallo f) {
                    throw traducir(f);
                }
            }

            public JSONObject consultar(String imei, String precio) throws Exception {
                try {
                    return cuenta.consultar(imei, precio);
                } catch (Cuenta.Fallo f) {
                    throw traducir(f);
                }
            }

            public JSONObject estado(long id) throws Exception {
                try {
                    return cuenta.estado(id);
                } catch (Cuenta.Fallo f) {
                    throw traducir(f);
                }
            }
        };
    }

    /** Pasa el fallo de la cuenta a error del motor, con el precio si el cuerpo lo trae. */
    static Recepcion.ErrorSrv traducir(Cuenta.Fallo f) {
        String precio = null;
        if (f.cuerpo != null && f.cuerpo.has("precio")) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the device language, so
            // 3.5 becomes "3.50". A body without precio leaves the price null.
            precio = String.format(Locale.ROOT, "%.2f", f.cuerpo.optDouble("precio"));
        }
        return new Recepcion.ErrorSrv(f.status, f.codigo(), precio);
    }
}
