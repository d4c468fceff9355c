/*
 * Biblioteca nativa poc_lanzador (ver Lanzador.java): lanza una tarea con exactamente el entorno
 * dado, le deja abierto el descriptor que se le pasa (el USB que abrió Android), manda su salida
 * y sus errores al registro, y la vigila y la detiene. El identificador es el pid del hijo.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static void liberar(char **v) {
    if (!v) return;
    for (char **p = v; *p; p++) free(*p);
    free(v);
}

/* Copia un String[] de Java a un vector de C terminado en NULL; NULL si falla o si hay nulos. */
static char **copiar(JNIEnv *env, jobjectArray arr) {
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    char **v = calloc((size_t) n + 1, sizeof(char *));
    if (!v) return NULL;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (c) {
            v[i] = strdup(c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
        if (s) (*env)->DeleteLocalRef(env, s);
        if (!v[i]) {
            liberar(v);
            return NULL;
        }
    }
    return v;
}

/* ¿Ya no corre? Recoge al hijo si terminó (sin esperar). También si no es hijo nuestro. */
static int terminado(pid_t pid) {
    pid_t r;
    do r = waitpid(pid, NULL, WNOHANG); while (r < 0 && errno == EINTR);
    return r != 0;
}

/*
 * Lanza argv[0] (ruta completa) con argv y el entorno env tal cual, con fd abierto en el hijo y
 * la salida al registro (se vacía en cada arranque). Devuelve el pid, o -1 si no pudo ejecutarse.
 */
JNIEXPORT jint JNICALL
Java_cash_yourphone_revision_sinroot_poc_Lanzador_iniciar(JNIEnv *env, jclass clase, jint fd,
                                                          jobjectArray argv, jobjectArray entorno,
                                                          jstring registro) {
    (void) clase;
    jint resultado = -1;
    char **args = copiar(env, argv);
    char **vars = copiar(env, entorno);
    char *log = NULL;
    if (registro) {
        const char *c = (*env)->GetStringUTFChars(env, registro, NULL);
        if (c) {
            log = strdup(c);
            (*env)->ReleaseStringUTFChars(env, registro, c);
        }
    }
    int aviso[2];
    if (!args || !args[0] || !vars || (registro && !log) || pipe2(aviso, O_CLOEXEC) != 0)
        goto fin;

    pid_t hijo = fork();
    if (hijo == 0) {
        /* En el hijo solo llamadas seguras tras fork; un fallo se avisa por la tubería. */
        int err = 0;
        sigset_t ninguna;
        sigemptyset(&ninguna);
        sigprocmask(SIG_SETMASK, &ninguna, NULL);
        if (fd >= 0 && fcntl(fd, F_SETFD, 0) != 0) err = errno;
        if (!err && log) {
            int archivo = open(log, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
            if (archivo < 0 || dup2(archivo, STDOUT_FILENO) < 0
                    || dup2(archivo, STDERR_FILENO) < 0) err = errno;
        }
        if (!err) {
            execve(args[0], args, vars);
            err = errno;
        }
        ssize_t w = write(aviso[1], &err, sizeof err);
        (void) w;
        _exit(127);
    }
    close(aviso[1]);
    if (hijo > 0) {
        /* La tubería se cierra sola en execve: sin nada que leer, el programa arrancó. */
        int err = 0;
        ssize_t r;
        do r = read(aviso[0], &err, sizeof err); while (r < 0 && errno == EINTR);
        if (r > 0) {
            while (waitpid(hijo, NULL, 0) < 0 && errno == EINTR) {}
        } else {
            resultado = (jint) hijo;
        }
    }
    close(aviso[0]);
fin:
    liberar(args);
    liberar(vars);
    free(log);
    return resultado;
}

/* ¿Sigue corriendo la tarea? false en cuanto termina (y queda recogida). */
JNIEXPORT jboolean JNICALL
Java_cash_yourphone_revision_sinroot_poc_Lanzador_vivo(JNIEnv *env, jclass clase, jint pid) {
    (void) env;
    (void) clase;
    if (pid <= 0) return JNI_FALSE;
    return terminado((pid_t) pid) ? JNI_FALSE : JNI_TRUE;
}

/* Pide terminar (SIGTERM), espera hasta 1 s y si no, SIGKILL; siempre la deja recogida. */
JNIEXPORT void JNICALL
Java_cash_yourphone_revision_sinroot_poc_Lanzador_detener(JNIEnv *env, jclass clase, jint pid) {
    (void) env;
    (void) clase;
    if (pid <= 0 || terminado((pid_t) pid)) return;
    kill((pid_t) pid, SIGTERM);
    struct timespec paso = {0, 50 * 1000 * 1000};
    for (int i = 0; i < 20; i++) {
        nanosleep(&paso, NULL);
        if (terminado((pid_t) pid)) return;
    }
    kill((pid_t) pid, SIGKILL);
    while (waitpid((pid_t) pid, NULL, 0) < 0 && errno == EINTR) {}
}
