/*  Stand-in for the native jzwssock library: the functions of
    com.fensabex.zwssock.JzwssockLibrary that absint calls, handed on to czmq.
    Each long is a czmq object's pointer. The router is a WebSocket server
    (RFC 6455): an actor that owns a ZMQ_STREAM socket, answers the upgrade,
    decodes client frames and passes each message on to the data socket as
    [client id, payload]; what is sent on the data socket as [client id,
    payload] goes to that client (to every client for the id "-1").
*/
#define _GNU_SOURCE
#include <jni.h>
#include <czmq.h>

#define FN(name) JNICALL Java_com_fensabex_zwssock_JzwssockLibrary_##name
#define PTR(handle) ((void *) (intptr_t) (handle))
#define HANDLE(pointer) ((jlong) (intptr_t) (pointer))
#define WS_GUID "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

typedef struct {
    zactor_t *actor;            //  the server thread, also takes commands
    zsock_t *data;              //  our end of the data pipe
} zwssock_t;

typedef struct {
    zframe_t *id;               //  routing id on the stream socket
    bool open;                  //  upgrade done
    bool closing;               //  close frame received
    byte *buffer;               //  bytes received and not yet used, NUL-terminated
    size_t size;
    zchunk_t *message;          //  fragments of the message being received
} client_t;

typedef struct {
    zsock_t *stream;
    zsock_t *data;              //  the server's end of the data pipe
    zhashx_t *clients;          //  client_t by hex id
} server_t;

static void
s_client_destroy (void **item)
{
    client_t *client = (client_t *) *item;
    zframe_destroy (&client->id);
    zchunk_destroy (&client->message);
    free (client->buffer);
    free (client);
    *item = NULL;
}

static void
s_write (server_t *self, zframe_t *id, const void *data, size_t size)
{
    void *handle = zsock_resolve (self->stream);
    zmq_send (handle, zframe_data (id), zframe_size (id), ZMQ_SNDMORE);
    zmq_send (handle, data, size, 0);
}

static void
s_send_frame (server_t *self, zframe_t *id, int opcode, const byte *data, size_t size)
{
    byte *frame = (byte *) malloc (size + 10);
    size_t header = 2;
    frame [0] = 0x80 | opcode;
    if (size < 126)
        frame [1] = (byte) size;
    else
    if (size < 65536) {
        frame [1] = 126;
        frame [2] = (byte) (size >> 8);
        frame [3] = (byte) size;
        header = 4;
    }
    else {
        frame [1] = 127;
        for (int index = 0; index < 8; index++)
            frame [2 + index] = (byte) ((uint64_t) size >> (56 - 8 * index));
        header = 10;
    }
    if (size)
        memcpy (frame + header, data, size);
    s_write (self, id, frame, header + size);
    free (frame);
}

static void
s_consume (client_t *client, size_t size)
{
    client->size -= size;
    memmove (client->buffer, client->buffer + size, client->size + 1);
}

//  Answers the HTTP upgrade request at the start of the buffer
static void
s_upgrade (server_t *self, client_t *client, char *end)
{
    *end = 0;
    char *key = strcasestr ((char *) client->buffer, "\r\nSec-WebSocket-Key:");
    if (!key) {
        const char *refusal = "HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n";
        s_write (self, client->id, refusal, strlen (refusal));
        client->closing = true;
        return;
    }
    key += strlen ("\r\nSec-WebSocket-Key:");
    key += strspn (key, " \t");
    zdigest_t *digest = zdigest_new ();
    zdigest_update (digest, (byte *) key, strcspn (key, " \t\r\n"));
    zdigest_update (digest, (byte *) WS_GUID, strlen (WS_GUID));
    zarmour_t *armour = zarmour_new ();
    char *accept = zarmour_encode (armour, zdigest_data (digest), zdigest_size (digest));
    char *reply = zsys_sprintf ("HTTP/1.1 101 Switching Protocols\r\n"
                                "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                                "Sec-WebSocket-Accept: %s\r\n\r\n", accept);
    s_write (self, client->id, reply, strlen (reply));
    zstr_free (&reply);
    zstr_free (&accept);
    zarmour_destroy (&armour);
    zdigest_destroy (&digest);
    client->open = true;
    s_consume (client, end + 4 - (char *) client->buffer);
}

//  Handles the frame at the start of the buffer; false while it is incomplete
static bool
s_frame (server_t *self, client_t *client)
{
    byte *buffer = client->buffer;
    if (client->size < 2)
        return false;
    bool masked = (buffer [1] & 0x80) != 0;
    uint64_t length = buffer [1] & 0x7f;
    size_t header = length == 126? 4: length == 127? 10: 2;
    if (masked)
        header += 4;
    if (client->size < header)
        return false;
    if (length == 126)
        length = buffer [2] << 8 | buffer [3];
    else
    if (length == 127) {
        length = 0;
        for (int index = 2; index < 10; index++)
            length = length << 8 | buffer [index];
    }
    if (client->size - header < length)
        return false;

    byte *payload = buffer + header;
    if (masked)
        for (size_t index = 0; index < length; index++)
            payload [index] ^= buffer [header - 4 + index % 4];
    int opcode = buffer [0] & 0x0f;
    if (opcode <= 2) {          //  continuation, text or binary; the final fragment ends the message
        zchunk_extend (client->message, payload, length);
        if (buffer [0] & 0x80) {
            zmsg_t *msg = zmsg_new ();
            zmsg_addmem (msg, zframe_data (client->id), zframe_size (client->id));
            zmsg_addmem (msg, zchunk_data (client->message), zchunk_size (client->message));
            zmsg_send (&msg, self->data);
            zchunk_set (client->message, NULL, 0);
        }
    }
    else
    if (opcode == 8) {          //  close: answer with its status code
        s_send_frame (self, client->id, 8, payload, length < 2? length: 2);
        client->closing = true;
    }
    else
    if (opcode == 9)            //  ping
        s_send_frame (self, client->id, 10, payload, length);
    s_consume (client, header + length);
    return !client->closing;
}

static void
s_receive (server_t *self, zframe_t *id, zframe_t *data)
{
    char *key = zframe_strhex (id);
    client_t *client = (client_t *) zhashx_lookup (self->clients, key);
    if (zframe_size (data) == 0) {
        //  A connection opened or closed
        if (client)
            zhashx_delete (self->clients, key);
        else {
            client = (client_t *) zmalloc (sizeof (client_t));
            client->id = zframe_dup (id);
            client->buffer = (byte *) zmalloc (1);
            client->message = zchunk_new (NULL, 0);
            zhashx_insert (self->clients, key, client);
        }
    }
    else
    if (client) {
        client->buffer = (byte *) realloc (client->buffer, client->size + zframe_size (data) + 1);
        memcpy (client->buffer + client->size, zframe_data (data), zframe_size (data));
        client->size += zframe_size (data);
        client->buffer [client->size] = 0;
        if (!client->open) {
            char *end = strstr ((char *) client->buffer, "\r\n\r\n");
            if (end)
                s_upgrade (self, client, end);
        }
        while (client->open && s_frame (self, client))
            ;
        if (client->closing) {
            s_write (self, client->id, NULL, 0);
            zhashx_delete (self->clients, key);
        }
    }
    zstr_free (&key);
}

//  Sends [client id, payload] from the data socket
static void
s_reply (server_t *self, zmsg_t *msg)
{
    zframe_t *id = zmsg_first (msg);
    zframe_t *data = zmsg_next (msg);
    if (!data)
        return;
    if (!zframe_streq (id, "-1")) {
        s_send_frame (self, id, 2, zframe_data (data), zframe_size (data));
        return;
    }
    for (client_t *client = (client_t *) zhashx_first (self->clients); client;
         client = (client_t *) zhashx_next (self->clients))
        if (client->open)
            s_send_frame (self, client->id, 2, zframe_data (data), zframe_size (data));
}

static void
s_server (zsock_t *pipe, void *data)
{
    server_t self = { zsock_new (ZMQ_STREAM), (zsock_t *) data, zhashx_new () };
    zhashx_set_destructor (self.clients, s_client_destroy);
    zpoller_t *poller = zpoller_new (pipe, self.stream, self.data, NULL);
    zpoller_set_nonstop (poller, true);
    zsock_signal (pipe, 0);

    bool running = true;
    while (running) {
        void *which = zpoller_wait (poller, -1);
        zmsg_t *msg = which? zmsg_recv (which): NULL;
        if (!msg)
            continue;
        if (which == pipe) {
            char *command = zmsg_popstr (msg);
            if (streq (command, "$TERM"))
                running = false;
            else
            if (streq (command, "SIGNAL"))
                zstr_send (self.data, "");
            else {
                char *endpoint = zmsg_popstr (msg);
                int rc = streq (command, "BIND")? zsock_bind (self.stream, "%s", endpoint)
                                                 : zsock_unbind (self.stream, "%s", endpoint);
                zsock_send (pipe, "i", rc);
                zstr_free (&endpoint);
            }
            zstr_free (&command);
        }
        else
        if (which == self.stream && zmsg_size (msg) == 2)
            s_receive (&self, zmsg_first (msg), zmsg_next (msg));
        else
        if (which == self.data)
            s_reply (&self, msg);
        zmsg_destroy (&msg);
    }
    zpoller_destroy (&poller);
    zhashx_destroy (&self.clients);
    zsock_destroy (&self.stream);
    zsock_destroy (&self.data);
}

static zframe_t *
s_frame_of (JNIEnv *env, jbyteArray array)
{
    if (!array)
        return NULL;
    jsize size = (*env)->GetArrayLength (env, array);
    zframe_t *frame = zframe_new (NULL, size);
    (*env)->GetByteArrayRegion (env, array, 0, size, (jbyte *) zframe_data (frame));
    return frame;
}

static int
s_command (zwssock_t *self, const char *command, JNIEnv *env, jstring endpoint)
{
    const char *text = (*env)->GetStringUTFChars (env, endpoint, NULL);
    zstr_sendx (self->actor, command, text, NULL);
    (*env)->ReleaseStringUTFChars (env, endpoint, text);
    int rc = -1;
    zsock_recv (self->actor, "i", &rc);
    return rc;
}

//  zctx: the process-wide czmq context

JNIEXPORT jlong FN(ctxNew) (JNIEnv *env, jclass cls)
{
    return HANDLE (zsys_init ());
}

JNIEXPORT void FN(ctxDestroy) (JNIEnv *env, jclass cls, jlong ctx)
{
    zsys_shutdown ();
}

//  zwssock

JNIEXPORT jlong FN(zwssockNewRouter) (JNIEnv *env, jclass cls, jlong ctx)
{
    zwssock_t *self = (zwssock_t *) zmalloc (sizeof (zwssock_t));
    zsock_t *server_end;
    self->data = zsys_create_pipe (&server_end);
    self->actor = zactor_new (s_server, server_end);
    return HANDLE (self);
}

JNIEXPORT jint FN(zwssockBind) (JNIEnv *env, jclass cls, jlong self, jstring endpoint)
{
    return s_command ((zwssock_t *) PTR (self), "BIND", env, endpoint);
}

JNIEXPORT jint FN(zwssockUnbind) (JNIEnv *env, jclass cls, jlong self, jstring endpoint)
{
    return s_command ((zwssock_t *) PTR (self), "UNBIND", env, endpoint);
}

JNIEXPORT jlong FN(zwssockRecv) (JNIEnv *env, jclass cls, jlong self)
{
    return HANDLE (zmsg_recv (((zwssock_t *) PTR (self))->data));
}

JNIEXPORT jlong FN(zwssockGetDataScoket) (JNIEnv *env, jclass cls, jlong self)
{
    return HANDLE (((zwssock_t *) PTR (self))->data);
}

JNIEXPORT jint FN(zwssockSignal) (JNIEnv *env, jclass cls, jlong self)
{
    return zstr_send (((zwssock_t *) PTR (self))->actor, "SIGNAL");
}

JNIEXPORT void FN(zwssockDestroy) (JNIEnv *env, jclass cls, jlong handle)
{
    zwssock_t *self = (zwssock_t *) PTR (handle);
    zactor_destroy (&self->actor);
    zsock_destroy (&self->data);
    free (self);
}

JNIEXPORT jint FN(zwssockSend) (JNIEnv *env, jclass cls, jlong self, jlong msg)
{
    zmsg_t *message = (zmsg_t *) PTR (msg);
    return zmsg_send (&message, ((zwssock_t *) PTR (self))->data);
}

JNIEXPORT jint FN(isInterrupted) (JNIEnv *env, jclass cls)
{
    return zsys_interrupted;
}

//  zmsg

JNIEXPORT jlong FN(zmsgNew) (JNIEnv *env, jclass cls)
{
    return HANDLE (zmsg_new ());
}

JNIEXPORT void FN(zmsgDestroy) (JNIEnv *env, jclass cls, jlong msg)
{
    zmsg_t *message = (zmsg_t *) PTR (msg);
    zmsg_destroy (&message);
}

JNIEXPORT jlong FN(zmsgPop) (JNIEnv *env, jclass cls, jlong msg)
{
    return HANDLE (zmsg_pop ((zmsg_t *) PTR (msg)));
}

JNIEXPORT jlong FN(zmsgSize) (JNIEnv *env, jclass cls, jlong msg)
{
    return zmsg_size ((zmsg_t *) PTR (msg));
}

JNIEXPORT jint FN(zmsgPrepend) (JNIEnv *env, jclass cls, jlong msg, jlong frame)
{
    zframe_t *taken = (zframe_t *) PTR (frame);
    return zmsg_prepend ((zmsg_t *) PTR (msg), &taken);
}

JNIEXPORT jint FN(zmsgAddmem) (JNIEnv *env, jclass cls, jlong msg, jbyteArray data)
{
    zframe_t *frame = s_frame_of (env, data);
    return frame? zmsg_append ((zmsg_t *) PTR (msg), &frame): -1;
}

//  zframe

JNIEXPORT jlong FN(zframeNew) (JNIEnv *env, jclass cls, jbyteArray data)
{
    return HANDLE (s_frame_of (env, data));
}

JNIEXPORT void FN(zframeDestroy) (JNIEnv *env, jclass cls, jlong frame)
{
    zframe_t *taken = (zframe_t *) PTR (frame);
    zframe_destroy (&taken);
}

JNIEXPORT jlong FN(zframeSize) (JNIEnv *env, jclass cls, jlong frame)
{
    return zframe_size ((zframe_t *) PTR (frame));
}

JNIEXPORT jbyteArray FN(zframeData) (JNIEnv *env, jclass cls, jlong frame)
{
    zframe_t *self = (zframe_t *) PTR (frame);
    jbyteArray data = (*env)->NewByteArray (env, (jsize) zframe_size (self));
    (*env)->SetByteArrayRegion (env, data, 0, (jsize) zframe_size (self), (jbyte *) zframe_data (self));
    return data;
}

//  zpoller

JNIEXPORT jlong FN(zpollerNewEmpty) (JNIEnv *env, jclass cls)
{
    return HANDLE (zpoller_new (NULL));
}

JNIEXPORT void FN(zpollerDestroy) (JNIEnv *env, jclass cls, jlong poller)
{
    zpoller_t *self = (zpoller_t *) PTR (poller);
    zpoller_destroy (&self);
}

JNIEXPORT jint FN(zpollerAdd) (JNIEnv *env, jclass cls, jlong poller, jlong reader)
{
    return zpoller_add ((zpoller_t *) PTR (poller), PTR (reader));
}

JNIEXPORT jint FN(zpollerRemove) (JNIEnv *env, jclass cls, jlong poller, jlong reader)
{
    return zpoller_remove ((zpoller_t *) PTR (poller), PTR (reader));
}

JNIEXPORT jlong FN(zpollerWait) (JNIEnv *env, jclass cls, jlong poller, jint timeout)
{
    return HANDLE (zpoller_wait ((zpoller_t *) PTR (poller), timeout));
}

JNIEXPORT jboolean FN(zpollerExpired) (JNIEnv *env, jclass cls, jlong poller)
{
    return zpoller_expired ((zpoller_t *) PTR (poller));
}

JNIEXPORT jboolean FN(zpollerTerminated) (JNIEnv *env, jclass cls, jlong poller)
{
    return zpoller_terminated ((zpoller_t *) PTR (poller));
}
