/*
 * Chooses the local IPv4 address, and its network, for the network scan to use. Addresses come
 * from the active network first and then from every other network, each tagged with its transport.
 * A parallel list of networks lets the index that BusquedaRed.indiceLocal picks select both. With
 * no usable choice the ip is empty, the network is null and motivo says why; any exception gives
 * "sin_wifi".
 */
package cash.yourphone.revision.sinroot.poc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

final class RedLocal {
    private RedLocal() {}

    static final class Elegida {
        final String ip;
        final Network red;
        final String motivo;
        Elegida(String ip, Network red, String motivo) {
            this.ip = ip;
            this.red = red;
            this.motivo = motivo;
        }
        BusquedaRed.Atar atar() {
            // With no network there is nothing to bind, so callers get null. Otherwise sockets are
            // bound to the chosen network.
            return red == null ? null : red::bindSocket;
        }
    }

    static Elegida elegir(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return new Elegida("", null, "sin_wifi");
            List<String[]> candidatas = new ArrayList<>();
            List<Network> redes = new ArrayList<>();
            Network activa = cm.getActiveNetwork();
            List<Network> orden = new ArrayList<>();
            // The active network goes first so its addresses lead the candidates. The equals check
            // keeps it from being added twice.
            if (activa != null) orden.add(activa);
            for (Network n : cm.getAllNetworks()) {
                if (!n.equals(activa)) orden.add(n);
            }
            for (Network n : orden) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                LinkProperties lp = cm.getLinkProperties(n);
                if (caps == null || lp == null) continue;
                // VPN is tested first, so a VPN network that also reports Wi-Fi transport is
                // labelled "vpn".
                String transporte = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell" : "otro";
                for (LinkAddress la : lp.getLinkAddresses()) {
                    // Only IPv4 addresses are kept. Each one is added to both lists at once so
                    // their indexes stay aligned.
                    if (la.getAddress() instanceof Inet4Address) {
                        candidatas.add(new String[]{transporte, la.getAddress().getHostAddress()});
                        redes.add(n);
                    }
                }
            }
            int local = BusquedaRed.indiceLocal(candidatas);
            if (local < 0) {
                return new Elegida("", null, BusquedaRed.motivoSinRed(candidatas));
            }
            return new Elegida(candidatas.get(local)[1], redes.get(local), "");
        } catch (Exception ignorado) {
            return new Elegida("", null, "sin_wifi");
        }
    }
}
