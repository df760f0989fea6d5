/*
 * Stand-in for the native library "pass" that com.wb.tool.JNALibPassSo loads through JNA; the build
 * (pom.xml) compiles it with gcc into src/main/webapp/wb/libs/libso/libpass.so.
 */
#include <stdio.h>
#include <string.h>

/*
 * Writes to out the lower-case hex of each byte of origin XOR the key byte at the same position
 * (the key repeats), then a NUL. The caller's buffer holds 50 bytes, so at most the first 24 bytes
 * of origin are used. An empty key leaves origin's bytes as they are.
 */
void secret(const char *key, int keylen, const char *origin, char *out)
{
	size_t n = strlen(origin);
	if (n > 24) {
		n = 24;
	}
	for (size_t i = 0; i < n; i++) {
		unsigned char k = keylen > 0 ? (unsigned char) key[i % keylen] : 0;
		sprintf(out + 2 * i, "%02x", (unsigned char) origin[i] ^ k);
	}
	out[2 * n] = '\0';
}
