/*
 * Stand-in for the Windows registry library that welroren.windows.WinTools loads.
 * It implements WinTools' three native methods against a plain text file named by the
 * environment variable WINREG_FILE, in this format (';' starts a comment line):
 *
 *   [HKEY_LOCAL_MACHINE\Software\Vendor]
 *   name=value
 *
 * Keys and value names match without regard to case, as in the registry. A key exists when
 * a section names it or a key under it. Handles of opened keys are 1..MAX_KEYS; the
 * predefined root keys keep their Windows numbers. Errors throw java.io.IOException.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libwinreg.so winreg.c
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_KEYS 64
#define LINE 1024

static const struct { jlong handle; const char *name; } roots[] = {
	{ 0x80000000L, "HKEY_CLASSES_ROOT" },
	{ 0x80000001L, "HKEY_CURRENT_USER" },
	{ 0x80000002L, "HKEY_LOCAL_MACHINE" },
	{ 0x80000003L, "HKEY_USERS" },
	{ 0x80000005L, "HKEY_CURRENT_CONFIG" },
};

/* Paths of the open keys; handle h is keys[h - 1]. */
static char *keys[MAX_KEYS];

static void fail(JNIEnv *env, const char *format, ...)
{
	char msg[LINE + 64];
	va_list args;
	va_start(args, format);
	vsnprintf(msg, sizeof msg, format, args);
	va_end(args);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* Path of a root key or an open key; NULL for an unknown handle. */
static const char *key_path(jlong key)
{
	for (size_t i = 0; i < sizeof roots / sizeof roots[0]; i++)
		if (roots[i].handle == key)
			return roots[i].name;
	return key >= 1 && key <= MAX_KEYS ? keys[key - 1] : NULL;
}

/*
 * Reads the registry file. With name NULL, tells whether key exists; otherwise copies the
 * value of name under key into value. Returns 1 if found, 0 if not, -1 if the file is unreadable.
 */
static int lookup(const char *key, const char *name, char *value)
{
	const char *file = getenv("WINREG_FILE");
	FILE *f = file ? fopen(file, "r") : NULL;
	char line[LINE];
	size_t n = strlen(key);
	int in_key = 0, found = 0;

	if (!f)
		return -1;
	while (!found && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '[') {
			char *end = strchr(line, ']');
			if (end)
				*end = 0;
			in_key = strcasecmp(line + 1, key) == 0;
			if (!name && (in_key || (strncasecmp(line + 1, key, n) == 0 && line[1 + n] == '\\')))
				found = 1;
		} else if (name && in_key && line[0] != ';') {
			char *eq = strchr(line, '=');
			if (eq) {
				*eq = 0;
				if (strcasecmp(line, name) == 0) {
					strcpy(value, eq + 1);
					found = 1;
				}
			}
		}
	}
	fclose(f);
	return found;
}

JNIEXPORT jlong JNICALL Java_welroren_windows_WinTools_regOpenKeyEx(JNIEnv *env, jobject self,
		jlong key, jstring subKey, jlong samDesired)
{
	const char *base = key_path(key), *sub;
	char path[LINE];
	int r;

	if (!base) {
		fail(env, "Unknown key handle: 0x%llx", (long long) key);
		return 0;
	}
	sub = (*env)->GetStringUTFChars(env, subKey, NULL);
	snprintf(path, sizeof path, "%s%s%s", base, *sub ? "\\" : "", sub);
	(*env)->ReleaseStringUTFChars(env, subKey, sub);
	r = lookup(path, NULL, NULL);
	if (r <= 0) {
		fail(env, r < 0 ? "Cannot read WINREG_FILE" : "Registry key not found: %s", path);
		return 0;
	}
	for (int i = 0; i < MAX_KEYS; i++)
		if (!keys[i]) {
			keys[i] = strdup(path);
			return i + 1;
		}
	fail(env, "Too many open registry keys");
	return 0;
}

JNIEXPORT void JNICALL Java_welroren_windows_WinTools_regCloseKey(JNIEnv *env, jobject self, jlong key)
{
	if (key < 1 || key > MAX_KEYS || !keys[key - 1]) {
		fail(env, "Unknown key handle: 0x%llx", (long long) key);
		return;
	}
	free(keys[key - 1]);
	keys[key - 1] = NULL;
}

JNIEXPORT jstring JNICALL Java_welroren_windows_WinTools_regQueryValueEx(JNIEnv *env, jobject self,
		jlong key, jstring valueName)
{
	const char *path = key_path(key), *name;
	char value[LINE];
	int r;

	if (!path) {
		fail(env, "Unknown key handle: 0x%llx", (long long) key);
		return NULL;
	}
	name = (*env)->GetStringUTFChars(env, valueName, NULL);
	r = lookup(path, name, value);
	if (r <= 0)
		fail(env, r < 0 ? "Cannot read WINREG_FILE" : "Registry value not found: %s\\%s", path, name);
	(*env)->ReleaseStringUTFChars(env, valueName, name);
	return r > 0 ? (*env)->NewStringUTF(env, value) : NULL;
}
