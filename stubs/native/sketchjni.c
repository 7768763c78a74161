/*
 * Stand-in for the native drawing core (libsketchjni), which is not rebuilt here: see README.md.
 * The build makes it libsketchjniut, the name that Extension falls back to. It keeps plain state
 * from its inputs: layers of polyline strokes, undo groups and damage sums, and paints strokes
 * one pixel a unit with no curve fitting, anti-aliasing or blending.
 */
#include <jni.h>
#include <math.h>
#include <regex.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NLAYERS 3
#define MAXLAYERS 16

#define PUSH(arr, n, cap, v) do { if ((n) == (cap)) { (cap) = (cap) ? 2 * (cap) : 8; \
    (arr) = realloc((arr), (cap) * sizeof *(arr)); } (arr)[(n)++] = (v); } while (0)

#define ART(f) Java_com_adobe_sketch_core_artwork_Artwork_##f
#define TASK(f) Java_com_adobe_sketch_core_artwork_DrawingTask_##f
#define BUILDER(f) Java_com_adobe_sketch_core_operators_StrokeBuilder_##f
#define CHILD(f) Java_com_adobe_sketch_core_graphics_damage_ChildCollector_##f
#define SINGULAR(f) Java_com_adobe_sketch_core_graphics_damage_SingularCollector_##f
#define TESTS(f) Java_com_adobe_sketch_core_base_air_ExtensionTests_##f

/* ---- Model ---- */

typedef struct { float x0, y0, x1, y1; } Box; /* empty while x0 > x1 */
static const Box EMPTY = { INFINITY, INFINITY, -INFINITY, -INFINITY };

typedef struct {
    int eraser, group, hidden; /* group: the undo group that added it; hidden: undone, redoable */
    float r, g, b, a, width;
    int n, cap; float *pts;    /* x, y pairs */
} Stroke;

typedef struct { int id, redoable; } Group;

typedef struct {
    int visible; float opacity;
    int n, cap; Stroke *strokes;
    int nundo, capundo, nredo, capredo; Group *undo, *redo;
} Layer;

typedef struct {
    int handle, nlayers, changed;
    Layer layers[MAXLAYERS];
    char *image; float matrix[6];
    int open_layer, open_id, open_redoable, next_group;
    int nwatch, capwatch; int *watchers;
} Artwork;

typedef struct {
    int jid, artwork, layer; /* layer: the one a SingularCollector watches, -1 for a ChildCollector */
    Box sum[MAXLAYERS], pending[MAXLAYERS];
    int touches[MAXLAYERS], roots[MAXLAYERS], ptouches[MAXLAYERS], proots[MAXLAYERS];
} Collector;

typedef struct { float tolerance, corner, smooth; int depth, active; Stroke s; } Builder;

typedef struct { unsigned char *bytes; int len, pos, begun, cancelled; } Task; /* bytes: NULL until a capture */

/* ---- Handles ---- */

enum { ARTWORK = 1, BUILDER, TASK, COLLECTOR };
typedef struct { int kind; void *p; } Handle;
static Handle *handles;
static int nhandles, caphandles;

static int new_handle(int kind, void *p)
{
    Handle h = { kind, p };
    PUSH(handles, nhandles, caphandles, h);
    return nhandles;
}

static void *lookup(int h, int kind)
{
    return h >= 1 && h <= nhandles && handles[h - 1].kind == kind ? handles[h - 1].p : NULL;
}

static void *release(int h, int kind)
{
    void *p = lookup(h, kind);
    if (p) handles[h - 1].kind = 0;
    return p;
}

static void fail(JNIEnv *env, const char *msg)
{
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static void *get(JNIEnv *env, int h, int kind)
{
    void *p = lookup(h, kind);
    if (!p) fail(env, "unknown handle");
    return p;
}

/* ---- Geometry ---- */

static void grow(Box *b, Box r)
{
    if (r.x0 > r.x1) return;
    b->x0 = fminf(b->x0, r.x0); b->y0 = fminf(b->y0, r.y0);
    b->x1 = fmaxf(b->x1, r.x1); b->y1 = fmaxf(b->y1, r.y1);
}

static void to_rect(Box b, float out[4])
{
    if (b.x0 > b.x1) { out[0] = out[1] = out[2] = out[3] = 0; return; }
    out[0] = b.x0; out[1] = b.y0; out[2] = b.x1 - b.x0; out[3] = b.y1 - b.y0;
}

static Box stroke_box(const Stroke *s)
{
    Box b = EMPTY;
    float h = s->width / 2;
    for (int i = 0; i < s->n; i++) {
        Box p = { s->pts[2 * i] - h, s->pts[2 * i + 1] - h, s->pts[2 * i] + h, s->pts[2 * i + 1] + h };
        grow(&b, p);
    }
    return b;
}

static Box art_box(const Artwork *a)
{
    Box b = EMPTY;
    for (int l = 0; l < a->nlayers; l++)
        for (int i = 0; i < a->layers[l].n; i++)
            if (!a->layers[l].strokes[i].hidden) grow(&b, stroke_box(&a->layers[l].strokes[i]));
    return b;
}

/* Whether (px, py) lies within half the stroke's width of its polyline. */
static int covers(const Stroke *s, float px, float py)
{
    float h2 = s->width * s->width / 4;
    for (int i = 0; i < s->n; i++) {
        float ax = s->pts[2 * i], ay = s->pts[2 * i + 1];
        float bx = i + 1 < s->n ? s->pts[2 * i + 2] : ax, by = i + 1 < s->n ? s->pts[2 * i + 3] : ay;
        float dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
        float t = len2 > 0 ? ((px - ax) * dx + (py - ay) * dy) / len2 : 0;
        t = fmaxf(0, fminf(1, t));
        float ex = ax + t * dx - px, ey = ay + t * dy - py;
        if (ex * ex + ey * ey <= h2) return 1;
    }
    return 0;
}

static unsigned char channel(float v)
{
    return (unsigned char) lroundf(fmaxf(0, fminf(1, v)) * 255);
}

/* Paints rect (NULL: the art box) of layer l, 4 bytes a pixel, row by row. */
static unsigned char *render(const Artwork *a, const Layer *l, const float *rect, int rgba, int *len)
{
    Box b = rect ? (Box) { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] } : art_box(a);
    int x0 = 0, y0 = 0, w = 0, h = 0;
    if (b.x0 <= b.x1) {
        x0 = (int) floorf(b.x0); y0 = (int) floorf(b.y0);
        w = (int) ceilf(b.x1) - x0; h = (int) ceilf(b.y1) - y0;
    }
    *len = w * h * 4;
    unsigned char *out = calloc(*len + 1, 1);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const Stroke *top = NULL;
            for (int i = 0; i < l->n; i++)
                if (!l->strokes[i].hidden && covers(&l->strokes[i], x0 + x + 0.5f, y0 + y + 0.5f))
                    top = &l->strokes[i];
            if (!top || top->eraser) continue;
            unsigned char *p = out + 4 * (y * w + x), alpha = channel(top->a * l->opacity);
            p[rgba ? 0 : 1] = channel(top->r);
            p[rgba ? 1 : 2] = channel(top->g);
            p[rgba ? 2 : 3] = channel(top->b);
            p[rgba ? 3 : 0] = alpha;
        }
    return out;
}

/* ---- Damage ---- */

static void touch(Artwork *a, int layer, Box r, int root)
{
    for (int i = 0; i < a->nwatch; i++) {
        Collector *c = lookup(a->watchers[i], COLLECTOR);
        if (!c || c->artwork != a->handle || (c->layer >= 0 && c->layer != layer)) continue;
        grow(&c->pending[layer], r);
        if (root) c->proots[layer]++; else c->ptouches[layer]++;
    }
}

/* A change to a whole layer, or to every layer when layer is -1. */
static void touch_root(Artwork *a, int layer)
{
    Box b = art_box(a);
    for (int l = 0; l < a->nlayers; l++)
        if (layer < 0 || l == layer) touch(a, l, b, 1);
    a->changed = 1;
}

/* ---- Artwork ---- */

static Artwork *art_new(void)
{
    Artwork *a = calloc(1, sizeof *a);
    a->nlayers = NLAYERS;
    for (int l = 0; l < MAXLAYERS; l++) { a->layers[l].visible = 1; a->layers[l].opacity = 1; }
    return a;
}

/* Deletes the strokes of group id from layer l; returns how many went. */
static int drop_group(Layer *l, int id)
{
    int k = 0;
    for (int i = 0; i < l->n; i++) {
        if (l->strokes[i].group == id) free(l->strokes[i].pts);
        else l->strokes[k++] = l->strokes[i];
    }
    int gone = l->n - k;
    l->n = k;
    return gone;
}

static void clear_redo(Layer *l)
{
    for (int i = 0; i < l->nredo; i++) drop_group(l, l->redo[i].id);
    l->nredo = 0;
}

static void clear_model(Artwork *a)
{
    for (int l = 0; l < MAXLAYERS; l++) {
        Layer *y = &a->layers[l];
        for (int i = 0; i < y->n; i++) free(y->strokes[i].pts);
        free(y->strokes); free(y->undo); free(y->redo);
        memset(y, 0, sizeof *y);
        y->visible = 1; y->opacity = 1;
    }
    free(a->image);
    a->image = NULL;
    a->open_id = 0;
}

static void art_free(Artwork *a)
{
    if (!a) return;
    clear_model(a);
    free(a->watchers);
    free(a);
}

/* Adds s to the open undo group's layer, or to layer 0 when none is open. */
static int add_stroke(Artwork *a, Stroke s)
{
    int layer = a->open_id ? a->open_layer : 0;
    Layer *l = &a->layers[layer];
    s.group = a->open_id;
    s.hidden = 0;
    PUSH(l->strokes, l->n, l->cap, s);
    a->changed = 1;
    touch(a, layer, stroke_box(&s), 0);
    return layer;
}

static void undo(Artwork *a, int layer)
{
    Layer *l = &a->layers[layer];
    if (!l->nundo) return;
    Group g = l->undo[--l->nundo];
    if (g.redoable) {
        for (int i = 0; i < l->n; i++) if (l->strokes[i].group == g.id) l->strokes[i].hidden = 1;
        PUSH(l->redo, l->nredo, l->capredo, g);
    } else drop_group(l, g.id);
    touch_root(a, layer);
}

static void redo(Artwork *a, int layer)
{
    Layer *l = &a->layers[layer];
    if (!l->nredo) return;
    Group g = l->redo[--l->nredo];
    for (int i = 0; i < l->n; i++) if (l->strokes[i].group == g.id) l->strokes[i].hidden = 0;
    PUSH(l->undo, l->nundo, l->capundo, g);
    touch_root(a, layer);
}

static void begin_group(Artwork *a, int layer, int redoable)
{
    a->open_layer = layer;
    a->open_id = ++a->next_group;
    a->open_redoable = redoable;
}

static void end_group(Artwork *a)
{
    if (!a->open_id) return;
    Layer *l = &a->layers[a->open_layer];
    Group g = { a->open_id, a->open_redoable };
    PUSH(l->undo, l->nundo, l->capundo, g);
    clear_redo(l);
    a->open_id = 0;
}

static void revert_group(Artwork *a)
{
    if (a->open_id && drop_group(&a->layers[a->open_layer], a->open_id))
        touch_root(a, a->open_layer);
}

/* ---- Files ---- */

static int write_text(const Artwork *a, const char *path)
{
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    fprintf(f, "sketch 1\nlayers %d\n", a->nlayers);
    for (int l = 0; l < a->nlayers; l++) {
        const Layer *y = &a->layers[l];
        int n = 0;
        for (int i = 0; i < y->n; i++) n += !y->strokes[i].hidden;
        fprintf(f, "layer %d %.9g %d\n", y->visible, y->opacity, n);
        for (int i = 0; i < y->n; i++) {
            const Stroke *s = &y->strokes[i];
            if (s->hidden) continue;
            fprintf(f, "stroke %d %.9g %.9g %.9g %.9g %.9g %d", s->eraser, s->r, s->g, s->b, s->a, s->width, s->n);
            for (int k = 0; k < 2 * s->n; k++) fprintf(f, " %.9g", s->pts[k]);
            fprintf(f, "\n");
        }
    }
    fprintf(f, "image %d", a->image != NULL);
    for (int k = 0; k < 6; k++) fprintf(f, " %.9g", a->matrix[k]);
    fprintf(f, "\n%s\n", a->image ? a->image : "");
    return fclose(f) == 0;
}

static int read_text(Artwork *a, const char *path)
{
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    int ok = fscanf(f, "sketch 1 layers %d", &a->nlayers) == 1 && a->nlayers >= 0 && a->nlayers <= MAXLAYERS;
    for (int l = 0; ok && l < a->nlayers; l++) {
        Layer *y = &a->layers[l];
        int n;
        ok = fscanf(f, " layer %d %f %d", &y->visible, &y->opacity, &n) == 3;
        for (int i = 0; ok && i < n; i++) {
            Stroke s = { 0 };
            ok = fscanf(f, " stroke %d %f %f %f %f %f %d", &s.eraser, &s.r, &s.g, &s.b, &s.a, &s.width, &s.n) == 7 && s.n >= 0;
            if (!ok) break;
            s.cap = 2 * s.n;
            s.pts = malloc((2 * s.n + 1) * sizeof(float));
            for (int k = 0; ok && k < 2 * s.n; k++) ok = fscanf(f, "%f", &s.pts[k]) == 1;
            PUSH(y->strokes, y->n, y->cap, s);
        }
    }
    int has = 0;
    char line[4096];
    ok = ok && fscanf(f, " image %d %f %f %f %f %f %f", &has, &a->matrix[0], &a->matrix[1], &a->matrix[2],
                      &a->matrix[3], &a->matrix[4], &a->matrix[5]) == 7;
    if (ok && has) {
        ok = fscanf(f, " ") == 0 && fgets(line, sizeof line, f) != NULL;
        line[strcspn(line, "\n")] = 0;
        a->image = strdup(line);
    }
    fclose(f);
    return ok;
}

static int write_fxg(const Artwork *a, const char *path)
{
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               "<Graphic version=\"2.0\" xmlns=\"http://ns.adobe.com/fxg/2008\">\n");
    for (int l = 0; l < a->nlayers; l++) {
        const Layer *y = &a->layers[l];
        fprintf(f, "  <Group visible=\"%s\" alpha=\"%.9g\">\n", y->visible ? "true" : "false", y->opacity);
        for (int i = 0; i < y->n; i++) {
            const Stroke *s = &y->strokes[i];
            if (s->hidden) continue;
            fprintf(f, "    <Path data=\"");
            for (int k = 0; k < s->n; k++) fprintf(f, "%s%.9g %.9g", k ? " L " : "M ", s->pts[2 * k], s->pts[2 * k + 1]);
            fprintf(f, "\"%s>\n      <stroke>\n", s->eraser ? " blendMode=\"erase\"" : "");
            fprintf(f, "        <SolidColorStroke color=\"#%02X%02X%02X\" alpha=\"%.9g\" weight=\"%.9g\"/>\n",
                    channel(s->r), channel(s->g), channel(s->b), s->a, s->width);
            fprintf(f, "      </stroke>\n    </Path>\n");
        }
        fprintf(f, "  </Group>\n");
    }
    fprintf(f, "</Graphic>\n");
    return fclose(f) == 0;
}

/* The value of attribute name in the tag that starts at tag, or NULL. */
static const char *attr(const char *tag, const char *name)
{
    char key[32];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *end = strchr(tag, '>'), *p = strstr(tag, key);
    return p && end && p < end ? p + strlen(key) : NULL;
}

static float attr_float(const char *tag, const char *name, float dflt)
{
    const char *v = attr(tag, name);
    return v ? strtof(v, NULL) : dflt;
}

/* Reads the FXG that write_fxg writes: a Group a layer, a Path a stroke. */
static int read_fxg(Artwork *a, const char *path)
{
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *xml = calloc(size + 1, 1);
    int ok = size > 0 && fread(xml, 1, size, f) == (size_t) size && strstr(xml, "<Graphic");
    fclose(f);
    a->nlayers = 0;
    Layer *y = NULL;
    for (const char *t = xml; ok && (t = strchr(t, '<')); t++) {
        if (!strncmp(t, "<Group", 6)) {
            ok = a->nlayers < MAXLAYERS;
            if (!ok) break;
            y = &a->layers[a->nlayers++];
            const char *v = attr(t, "visible");
            y->visible = !v || strncmp(v, "false", 5);
            y->opacity = attr_float(t, "alpha", 1);
        } else if (!strncmp(t, "<Path", 5)) {
            const char *d = attr(t, "data"), *m = attr(t, "blendMode");
            ok = y && d;
            if (!ok) break;
            Stroke s = { 0 };
            s.eraser = m && !strncmp(m, "erase\"", 6);
            while (*d && *d != '"') {
                char *e;
                float v = strtof(d, &e);
                if (e == d) { d++; continue; }
                PUSH(s.pts, s.n, s.cap, v);
                d = e;
            }
            s.n /= 2;
            PUSH(y->strokes, y->n, y->cap, s);
        } else if (!strncmp(t, "<SolidColorStroke", 17) && y && y->n) {
            Stroke *s = &y->strokes[y->n - 1];
            const char *c = attr(t, "color");
            unsigned rgb = c && *c == '#' ? (unsigned) strtoul(c + 1, NULL, 16) : 0;
            s->r = (rgb >> 16 & 255) / 255.0f; s->g = (rgb >> 8 & 255) / 255.0f; s->b = (rgb & 255) / 255.0f;
            s->a = attr_float(t, "alpha", 1);
            s->width = attr_float(t, "weight", 1);
        }
    }
    free(xml);
    return ok;
}

/* Loading replaces the model only when the whole file reads. */
static int load(Artwork *a, const char *path, int fxg)
{
    Artwork *t = art_new();
    int ok = fxg ? read_fxg(t, path) : read_text(t, path);
    if (ok) {
        clear_model(a);
        a->nlayers = t->nlayers;
        memcpy(a->layers, t->layers, sizeof a->layers);
        memcpy(a->matrix, t->matrix, sizeof a->matrix);
        a->image = t->image;
        free(t);
        touch_root(a, -1);
        a->changed = 0;
    } else art_free(t);
    return ok;
}

/* ---- Artwork JNI ---- */

static Artwork *artwork(JNIEnv *env, jint cid) { return get(env, cid, ARTWORK); }

/* Layer index i of the artwork, or NULL with an exception pending. */
static Layer *layer_at(JNIEnv *env, jint cid, jint i)
{
    Artwork *a = artwork(env, cid);
    if (a && (i < 0 || i >= a->nlayers)) { fail(env, "layer out of range"); return NULL; }
    return a ? &a->layers[i] : NULL;
}

JNIEXPORT jint JNICALL ART(init)(JNIEnv *env, jobject self)
{
    Artwork *a = art_new();
    return a->handle = new_handle(ARTWORK, a);
}

JNIEXPORT void JNICALL ART(dispose)(JNIEnv *env, jobject self, jint cid)
{
    art_free(release(cid, ARTWORK));
}

static void file_call(JNIEnv *env, jint cid, jstring jpath, int save, int fxg)
{
    Artwork *a = artwork(env, cid);
    if (!a) return;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int ok = save ? (fxg ? write_fxg(a, path) : write_text(a, path)) : load(a, path, fxg);
    if (ok && save) a->changed = 0;
    if (!ok) fail(env, save ? "cannot write the file" : "cannot read the file");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL ART(load)(JNIEnv *env, jobject self, jint cid, jstring path) { file_call(env, cid, path, 0, 0); }
JNIEXPORT void JNICALL ART(save)(JNIEnv *env, jobject self, jint cid, jstring path) { file_call(env, cid, path, 1, 0); }
JNIEXPORT void JNICALL ART(loadFromFXG)(JNIEnv *env, jobject self, jint cid, jstring path) { file_call(env, cid, path, 0, 1); }
JNIEXPORT void JNICALL ART(saveAsFXG)(JNIEnv *env, jobject self, jint cid, jstring path) { file_call(env, cid, path, 1, 1); }

JNIEXPORT jboolean JNICALL ART(changed)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    return a && a->changed;
}

JNIEXPORT void JNICALL ART(setChanged)(JNIEnv *env, jobject self, jint cid, jboolean changed)
{
    Artwork *a = artwork(env, cid);
    if (a) a->changed = changed;
}

JNIEXPORT jboolean JNICALL ART(hasImage)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    return a && a->image;
}

JNIEXPORT void JNICALL ART(setImage)(JNIEnv *env, jobject self, jint cid, jstring jpath, jfloatArray transform)
{
    Artwork *a = artwork(env, cid);
    if (!a) return;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    free(a->image);
    a->image = strdup(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->GetFloatArrayRegion(env, transform, 0, 6, a->matrix);
    touch_root(a, -1);
}

JNIEXPORT void JNICALL ART(clearImage)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    if (!a) return;
    free(a->image);
    a->image = NULL;
    touch_root(a, -1);
}

JNIEXPORT jstring JNICALL ART(getImage)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    return a && a->image ? (*env)->NewStringUTF(env, a->image) : NULL;
}

JNIEXPORT void JNICALL ART(getArtBox)(JNIEnv *env, jobject self, jint cid, jfloatArray out)
{
    Artwork *a = artwork(env, cid);
    float r[4];
    if (!a) return;
    to_rect(art_box(a), r);
    (*env)->SetFloatArrayRegion(env, out, 0, 4, r);
}

/* Writes the painted bytes into buffer; when it is full, NativeDataSource.flush hands on a new one. */
JNIEXPORT void JNICALL ART(draw)(JNIEnv *env, jobject self, jint cid, jint layer, jfloatArray jrect, jint options,
                                 jboolean rgba8888, jobject stream, jobject buffer)
{
    Layer *l = layer_at(env, cid, layer);
    float rect[4];
    if (!l) return;
    if (jrect) (*env)->GetFloatArrayRegion(env, jrect, 0, 4, rect);
    int len, done = 0, pos = 0;
    unsigned char *px = render(artwork(env, cid), l, jrect ? rect : NULL, rgba8888, &len);
    jmethodID flush = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "flush", "(I)Ljava/nio/ByteBuffer;");
    while (done < len) {
        unsigned char *dst = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
        jlong cap = dst ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
        if (cap <= 0) { fail(env, "no buffer to draw into"); break; }
        int n = len - done < cap - pos ? len - done : (int) (cap - pos);
        memcpy(dst + pos, px + done, n);
        pos += n;
        done += n;
        if (pos == cap && done < len) {
            buffer = (*env)->CallObjectMethod(env, stream, flush, pos);
            pos = 0;
        }
    }
    if (pos > 0 && !(*env)->ExceptionCheck(env)) (*env)->CallObjectMethod(env, stream, flush, pos);
    free(px);
}

JNIEXPORT jint JNICALL ART(countLayers)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    return a ? a->nlayers : 0;
}

JNIEXPORT jint JNICALL ART(countVisibleLayers)(JNIEnv *env, jobject self, jint cid)
{
    Artwork *a = artwork(env, cid);
    int n = 0;
    for (int l = 0; a && l < a->nlayers; l++) n += a->layers[l].visible;
    return n;
}

JNIEXPORT void JNICALL ART(beginUndoGroup)(JNIEnv *env, jobject self, jint cid, jint layer, jboolean redoable)
{
    if (layer_at(env, cid, layer)) begin_group(artwork(env, cid), layer, redoable);
}

JNIEXPORT void JNICALL ART(revertUndoGroup)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    if (layer_at(env, cid, layer)) revert_group(artwork(env, cid));
}

JNIEXPORT void JNICALL ART(endUndoGroup)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    if (layer_at(env, cid, layer)) end_group(artwork(env, cid));
}

JNIEXPORT void JNICALL ART(abortUndoGroup)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    if (!layer_at(env, cid, layer)) return;
    Artwork *a = artwork(env, cid);
    revert_group(a);
    a->open_id = 0;
}

JNIEXPORT void JNICALL ART(undoChanges)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    if (layer_at(env, cid, layer)) undo(artwork(env, cid), layer);
}

JNIEXPORT void JNICALL ART(redoChanges)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    if (layer_at(env, cid, layer)) redo(artwork(env, cid), layer);
}

JNIEXPORT jint JNICALL ART(undoCount)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    Layer *l = layer_at(env, cid, layer);
    return l ? l->nundo : 0;
}

JNIEXPORT jint JNICALL ART(redoCount)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    Layer *l = layer_at(env, cid, layer);
    return l ? l->nredo : 0;
}

JNIEXPORT void JNICALL ART(clearUndoRedo)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    Layer *l = layer_at(env, cid, layer);
    if (!l) return;
    clear_redo(l);
    l->nundo = 0;
}

JNIEXPORT jboolean JNICALL ART(layerVisibility)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    Layer *l = layer_at(env, cid, layer);
    return l && l->visible;
}

JNIEXPORT void JNICALL ART(setLayerVisibility)(JNIEnv *env, jobject self, jint cid, jint layer, jboolean visible)
{
    Layer *l = layer_at(env, cid, layer);
    if (!l) return;
    l->visible = visible;
    touch_root(artwork(env, cid), layer);
}

JNIEXPORT jfloat JNICALL ART(layerOpacity)(JNIEnv *env, jobject self, jint cid, jint layer)
{
    Layer *l = layer_at(env, cid, layer);
    return l ? l->opacity : 0;
}

JNIEXPORT void JNICALL ART(setLayerOpacity)(JNIEnv *env, jobject self, jint cid, jint layer, jfloat opacity)
{
    Layer *l = layer_at(env, cid, layer);
    if (!l) return;
    l->opacity = opacity;
    touch_root(artwork(env, cid), layer);
}

/* ---- StrokeBuilder ---- */

static void start(Builder *b, int eraser, float x, float y, float r, float g, float bl, float a, float w)
{
    free(b->s.pts);
    Stroke s = { eraser, 0, 0, r, g, bl, a, w, 0, 0, NULL };
    b->s = s;
    PUSH(b->s.pts, b->s.n, b->s.cap, x);
    PUSH(b->s.pts, b->s.n, b->s.cap, y);
    b->s.n = 1;
    b->active = 1;
}

static void add_sample(Builder *b, float x, float y)
{
    int n = 2 * b->s.n;
    PUSH(b->s.pts, n, b->s.cap, x);
    PUSH(b->s.pts, n, b->s.cap, y);
    b->s.n = n / 2;
}

/* Keeps the samples no closer than the tolerance to the last one kept, adds the stroke. */
static int end_stroke(Builder *b, Artwork *a)
{
    Stroke s = b->s;
    int k = 1;
    for (int i = 1; i < s.n; i++) {
        float dx = s.pts[2 * i] - s.pts[2 * k - 2], dy = s.pts[2 * i + 1] - s.pts[2 * k - 1];
        if (sqrtf(dx * dx + dy * dy) < b->tolerance) continue;
        s.pts[2 * k] = s.pts[2 * i];
        s.pts[2 * k + 1] = s.pts[2 * i + 1];
        k++;
    }
    s.n = k;
    add_stroke(a, s);
    b->s.pts = NULL;
    b->active = 0;
    return k;
}

/* The builder, when a stroke has begun on a known artwork; else NULL with an exception pending. */
static Builder *drawing(JNIEnv *env, jint cid, jint art)
{
    Builder *b = get(env, cid, BUILDER);
    if (b && !b->active) { fail(env, "no stroke begun"); return NULL; }
    return b && artwork(env, art) ? b : NULL;
}

JNIEXPORT jint JNICALL BUILDER(init)(JNIEnv *env, jobject self)
{
    return new_handle(BUILDER, calloc(1, sizeof(Builder)));
}

JNIEXPORT void JNICALL BUILDER(dispose)(JNIEnv *env, jobject self, jint cid)
{
    Builder *b = release(cid, BUILDER);
    if (b) free(b->s.pts);
    free(b);
}

JNIEXPORT void JNICALL BUILDER(setFittingParameters)(JNIEnv *env, jobject self, jint cid, jfloat ft, jfloat ct, jfloat st, jint d)
{
    Builder *b = get(env, cid, BUILDER);
    if (!b) return;
    b->tolerance = ft; b->corner = ct; b->smooth = st; b->depth = d;
}

JNIEXPORT void JNICALL BUILDER(beginBrush)(JNIEnv *env, jobject self, jint cid, jint art, jfloat x, jfloat y,
                                            jfloat r, jfloat g, jfloat bl, jfloat a, jfloat w)
{
    Builder *b = get(env, cid, BUILDER);
    if (b && artwork(env, art)) start(b, 0, x, y, r, g, bl, a, w);
}

JNIEXPORT void JNICALL BUILDER(beginEraser)(JNIEnv *env, jobject self, jint cid, jint art, jfloat x, jfloat y, jfloat w)
{
    Builder *b = get(env, cid, BUILDER);
    if (b && artwork(env, art)) start(b, 1, x, y, 0, 0, 0, 1, w);
}

JNIEXPORT void JNICALL BUILDER(addSample)(JNIEnv *env, jobject self, jint cid, jint art, jfloat x, jfloat y, jfloat w)
{
    Builder *b = drawing(env, cid, art);
    if (b) add_sample(b, x, y);
}

JNIEXPORT jint JNICALL BUILDER(endStroke)(JNIEnv *env, jobject self, jint cid, jint art, jfloat t)
{
    Builder *b = drawing(env, cid, art);
    return b ? end_stroke(b, artwork(env, art)) : 0;
}

JNIEXPORT void JNICALL BUILDER(cancelStroke)(JNIEnv *env, jobject self, jint cid, jint art)
{
    Builder *b = get(env, cid, BUILDER);
    if (!b) return;
    free(b->s.pts);
    b->s.pts = NULL;
    b->active = 0;
}

/* ---- DrawingTask ---- */

JNIEXPORT jint JNICALL TASK(init)(JNIEnv *env, jobject self)
{
    return new_handle(TASK, calloc(1, sizeof(Task)));
}

JNIEXPORT void JNICALL TASK(dispose)(JNIEnv *env, jobject self, jint tid)
{
    Task *t = release(tid, TASK);
    if (t) free(t->bytes);
    free(t);
}

JNIEXPORT void JNICALL TASK(capture)(JNIEnv *env, jobject self, jint tid, jint aid, jint layer, jfloatArray jclip)
{
    Task *t = get(env, tid, TASK);
    Layer *l = t ? layer_at(env, aid, layer) : NULL;
    float clip[4];
    if (!l) return;
    if (jclip) (*env)->GetFloatArrayRegion(env, jclip, 0, 4, clip);
    free(t->bytes);
    t->bytes = render(artwork(env, aid), l, jclip ? clip : NULL, 1, &t->len);
    t->begun = 0;
}

JNIEXPORT void JNICALL TASK(begin)(JNIEnv *env, jobject self, jint tid)
{
    Task *t = get(env, tid, TASK);
    if (t && !t->bytes) fail(env, "nothing captured");
    else if (t) { t->pos = 0; t->begun = 1; t->cancelled = 0; }
}

JNIEXPORT void JNICALL TASK(cancel)(JNIEnv *env, jobject self, jint tid)
{
    Task *t = get(env, tid, TASK);
    if (t) t->cancelled = 1;
}

JNIEXPORT jint JNICALL TASK(yield)(JNIEnv *env, jobject self, jint tid, jobject bb)
{
    Task *t = get(env, tid, TASK);
    if (!t || !t->begun || t->cancelled) return 0;
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, bb);
    jlong cap = dst ? (*env)->GetDirectBufferCapacity(env, bb) : 0;
    int n = t->len - t->pos < cap ? t->len - t->pos : (int) cap;
    memcpy(dst, t->bytes + t->pos, n);
    t->pos += n;
    return n;
}

/* ---- Collectors ---- */

static jint collector_new(jint jid, int layer)
{
    Collector *c = calloc(1, sizeof *c);
    c->jid = jid;
    c->layer = layer;
    for (int l = 0; l < MAXLAYERS; l++) c->sum[l] = c->pending[l] = EMPTY;
    return new_handle(COLLECTOR, c);
}

static void watch(JNIEnv *env, jint cid, jint art, int layer)
{
    Collector *c = get(env, cid, COLLECTOR);
    Artwork *a = c ? artwork(env, art) : NULL;
    if (a && layer >= a->nlayers) fail(env, "layer out of range");
    if (!a || layer >= a->nlayers) return;
    c->artwork = art;
    c->layer = layer;
    for (int i = 0; i < a->nwatch; i++) if (a->watchers[i] == cid) return;
    PUSH(a->watchers, a->nwatch, a->capwatch, cid);
}

/* Folds what was recorded since the last update into the sums, and tells the peer if any was. */
static void update(JNIEnv *env, jint cid)
{
    Collector *c = get(env, cid, COLLECTOR);
    int any = 0;
    for (int l = 0; c && l < MAXLAYERS; l++) {
        if (!c->ptouches[l] && !c->proots[l]) continue;
        any = 1;
        grow(&c->sum[l], c->pending[l]);
        c->touches[l] += c->ptouches[l];
        c->roots[l] += c->proots[l];
        c->pending[l] = EMPTY;
        c->ptouches[l] = c->proots[l] = 0;
    }
    if (!any) return;
    jclass peer = (*env)->FindClass(env, "com/adobe/sketch/core/base/air/PeerObject");
    jmethodID dispatch = (*env)->GetStaticMethodID(env, peer, "dispatchStatusEvent", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, peer, dispatch, c->jid, (*env)->NewStringUTF(env, "update"));
}

static void reset(JNIEnv *env, jint cid)
{
    Collector *c = get(env, cid, COLLECTOR);
    for (int l = 0; c && l < MAXLAYERS; l++) {
        c->sum[l] = c->pending[l] = EMPTY;
        c->touches[l] = c->roots[l] = c->ptouches[l] = c->proots[l] = 0;
    }
}

/* The collector and a valid child index, or NULL with an exception pending. */
static Collector *child(JNIEnv *env, jint cid, jint i)
{
    Collector *c = get(env, cid, COLLECTOR);
    if (c && (i < 0 || i >= MAXLAYERS)) { fail(env, "child out of range"); return NULL; }
    return c;
}

static void get_sum(JNIEnv *env, jint cid, jint i, jfloatArray out)
{
    Collector *c = child(env, cid, i);
    float r[4];
    if (!c) return;
    to_rect(c->sum[i], r);
    (*env)->SetFloatArrayRegion(env, out, 0, 4, r);
}

static jint count(JNIEnv *env, jint cid, jint i, int roots)
{
    Collector *c = child(env, cid, i);
    return c ? (roots ? c->roots[i] : c->touches[i]) : 0;
}

static void collector_dispose(jint cid) { free(release(cid, COLLECTOR)); }

JNIEXPORT jint JNICALL CHILD(init)(JNIEnv *env, jobject self, jint jid) { return collector_new(jid, -1); }
JNIEXPORT void JNICALL CHILD(dispose)(JNIEnv *env, jobject self, jint cid) { collector_dispose(cid); }
JNIEXPORT void JNICALL CHILD(watch)(JNIEnv *env, jobject self, jint cid, jint art) { watch(env, cid, art, -1); }
JNIEXPORT void JNICALL CHILD(update)(JNIEnv *env, jobject self, jint cid) { update(env, cid); }
JNIEXPORT void JNICALL CHILD(reset)(JNIEnv *env, jobject self, jint cid) { reset(env, cid); }
JNIEXPORT void JNICALL CHILD(getSum)(JNIEnv *env, jobject self, jint cid, jint i, jfloatArray out) { get_sum(env, cid, i, out); }
JNIEXPORT jint JNICALL CHILD(getNumTouches)(JNIEnv *env, jobject self, jint cid, jint i) { return count(env, cid, i, 0); }
JNIEXPORT jint JNICALL CHILD(getNumRootTouches)(JNIEnv *env, jobject self, jint cid, jint i) { return count(env, cid, i, 1); }

static jint watched(JNIEnv *env, jint cid)
{
    Collector *c = get(env, cid, COLLECTOR);
    return c ? c->layer : 0;
}

JNIEXPORT jint JNICALL SINGULAR(init)(JNIEnv *env, jobject self, jint jid) { return collector_new(jid, 0); }
JNIEXPORT void JNICALL SINGULAR(dispose)(JNIEnv *env, jobject self, jint cid) { collector_dispose(cid); }
JNIEXPORT void JNICALL SINGULAR(watch)(JNIEnv *env, jobject self, jint cid, jint art, jint layer)
{
    if (layer < 0) fail(env, "layer out of range");
    else watch(env, cid, art, layer);
}
JNIEXPORT void JNICALL SINGULAR(update)(JNIEnv *env, jobject self, jint cid) { update(env, cid); }
JNIEXPORT void JNICALL SINGULAR(reset)(JNIEnv *env, jobject self, jint cid) { reset(env, cid); }
JNIEXPORT void JNICALL SINGULAR(getSum)(JNIEnv *env, jobject self, jint cid, jfloatArray out) { get_sum(env, cid, watched(env, cid), out); }
JNIEXPORT jint JNICALL SINGULAR(getNumTouches)(JNIEnv *env, jobject self, jint cid) { return count(env, cid, watched(env, cid), 0); }
JNIEXPORT jint JNICALL SINGULAR(getNumRootTouches)(JNIEnv *env, jobject self, jint cid) { return count(env, cid, watched(env, cid), 1); }

/* ---- ExtensionTests ---- */

JNIEXPORT void JNICALL TESTS(testThrow)(JNIEnv *env, jobject self)
{
    fail(env, "testThrow");
}

static Stroke line(float x0, float y0, float x1, float y1)
{
    Stroke s = { 0, 0, 0, 1, 0, 0, 1, 2, 2, 4, malloc(4 * sizeof(float)) };
    s.pts[0] = x0; s.pts[1] = y0; s.pts[2] = x1; s.pts[3] = y1;
    return s;
}

/* Each check returns NULL when it passes, else what failed. */
static const char *check_save_load(const char *dir)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/unit-check.sketch", dir);
    Artwork *a = art_new(), *b = art_new();
    add_stroke(a, line(1, 2, 30, 40));
    a->layers[2].visible = 0;
    int ok = write_text(a, path) && load(b, path, 0) && b->layers[0].n == 1 && !b->layers[2].visible
             && !memcmp(b->layers[0].strokes[0].pts, a->layers[0].strokes[0].pts, 4 * sizeof(float));
    remove(path);
    art_free(a);
    art_free(b);
    return ok ? NULL : "save and load differ";
}

static const char *check_undo(const char *dir)
{
    Artwork *a = art_new();
    begin_group(a, 1, 1);
    add_stroke(a, line(0, 0, 10, 10));
    end_group(a);
    undo(a, 1);
    Box b = art_box(a);
    int ok = b.x0 > b.x1 && a->layers[1].nredo == 1;
    redo(a, 1);
    ok = ok && art_box(a).x1 == 11 && a->layers[1].nundo == 1;
    art_free(a);
    return ok ? NULL : "undo and redo differ";
}

static const char *check_stroke(const char *dir)
{
    Artwork *a = art_new();
    Builder b = { 1 };
    start(&b, 0, 0, 0, 1, 1, 1, 1, 2);
    add_sample(&b, 0.5f, 0);
    add_sample(&b, 3, 0);
    int ok = end_stroke(&b, a) == 2 && a->layers[0].n == 1;
    art_free(a);
    return ok ? NULL : "stroke kept the wrong samples";
}

static const struct { const char *name; const char *(*run)(const char *dir); } checks[] = {
    { "artwork.saveLoad", check_save_load },
    { "artwork.undo", check_undo },
    { "operators.stroke", check_stroke },
};

JNIEXPORT jint JNICALL TESTS(testUnits)(JNIEnv *env, jobject self, jobject context, jstring jregex)
{
    regex_t re;
    int ran = 0;
    if (!context) { fail(env, "no context"); return 0; }
    jobject dir = (*env)->CallObjectMethod(env, context,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getCacheDir", "()Ljava/io/File;"));
    if (!dir) { fail(env, "no cache folder"); return 0; }
    jstring jdir = (*env)->CallObjectMethod(env, dir,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    const char *regex = (*env)->GetStringUTFChars(env, jregex, NULL);
    int bad = regcomp(&re, regex, REG_EXTENDED | REG_NOSUB);
    (*env)->ReleaseStringUTFChars(env, jregex, regex);
    if (bad) { fail(env, "bad regex"); return 0; }
    const char *path = (*env)->GetStringUTFChars(env, jdir, NULL);
    for (size_t i = 0; i < sizeof checks / sizeof checks[0]; i++) {
        if (regexec(&re, checks[i].name, 0, NULL, 0)) continue;
        const char *error = checks[i].run(path);
        ran++;
        if (error) { fail(env, error); break; }
    }
    (*env)->ReleaseStringUTFChars(env, jdir, path);
    regfree(&re);
    return ran;
}
