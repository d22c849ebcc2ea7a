/*
 * STAND-IN for the SkyPos cash register library (libcashreg.so / libcashreg.dll) that the SkyPos
 * bank plugin (022_skypos) loads through JNA from <working dir>/banks/skypos/linux_arm/.
 * Build: gcc -shared -fPIC -o banks/skypos/linux_arm/libcashreg.so stubs/skypos/cashreg.c
 * Every JSON-RPC request is approved: the answer repeats the request id and method and carries
 * Code 0, State Success, the amount in rubles, a terminal id and an RRN; a slip is handed to the
 * print callback and the status callback is told that the operation ended.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { const char *ptr; int length; } StringView;
typedef struct {
	int (*continueTransaction)(void);
	void (*print)(StringView data);
	void (*status)(int id);
} LibraryConfiguration;

static LibraryConfiguration configuration;
static char response[2048];
static char slip[512];
static long counter;

void ConfigureLibrary(LibraryConfiguration cfg) {
	configuration = cfg;
}

/* the string value of "key":"value" in the request, or "" */
static void value(const char *json, const char *key, char *out, size_t size) {
	char pattern[64];
	const char *start;
	size_t n = 0;
	snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
	out[0] = 0;
	if ((start = strstr(json, pattern)) == NULL) return;
	start += strlen(pattern);
	while (start[n] && start[n] != '"' && n < size - 1) n++;
	memcpy(out, start, n);
	out[n] = 0;
}

StringView RunOperationOnTerminal(StringView request) {
	char id[32], method[64], amount[32];
	long kopecks;
	StringView result, printed;
	value(request.ptr, "id", id, sizeof id);
	value(request.ptr, "method", method, sizeof method);
	value(request.ptr, "Amount", amount, sizeof amount);
	kopecks = amount[0] ? atol(amount) : 0;
	counter++;
	snprintf(slip, sizeof slip, "SKYPOS\n%s\nСУММА: %ld.%02ld\nОДОБРЕНО", method, kopecks / 100, kopecks % 100);
	if (configuration.print) {
		printed.ptr = slip;
		printed.length = (int) strlen(slip);
		configuration.print(printed);
	}
	if (configuration.status) configuration.status(12);
	snprintf(response, sizeof response,
		"{\"jsonrpc\":\"2.0\",\"id\":\"%s\",\"method\":\"%s\",\"params\":{\"Code\":\"0\",\"State\":\"Success\","
		"\"Text\":\"ОДОБРЕНО\",\"Host RC\":\"00\",\"Amount\":\"%ld.%02ld\",\"Terminal ID\":\"00700091\","
		"\"RRN\":\"%012ld\",\"PAN\":\"************4242\"}}",
		id[0] ? id : "0", method, kopecks / 100, kopecks % 100, counter);
	result.ptr = response;
	result.length = (int) strlen(response);
	return result;
}
