/*
 * Stand-in for libCoreStack, the native SIP client that registers the dialer with the operator's
 * switch. The real stack is not part of this project and can't be had. This one has no network:
 * it answers from the settings it is given and from the small operator table below, and hands
 * its texts back through the dialer's SetScreenTexts() inside GetCurrentViewStrJNI(), as the
 * real stack does on the dialer's 500 ms poll.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

struct operator_entry {
	long code;
	const char *company, *balance, *recharge, *signup, *rate, *sms, *ivr;
};

/* the operator table: GlobalConfiguration.operatorCode names the first entry */
static const struct operator_entry operators[] = {
	{ 23986, "ElviVan VoIP", "Balance: 5.00",
	  "http://localhost/elvivan/recharge", "http://localhost/elvivan/signup",
	  "http://localhost/elvivan/rate", "http://localhost/elvivan/sms", "1800300" },
};

#define FIELD 128
#define QUEUE 16
#define ECHO 16000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const struct operator_entry *op;
static char user[FIELD], balance[FIELD], status[FIELD], callee[FIELD], company[FIELD];
static int registered, running, in_call, incoming;
static char call_no[FIELD], tones[FIELD];
static long long connected_ms;
static char *queue[QUEUE];
static int queued;
static unsigned char echo[ECHO];
static int echo_len;

static long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void copy(char *to, const char *from)
{
	snprintf(to, FIELD, "%s", from);
}

static void view(char *out, size_t size)
{
	if (in_call)
		snprintf(out, size, "%s %s %s", call_no, status, tones);
	else
		snprintf(out, size, "%s", registered ? user : "");
}

/* queues one text with every line: cmd, running state, balance, status, callee, display, -, company */
static void post(long cmd)
{
	char display[3 * FIELD], text[10 * FIELD];
	if (queued == QUEUE)
		return;
	view(display, sizeof display);
	snprintf(text, sizeof text, "%ld\n%d\n%s\n%s\n%s\n%s\n\n%s", cmd, running, balance, status,
		callee, display, company);
	queue[queued++] = strdup(text);
}

static void end_call(const char *text)
{
	long secs = (now_ms() - connected_ms) / 1000;
	in_call = incoming = 0;
	running = 0;
	tones[0] = callee[0] = 0;
	echo_len = 0;
	copy(status, text);
	post(2 | ((secs & 0x3FFFFF) << 8));
}

static void start_call(const char *no, int answered, const char *text)
{
	in_call = 1;
	incoming = answered;
	connected_ms = now_ms();
	copy(call_no, no);
	tones[0] = 0;
	echo_len = 0;
	running = 3;
	copy(status, text);
	copy(callee, no);
	post(0);
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

JNIEXPORT jint JNICALL Java_com_ElviVan_mTelDialerPlusActivity_InitDialerJNI(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	while (queued > 0)
		free(queue[--queued]);
	op = NULL;
	registered = running = in_call = incoming = echo_len = 0;
	user[0] = balance[0] = status[0] = callee[0] = company[0] = call_no[0] = tones[0] = 0;
	pthread_mutex_unlock(&lock);
	return 1;
}

/* settings: the seven lines of ReConnect(): operator code, user, password, phone no, IP, port, balance URL */
JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_ReConnectJNI(JNIEnv *env, jobject self,
	jbyteArray settings, jint len)
{
	char buf[8 * FIELD], *line[7] = { 0 };
	int n = 0, size = (*env)->GetArrayLength(env, settings);
	if (len < size)
		size = len;
	if (size >= (int) sizeof buf)
		size = sizeof buf - 1;
	(*env)->GetByteArrayRegion(env, settings, 0, size, (jbyte *) buf);
	buf[size] = 0;
	for (char *p = buf; n < 7 && p; n++) {
		line[n] = p;
		p = strchr(p, '\n');
		if (p)
			*p++ = 0;
	}
	for (int i = 0; i < 7; i++)
		if (!line[i])
			line[i] = "";

	pthread_mutex_lock(&lock);
	long code = atol(line[0]);
	op = NULL;
	for (size_t i = 0; i < sizeof operators / sizeof operators[0]; i++)
		if (operators[i].code == code && code > 0)
			op = &operators[i];
	registered = op && line[1][0] && line[2][0];
	running = 0;
	copy(company, op ? op->company : "");
	if (registered) {
		copy(user, line[1]);
		copy(balance, op->balance);
		copy(status, "Registered");
		post(1 | 16);
	} else {
		user[0] = balance[0] = 0;
		copy(status, !op ? "Unknown operator code" : "Enter user and password");
		post(1 | 32 | ((op ? 0 : 3) << 8));
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_CallJNI(JNIEnv *env, jobject self, jstring no)
{
	const char *s = (*env)->GetStringUTFChars(env, no, NULL);
	pthread_mutex_lock(&lock);
	if (registered && !in_call) {
		start_call(s, 0, "Connected");
	} else if (!registered) {
		copy(status, "Not registered");
		post(0);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, no, s);
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_SendDTMFJNI(JNIEnv *env, jobject self, jstring d)
{
	const char *s = (*env)->GetStringUTFChars(env, d, NULL);
	pthread_mutex_lock(&lock);
	if (in_call && strlen(tones) + strlen(s) < FIELD)
		strcat(tones, s);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, d, s);
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_EndCallJNI(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (in_call)
		end_call("Call ended");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_IncomingCallReceiveJNI(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (!in_call)
		start_call("", 1, "Incoming Connected#");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_IncomingCallEndJNI(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (in_call && incoming) {
		end_call("Call ended");
	} else if (!in_call) {
		copy(status, "Call declined");
		post(0);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_ElviVan_mTelDialerPlusActivity_GetCurrentViewStrJNI(JNIEnv *env, jobject self)
{
	char *texts[QUEUE], display[3 * FIELD];
	int n;
	pthread_mutex_lock(&lock);
	n = queued;
	memcpy(texts, queue, sizeof texts);
	queued = 0;
	pthread_mutex_unlock(&lock);

	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID set = (*env)->GetMethodID(env, cls, "SetScreenTexts", "(Ljava/lang/String;)V");
	for (int i = 0; i < n; i++) {
		if (!(*env)->ExceptionCheck(env)) {
			jstring text = str(env, texts[i]);
			(*env)->CallVoidMethod(env, self, set, text);
			(*env)->DeleteLocalRef(env, text);
		}
		free(texts[i]);
	}
	if ((*env)->ExceptionCheck(env))
		return NULL;

	pthread_mutex_lock(&lock);
	view(display, sizeof display);
	pthread_mutex_unlock(&lock);
	return str(env, display);
}

JNIEXPORT jstring JNICALL Java_com_ElviVan_mTelDialerPlusActivity_GetCurrentLogStrJNI(JNIEnv *env, jobject self)
{
	char ms[32] = "";
	pthread_mutex_lock(&lock);
	if (in_call)
		snprintf(ms, sizeof ms, "%lld", now_ms() - connected_ms);
	pthread_mutex_unlock(&lock);
	return str(env, ms);
}

/* recorded audio is kept, bounded, and handed back to play: an echo line */
JNIEXPORT jint JNICALL Java_com_ElviVan_mTelDialerPlusActivity_OnRecordJNI(JNIEnv *env, jobject self,
	jbyteArray data, jint len)
{
	int taken = 0;
	pthread_mutex_lock(&lock);
	if (in_call) {
		taken = len < ECHO - echo_len ? len : ECHO - echo_len;
		(*env)->GetByteArrayRegion(env, data, 0, taken, (jbyte *) echo + echo_len);
		echo_len += taken;
	}
	pthread_mutex_unlock(&lock);
	return taken;
}

JNIEXPORT jint JNICALL Java_com_ElviVan_mTelDialerPlusActivity_GetPlayBufferJNI(JNIEnv *env, jobject self,
	jbyteArray buffer)
{
	int given = 0;
	pthread_mutex_lock(&lock);
	if (in_call) {
		int size = (*env)->GetArrayLength(env, buffer);
		given = echo_len < size ? echo_len : size;
		(*env)->SetByteArrayRegion(env, buffer, 0, given, (jbyte *) echo);
		memmove(echo, echo + given, echo_len - given);
		echo_len -= given;
	}
	pthread_mutex_unlock(&lock);
	return given;
}

JNIEXPORT jboolean JNICALL Java_com_ElviVan_mTelDialerPlusActivity_OnDialerExitJNI(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int was = registered;
	registered = 0;
	pthread_mutex_unlock(&lock);
	return was ? JNI_TRUE : JNI_FALSE;
}

#define OPERATOR_STRING(name, member) \
JNIEXPORT jstring JNICALL Java_com_ElviVan_mTelDialerPlusActivity_##name(JNIEnv *env, jclass cls) \
{ \
	return str(env, op ? op->member : ""); \
}
OPERATOR_STRING(GetRechgURLJNI, recharge)
OPERATOR_STRING(GetSignUpURLJNI, signup)
OPERATOR_STRING(GetrateURLJNI, rate)
OPERATOR_STRING(GetSMSURLJNI, sms)
OPERATOR_STRING(GetIVRNoJNI, ivr)

/* nothing calls these; they exist so that the class links */
JNIEXPORT jint JNICALL Java_com_ElviVan_mTelDialerPlusActivity_OnEchoPlayedJNI(JNIEnv *env, jobject self,
	jbyteArray data, jint len)
{
	return len;
}

JNIEXPORT jstring JNICALL Java_com_ElviVan_mTelDialerPlusActivity_GetAddCallTimeJNI(JNIEnv *env, jobject self)
{
	return str(env, "");
}

JNIEXPORT void JNICALL Java_com_ElviVan_mTelDialerPlusActivity_SoundTestJNI(JNIEnv *env, jobject self)
{
}
