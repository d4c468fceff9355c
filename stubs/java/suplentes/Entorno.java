/*
 * What the app finds around it in runs and tests on this machine: the AndroidKeyStore stand-in,
 * the account and update servers of stubs/, and the phone's tools as the app's native library
 * folder. Called inside Robolectric's sandbox, before the first screen opens.
 */
package suplentes;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

public final class Entorno {

    private Entorno() {}

    public static Application preparar() {
        AlmacenAndroid.instalar();
        Servidor.arrancar();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("suplentes.telefono");
        return app;
    }
}
