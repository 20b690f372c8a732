/*
 * bitzahfy: the retro filters behind BitzahLib.
 *
 * Each filter is a machine with its own fixed palette. A picture is filtered by ordered (Bayer)
 * dithering of each pixel to its nearest palette colour. Bitmaps are reached only through
 * android.graphics.Bitmap's own Java methods, so no NDK bitmap library is needed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	const char *name;
	const int *colors;
	int count;
} palette_t;

static const int c64[] = {
	0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F,
	0x6F4F25, 0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595
};

/* normal (0xD7) and bright (0xFF) colours; the two blacks are one */
static const int spectrum[] = {
	0x000000, 0x0000D7, 0xD70000, 0xD700D7, 0x00D700, 0x00D7D7, 0xD7D700, 0xD7D7D7,
	0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF
};

/* NTSC, 16 hues of 8 luminances */
static const int atari2600[] = {
	0x000000, 0x4A4A4A, 0x6F6F6F, 0x8E8E8E, 0xAAAAAA, 0xC0C0C0, 0xD6D6D6, 0xECECEC,
	0x484800, 0x69690F, 0x86861D, 0xA2A22A, 0xBBBB35, 0xD2D240, 0xE8E84A, 0xFCFC54,
	0x7C2C00, 0x904811, 0xA26221, 0xB47A30, 0xC3903D, 0xD2A44A, 0xDFB755, 0xECC860,
	0x901C00, 0xA33915, 0xB55328, 0xC66C3A, 0xD5824A, 0xE39759, 0xF0AA67, 0xFCBC74,
	0x940000, 0xA71A1A, 0xB83232, 0xC84848, 0xD65C5C, 0xE46F6F, 0xF08080, 0xFC9090,
	0x840064, 0x97197A, 0xA8308F, 0xB846A2, 0xC659B3, 0xD46CC3, 0xE07CD2, 0xEC8CE0,
	0x500084, 0x68199A, 0x7D30AD, 0x9246C0, 0xA459D0, 0xB56CE0, 0xC57CEE, 0xD48CFC,
	0x140090, 0x331AA3, 0x4E32B5, 0x6848C6, 0x7F5CD5, 0x956FE3, 0xA980F0, 0xBC90FC,
	0x000094, 0x181AA7, 0x2D32B8, 0x4248C8, 0x545CD6, 0x656FE4, 0x7580F0, 0x8490FC,
	0x001C88, 0x183B9D, 0x2D57B0, 0x4272C2, 0x548AD2, 0x65A0E1, 0x75B5EF, 0x84C8FC,
	0x003064, 0x185080, 0x2D6D98, 0x4288B0, 0x54A0C5, 0x65B7D9, 0x75CCEB, 0x84E0FC,
	0x004030, 0x18624E, 0x2D8169, 0x429E82, 0x54B899, 0x65D1AE, 0x75E7C2, 0x84FCD4,
	0x004400, 0x1A661A, 0x328432, 0x48A048, 0x5CBA5C, 0x6FD26F, 0x80E880, 0x90FC90,
	0x143C00, 0x355F18, 0x527E2D, 0x6E9C42, 0x87B754, 0x9ED065, 0xB4E775, 0xC8FC84,
	0x303800, 0x505916, 0x6D762B, 0x88923E, 0xA0AB4F, 0xB7C25F, 0xCCD86E, 0xE0EC7C,
	0x482C00, 0x694D14, 0x866A26, 0xA28638, 0xBB9F47, 0xD2B656, 0xE8CC63, 0xFCE070
};

static const int vic20[] = {
	0x000000, 0xFFFFFF, 0x8D3E37, 0x72C1C8, 0x80348B, 0x55A049, 0x40318D, 0xAAB95D,
	0x8B5429, 0xD59F74, 0xB86962, 0x87D6DD, 0xAA5FB6, 0x94E089, 0x8071CC, 0xFFFFB2
};

/* the 2C02's colours, each once */
static const int nes[] = {
	0x7C7C7C, 0x0000FC, 0x0000BC, 0x4428BC, 0x940084, 0xA80020, 0xA81000, 0x881400,
	0x503000, 0x007800, 0x006800, 0x005800, 0x004058, 0x000000,
	0xBCBCBC, 0x0078F8, 0x0058F8, 0x6844FC, 0xD800CC, 0xE40058, 0xF83800, 0xE45C10,
	0xAC7C00, 0x00B800, 0x00A800, 0x00A844, 0x008888,
	0xF8F8F8, 0x3CBCFC, 0x6888FC, 0x9878F8, 0xF878F8, 0xF85898, 0xF87858, 0xFCA044,
	0xF8B800, 0xB8F818, 0x58D854, 0x58F898, 0x00E8D8, 0x787878,
	0xFCFCFC, 0xA4E4FC, 0xB8B8F8, 0xD8B8F8, 0xF8B8F8, 0xF8A4C0, 0xF0D0B0, 0xFCE0A8,
	0xF8D878, 0xD8F878, 0xB8F8B8, 0xB8F8D8, 0x00FCFC, 0xF8D8F8
};

/* graphics palette 1, high intensity */
static const int cga[] = { 0x000000, 0x55FFFF, 0xFF55FF, 0xFFFFFF };

/* amber phosphor */
static const int hercules[] = { 0x000000, 0xFFB000 };

/* RGBI */
static const int tandy[] = {
	0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xAA5500, 0xAAAAAA,
	0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
};

/* hi-res: black, white, green, violet, orange, blue */
static const int apple2[] = { 0x000000, 0xFFFFFF, 0x14F53C, 0xFF44FD, 0xFF6A3C, 0x14CFFD };

static const int gameboy[] = { 0x0F380F, 0x306230, 0x8BAC0F, 0x9BBC0F };

#define PAL(n, a) { n, a, (int) (sizeof(a) / sizeof(a[0])) }

static const palette_t palettes[] = {
	PAL("C64", c64), PAL("SPECTRUM", spectrum), PAL("ATARI2600", atari2600), PAL("VIC20", vic20),
	PAL("NES", nes), PAL("CGA", cga), PAL("HERCULES", hercules), PAL("TANDY", tandy),
	PAL("APPLE2", apple2), PAL("GAMEBOY", gameboy)
};

static const int bayer[4][4] = {
	{ 0, 8, 2, 10 },
	{ 12, 4, 14, 6 },
	{ 3, 11, 1, 9 },
	{ 15, 7, 13, 5 }
};

#define RED(c) (((c) >> 16) & 0xFF)
#define GREEN(c) (((c) >> 8) & 0xFF)
#define BLUE(c) ((c) & 0xFF)

/* Looks a palette up by name; an unknown name gets the first one. */
static const palette_t *findPalette(JNIEnv *env, jstring name) {
	const palette_t *found = &palettes[0];
	const char *str = (*env)->GetStringUTFChars(env, name, NULL);
	size_t i;

	for (i = 0; i < sizeof(palettes) / sizeof(palettes[0]); i++) {
		if (strcmp(str, palettes[i].name) == 0) {
			found = &palettes[i];
		}
	}
	(*env)->ReleaseStringUTFChars(env, name, str);
	return found;
}

static int distance(int r, int g, int b, int c) {
	int dr = r - RED(c), dg = g - GREEN(c), db = b - BLUE(c);
	return dr * dr + dg * dg + db * db;
}

static int nearest(const palette_t *pal, int r, int g, int b) {
	int i, best = 0, bestDist = distance(r, g, b, pal->colors[0]);

	for (i = 1; i < pal->count; i++) {
		int d = distance(r, g, b, pal->colors[i]);
		if (d < bestDist) {
			bestDist = d;
			best = i;
		}
	}
	return pal->colors[best];
}

/*
 * How far the dither threshold moves a pixel: the mean distance from each palette colour to its
 * nearest neighbour, so that any mix of two neighbouring colours comes out as a pattern.
 */
static int ditherSpread(const palette_t *pal) {
	int i, j, sum = 0;

	for (i = 0; i < pal->count; i++) {
		int min = 3 * 255 * 255;
		for (j = 0; j < pal->count; j++) {
			int d = distance(RED(pal->colors[i]), GREEN(pal->colors[i]), BLUE(pal->colors[i]), pal->colors[j]);
			if (j != i && d < min)
				min = d;
		}
		sum += min;
	}
	/* square root of the mean squared distance, by bisection */
	{
		int mean = sum / pal->count, lo = 0, hi = 442;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (mid * mid <= mean)
				lo = mid;
			else
				hi = mid - 1;
		}
		return lo;
	}
}

static int clamp(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Dithers w x h ARGB pixels in place to opaque palette colours. */
static void dither(const palette_t *pal, jint *pixels, int w, int h) {
	int x, y, spread = ditherSpread(pal);

	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int c = pixels[y * w + x];
			/* threshold from -spread/2 to +spread/2, centred on zero */
			int off = ((2 * bayer[y & 3][x & 3] + 1) * spread) / 32 - spread / 2;
			pixels[y * w + x] = 0xFF000000 | nearest(pal, clamp(RED(c) + off), clamp(GREEN(c) + off), clamp(BLUE(c) + off));
		}
	}
}

/* BT.601 video range NV21 (a Y plane, then V,U pairs at half resolution) to ARGB */
static jint nv21ToArgb(const jbyte *yuv, int w, int h, int x, int y) {
	int yy = (yuv[y * w + x] & 0xFF) - 16;
	int uvIndex = w * h + (y / 2) * w + (x & ~1);
	int v = (yuv[uvIndex] & 0xFF) - 128;
	int u = (yuv[uvIndex + 1] & 0xFF) - 128;
	int r, g, b;

	if (yy < 0)
		yy = 0;
	r = clamp((1192 * yy + 1634 * v) >> 10);
	g = clamp((1192 * yy - 833 * v - 400 * u) >> 10);
	b = clamp((1192 * yy + 2066 * u) >> 10);
	return 0xFF000000 | (r << 16) | (g << 8) | b;
}

static jobject createBitmap(JNIEnv *env, int w, int h) {
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
	jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
			"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");

	return (*env)->CallStaticObjectMethod(env, bitmapClass, create, w, h,
			(*env)->GetStaticObjectField(env, configClass, argb));
}

/* Hands w x h pixels to bitmap.setPixels. */
static void setPixels(JNIEnv *env, jobject bitmap, jintArray pixels, int w, int h) {
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, set, pixels, 0, w, 0, 0, w, h);
}

JNIEXPORT jobject JNICALL Java_co_ellazo_bitzah_BitzahLib_initlib(JNIEnv *env, jclass cls) {
	/* the palettes are constant: nothing to set up */
	return NULL;
}

JNIEXPORT jobject JNICALL Java_co_ellazo_bitzah_BitzahLib_bitzahfy(JNIEnv *env, jclass cls, jobject obuf, jstring usePal) {
	jclass bitmapClass = (*env)->GetObjectClass(env, obuf);
	int w = (*env)->CallIntMethod(env, obuf, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	int h = (*env)->CallIntMethod(env, obuf, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jboolean mutable = (*env)->CallBooleanMethod(env, obuf, (*env)->GetMethodID(env, bitmapClass, "isMutable", "()Z"));
	jintArray array = (*env)->NewIntArray(env, w * h);
	jobject out = obuf;
	jint *pixels;

	(*env)->CallVoidMethod(env, obuf, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
	if ((*env)->ExceptionCheck(env))
		return NULL;

	pixels = (*env)->GetIntArrayElements(env, array, NULL);
	dither(findPalette(env, usePal), pixels, w, h);
	(*env)->ReleaseIntArrayElements(env, array, pixels, 0);

	/* an immutable bitmap can't take the pixels back: they go to a new one */
	if (!mutable)
		out = createBitmap(env, w, h);
	if (out != NULL)
		setPixels(env, out, array, w, h);
	return out;
}

JNIEXPORT void JNICALL Java_co_ellazo_bitzah_BitzahLib_getColorMap(JNIEnv *env, jclass cls, jintArray input, jstring palette) {
	const palette_t *pal = findPalette(env, palette);
	jint map[256];
	int i;

	/* each 3-3-2 colour, taken at the middle of its cell, gets its nearest palette colour */
	for (i = 0; i < 256; i++) {
		int r = ((i >> 5) & 7) * 32 + 16;
		int g = ((i >> 2) & 7) * 32 + 16;
		int b = (i & 3) * 64 + 32;
		map[i] = nearest(pal, r, g, b);
	}
	/* and each palette colour stands at its own 3-3-2 index, so it shows as itself */
	for (i = 0; i < pal->count; i++) {
		int c = pal->colors[i];
		map[((RED(c) >> 5) << 5) | ((GREEN(c) >> 5) << 2) | (BLUE(c) >> 6)] = c;
	}
	(*env)->SetIntArrayRegion(env, input, 0, 256, map);
}

JNIEXPORT jobject JNICALL Java_co_ellazo_bitzah_BitzahLib_yuvToBitmap(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray yuvdata) {
	jbyte *yuv = (*env)->GetByteArrayElements(env, yuvdata, NULL);
	jintArray array = (*env)->NewIntArray(env, w * h);
	jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
	jobject bitmap;
	int x, y;

	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			pixels[y * w + x] = nv21ToArgb(yuv, w, h, x, y);
	(*env)->ReleaseIntArrayElements(env, array, pixels, 0);
	(*env)->ReleaseByteArrayElements(env, yuvdata, yuv, JNI_ABORT);

	bitmap = createBitmap(env, w, h);
	if (bitmap != NULL)
		setPixels(env, bitmap, array, w, h);
	return bitmap;
}

JNIEXPORT void JNICALL Java_co_ellazo_bitzah_BitzahLib_yuvToBitzahTron(JNIEnv *env, jclass cls, jint bw, jint bh,
		jbyteArray yuvdata, jint preWidth, jint preHeight, jint postWidth, jint postHeight, jstring usePal, jobject bitmap) {
	jbyte *yuv = (*env)->GetByteArrayElements(env, yuvdata, NULL);
	jint *pre = malloc(sizeof(jint) * preWidth * preHeight);
	jintArray array = (*env)->NewIntArray(env, postWidth * postHeight);
	jint *post = (*env)->GetIntArrayElements(env, array, NULL);
	int x, y;

	/* sample the frame at the middle of each pre-size cell */
	for (y = 0; y < preHeight; y++)
		for (x = 0; x < preWidth; x++)
			pre[y * preWidth + x] = nv21ToArgb(yuv, bw, bh, (2 * x + 1) * bw / (2 * preWidth), (2 * y + 1) * bh / (2 * preHeight));
	(*env)->ReleaseByteArrayElements(env, yuvdata, yuv, JNI_ABORT);

	dither(findPalette(env, usePal), pre, preWidth, preHeight);

	/* and blow it up to the post size, each pixel a block */
	for (y = 0; y < postHeight; y++)
		for (x = 0; x < postWidth; x++)
			post[y * postWidth + x] = pre[(y * preHeight / postHeight) * preWidth + x * preWidth / postWidth];
	free(pre);
	(*env)->ReleaseIntArrayElements(env, array, post, 0);

	setPixels(env, bitmap, array, postWidth, postHeight);
}
