/* Stand-in for the SDK's NMedia native library: images (raw pixel data; PGM/BMP decoded; JPEG and PNG decoded
 * with libjpeg/libpng where the build finds them, else kept as their bytes with the size read from the
 * header), image formats, pixel formats. */
#include "nrt.h"
#include "gen_enums.h"
#include <stdio.h>
#include <setjmp.h>
#ifdef HAVE_JPEG
#include <jpeglib.h>
#endif
#ifdef HAVE_PNG
#include <png.h>
#endif

#define PF_GRAY8 0x301001
#define PF_RGB8 0x303003
#define PF_RGBA8 0x304103

typedef struct { int pf, w, h; size_t stride; float hres, vres; uint8_t *pix; uint8_t *enc; size_t encsize; char encfmt, srcfmt; } Img;
/* encfmt: bytes kept encoded, 'J' JPEG, 'P' PNG, 0 none; srcfmt: the format the image was read from */

static int pf_bits(int pf) { int c = (pf >> 12) & 0xf, b = (pf >> 20) & 0xf; return c * (1 << b); }
static int pf_bpp(int pf) { return (pf_bits(pf) + 7) / 8; }
static int pf_ok(int pf) { return pf == PF_GRAY8 || pf == PF_RGB8 || pf == PF_RGBA8; }

NAPI int32_t NPixelFormatIsValid(int32_t pf) { return pf != 0 && ((pf >> 12) & 0xf) != 0; }
NAPI int32_t NPixelFormatGetBitsPerPixel(int32_t pf) { return pf_bits(pf); }
NAPI size_t NPixelFormatGetBytesPerPixel(int32_t pf) { return pf_bpp(pf); }
NAPI int NPixelFormatGetRowSize(int32_t pf, int32_t w, size_t align, size_t *out) {
	if (!out) return N_E_NULL_REFERENCE;
	size_t r = ((size_t)pf_bits(pf) * w + 7) / 8;
	if (align > 1) r = (r + align - 1) / align * align;
	*out = r; return 0;
}
NAPI int NPixelFormatToStringN(int32_t pf, void *format, void **out) {
	(void)format;
	char b[32];
	if (!out) return N_E_NULL_REFERENCE;
	snprintf(b, sizeof b, pf == PF_GRAY8 ? "Grayscale8U" : pf == PF_RGB8 ? "Rgb8U" : pf == PF_RGBA8 ? "RgbA8U" : "0x%x", pf);
	*out = nrt_str(b);
	return 0;
}
NAPI int NPixelFormatCalcRowSize(int32_t pf, int32_t w, size_t align, size_t *out) { return NPixelFormatGetRowSize(pf, w, align, out); }

static void img_dtor(NObj *o) { Img *m = o->ext; free(m->pix); free(m->enc); }
Img *media_img(void *h) { return nrt_is(h) && ((NObj *)h)->dtor == img_dtor ? ((NObj *)h)->ext : NULL; }

static NObj *img_new(int pf, int w, int h) {
	NObj *o = nrt_new(nt_type_index("NImage"), sizeof(Img));
	Img *m = o->ext;
	m->pf = pf; m->w = w; m->h = h; m->stride = (size_t)w * pf_bpp(pf);
	m->hres = m->vres = 0;
	if (w > 0 && h > 0) m->pix = calloc(m->stride, h);
	o->dtor = img_dtor;
	return o;
}

/* ---------------------------------------------------------------- decoding */
static unsigned be16(const uint8_t *p) { return p[0] << 8 | p[1]; }
static unsigned be32(const uint8_t *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static unsigned le16(const uint8_t *p) { return p[0] | p[1] << 8; }
static unsigned le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

#ifdef HAVE_JPEG
struct jerr { struct jpeg_error_mgr mgr; jmp_buf jb; };
static void jerr_exit(j_common_ptr c) { longjmp(((struct jerr *)c->err)->jb, 1); }
static NObj *jpeg_decode(const uint8_t *b, size_t n) {
	struct jpeg_decompress_struct d; struct jerr e; NObj *volatile o = NULL;
	d.err = jpeg_std_error(&e.mgr); e.mgr.error_exit = jerr_exit;
	if (setjmp(e.jb)) { jpeg_destroy_decompress(&d); nrt_unref(o); return NULL; }
	jpeg_create_decompress(&d);
	jpeg_mem_src(&d, (unsigned char *)b, n);
	jpeg_read_header(&d, TRUE);
	d.out_color_space = d.num_components == 1 ? JCS_GRAYSCALE : JCS_RGB;
	jpeg_start_decompress(&d);
	o = img_new(d.num_components == 1 ? PF_GRAY8 : PF_RGB8, d.output_width, d.output_height);
	Img *m = o->ext;
	while (d.output_scanline < d.output_height) { JSAMPROW row = m->pix + m->stride * d.output_scanline; jpeg_read_scanlines(&d, &row, 1); }
	jpeg_finish_decompress(&d);
	jpeg_destroy_decompress(&d);
	m->srcfmt = 'J';
	return o;
}
static uint8_t *jpeg_encode(Img *m, size_t *size) {
	struct jpeg_compress_struct c; struct jerr e; unsigned char *volatile out = NULL; unsigned long n = 0;
	c.err = jpeg_std_error(&e.mgr); e.mgr.error_exit = jerr_exit;
	if (setjmp(e.jb)) { jpeg_destroy_compress(&c); free(out); return NULL; }
	jpeg_create_compress(&c);
	jpeg_mem_dest(&c, (unsigned char **)&out, &n);
	c.image_width = m->w; c.image_height = m->h;
	c.input_components = m->pf == PF_GRAY8 ? 1 : 3; c.in_color_space = m->pf == PF_GRAY8 ? JCS_GRAYSCALE : JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, 90, TRUE);
	jpeg_start_compress(&c, TRUE);
	uint8_t *rgb = m->pf == PF_RGBA8 ? malloc((size_t)m->w * 3) : NULL;
	while (c.next_scanline < c.image_height) {
		JSAMPROW row = m->pix + m->stride * c.next_scanline;
		if (rgb) { for (int x = 0; x < m->w; x++) memcpy(rgb + 3 * x, row + 4 * x, 3); row = rgb; }
		jpeg_write_scanlines(&c, &row, 1);
	}
	free(rgb);
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	uint8_t *r = malloc(n); memcpy(r, out, n); free(out);
	*size = n;
	return r;
}
#endif
#ifdef HAVE_PNG
static NObj *png_decode(const uint8_t *b, size_t n) {
	png_image im; memset(&im, 0, sizeof im); im.version = PNG_IMAGE_VERSION;
	if (!png_image_begin_read_from_memory(&im, b, n)) return NULL;
	int gray = !(im.format & PNG_FORMAT_FLAG_COLOR);
	im.format = gray ? PNG_FORMAT_GRAY : PNG_FORMAT_RGB;
	NObj *o = img_new(gray ? PF_GRAY8 : PF_RGB8, im.width, im.height);
	if (!png_image_finish_read(&im, NULL, ((Img *)o->ext)->pix, (png_int_32)((Img *)o->ext)->stride, NULL)) { png_image_free(&im); nrt_unref(o); return NULL; }
	((Img *)o->ext)->srcfmt = 'P';
	return o;
}
#endif

static NObj *decode(const uint8_t *b, size_t n) {
#ifdef HAVE_JPEG
	if (n > 4 && b[0] == 0xff && b[1] == 0xd8) return jpeg_decode(b, n);
#endif
#ifdef HAVE_PNG
	if (n > 24 && !memcmp(b, "\x89PNG", 4)) return png_decode(b, n);
#endif
	if (n > 24 && !memcmp(b, "\x89PNG", 4)) {
		NObj *o = img_new(PF_RGB8, 0, 0); Img *m = o->ext;
		m->w = be32(b + 16); m->h = be32(b + 20); m->stride = (size_t)m->w * 3;
		m->enc = malloc(n); memcpy(m->enc, b, n); m->encsize = n; m->encfmt = m->srcfmt = 'P';
		return o;
	}
	if (n > 4 && b[0] == 0xff && b[1] == 0xd8) {
		size_t i = 2; int w = 0, h = 0;
		while (i + 9 < n && b[i] == 0xff) {
			unsigned mk = b[i + 1], len = be16(b + i + 2);
			if (mk >= 0xc0 && mk <= 0xcf && mk != 0xc4 && mk != 0xc8 && mk != 0xcc) { h = be16(b + i + 5); w = be16(b + i + 7); break; }
			i += 2 + len;
		}
		if (!w || !h) return NULL;
		NObj *o = img_new(PF_RGB8, 0, 0); Img *m = o->ext;
		m->w = w; m->h = h; m->stride = (size_t)w * 3;
		m->enc = malloc(n); memcpy(m->enc, b, n); m->encsize = n; m->encfmt = m->srcfmt = 'J';
		return o;
	}
	if (n > 54 && b[0] == 'B' && b[1] == 'M') {
		unsigned off = le32(b + 10), w = le32(b + 18), bits = le16(b + 28), comp = le32(b + 30);
		int h = (int)le32(b + 22), flip = h > 0;
		if (h < 0) h = -h;
		if (comp != 0 || (bits != 8 && bits != 24 && bits != 32)) return NULL;
		size_t row = ((size_t)w * bits / 8 + 3) & ~(size_t)3;
		if (off + row * h > n) return NULL;
		NObj *o = img_new(bits == 8 ? PF_GRAY8 : PF_RGB8, w, h); Img *m = o->ext;
		for (int y = 0; y < h; y++) {
			const uint8_t *s = b + off + row * (flip ? h - 1 - y : y);
			uint8_t *d = m->pix + m->stride * y;
			for (unsigned x = 0; x < w; x++) {
				if (bits == 8) d[x] = s[x];
				else { int k = bits / 8; d[3 * x] = s[k * x + 2]; d[3 * x + 1] = s[k * x + 1]; d[3 * x + 2] = s[k * x]; }
			}
		}
		return o;
	}
	if (n > 2 && b[0] == 'P' && (b[1] == '5' || b[1] == '6')) {
		int v[3], k = 0; size_t i = 2;
		while (k < 3 && i < n) {
			while (i < n && (b[i] == ' ' || b[i] == '\n' || b[i] == '\r' || b[i] == '\t' || b[i] == '#')) {
				if (b[i] == '#') while (i < n && b[i] != '\n') i++;
				i++;
			}
			int x = 0; while (i < n && b[i] >= '0' && b[i] <= '9') x = x * 10 + (b[i++] - '0');
			v[k++] = x;
		}
		i++;
		int ch = b[1] == '5' ? 1 : 3;
		if (k < 3 || v[2] > 255 || i + (size_t)v[0] * v[1] * ch > n) return NULL;
		NObj *o = img_new(ch == 1 ? PF_GRAY8 : PF_RGB8, v[0], v[1]);
		memcpy(((Img *)o->ext)->pix, b + i, (size_t)v[0] * v[1] * ch);
		return o;
	}
	return NULL;
}

NObj *media_image_from_file(const char *path) {
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END); long n = ftell(f); fseek(f, 0, SEEK_SET);
	uint8_t *b = malloc(n > 0 ? n : 1);
	size_t got = fread(b, 1, n > 0 ? n : 0, f);
	fclose(f);
	NObj *o = decode(b, got);
	free(b);
	return o;
}

/* grayscale view (malloc'd w*h) of an image's pixels; encoded-only images give their bytes folded into
 * w*h cells so that equal files give equal views */
uint8_t *media_gray(void *h, int *pw, int *ph) {
	Img *m = media_img(h);
	if (!m || m->w <= 0 || m->h <= 0) return NULL;
	int w = m->w, hh = m->h;
	uint8_t *g = malloc((size_t)w * hh);
	if (m->pix) {
		int bpp = pf_bpp(m->pf), rgb = ((m->pf >> 12) & 0xf) >= 3;
		for (int y = 0; y < hh; y++) for (int x = 0; x < w; x++) {
			const uint8_t *p = m->pix + m->stride * y + (size_t)x * bpp;
			g[(size_t)y * w + x] = rgb ? (uint8_t)((p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000) : p[0];
		}
	} else {
		size_t n = (size_t)w * hh;
		for (size_t i = 0; i < n; i++) g[i] = m->enc[(i * 7919) % m->encsize];
	}
	*pw = w; *ph = hh;
	return g;
}

/* ---------------------------------------------------------------- encoding */
static uint32_t crc_tab[256];
static uint32_t crc(const uint8_t *b, size_t n, uint32_t c) {
	if (!crc_tab[1]) for (uint32_t i = 0; i < 256; i++) { uint32_t x = i; for (int k = 0; k < 8; k++) x = x & 1 ? 0xedb88320u ^ (x >> 1) : x >> 1; crc_tab[i] = x; }
	c = ~c;
	for (size_t i = 0; i < n; i++) c = crc_tab[(c ^ b[i]) & 0xff] ^ (c >> 8);
	return ~c;
}
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

/* PNG with stored (uncompressed) deflate blocks */
static uint8_t *encode_png(Img *m, size_t *size) {
	int ch = m->pf == PF_GRAY8 ? 1 : m->pf == PF_RGBA8 ? 4 : 3;
	size_t row = (size_t)m->w * ch + 1, raw = row * m->h;
	size_t blocks = raw / 65535 + 1, zlen = 2 + raw + blocks * 5 + 4;
	uint8_t *out = malloc(8 + 25 + 12 + zlen + 12), *p = out;
	memcpy(p, "\x89PNG\r\n\x1a\n", 8); p += 8;
	put32(p, 13); memcpy(p + 4, "IHDR", 4); put32(p + 8, m->w); put32(p + 12, m->h);
	p[16] = 8; p[17] = ch == 1 ? 0 : ch == 4 ? 6 : 2; p[18] = p[19] = p[20] = 0;
	put32(p + 21, crc(p + 4, 17, 0)); p += 25;
	put32(p, zlen); memcpy(p + 4, "IDAT", 4);
	uint8_t *z = p + 8, *q = z;
	*q++ = 0x78; *q++ = 0x01;
	uint32_t a = 1, bsum = 0;
	size_t left = raw, pos = 0;
	do {
		size_t n = left > 65535 ? 65535 : left;
		*q++ = left == n; *q++ = n & 0xff; *q++ = n >> 8; *q++ = ~n & 0xff; *q++ = (~n >> 8) & 0xff;
		for (size_t i = 0; i < n; i++, pos++) {
			size_t y = pos / row, x = pos % row;
			uint8_t v = x == 0 ? 0 : m->pix[m->stride * y + x - 1];
			*q++ = v; a = (a + v) % 65521; bsum = (bsum + a) % 65521;
		}
		left -= n;
	} while (left);
	put32(q, bsum << 16 | a); q += 4;
	put32(q, crc(p + 4, q - (p + 4), 0)); q += 4;
	memcpy(q, "\0\0\0\0IEND\xae\x42\x60\x82", 12); q += 12;
	*size = q - out;
	return out;
}


/* ---------------------------------------------------------------- image formats and infos */
static NObj *g_jpeg;
NAPI int NImageFormatGetJpegEx(void **out) {
	if (!out) return N_E_NULL_REFERENCE;
	if (!g_jpeg) { g_jpeg = nrt_new(nt_type_index("NImageFormat"), 0); g_jpeg->refs = -1; nrt_slot_set(g_jpeg, "Id", 'i', 'J'); }
	*out = g_jpeg;
	return 0;
}
NAPI int NImageGetInfoEx(void *h, void **out) {
	Img *m = media_img(h);
	if (!m || !out) return N_E_NULL_REFERENCE;
	NObj *info = nrt_new(nt_type_index(m->srcfmt == 'J' ? "JpegInfo" : m->srcfmt == 'P' ? "PngInfo" : "NImageInfo"), 0);
	nrt_slot_set(info, "Width", 'i', m->w);
	nrt_slot_set(info, "Height", 'i', m->h);
	if (m->srcfmt == 'J') { void *f; NImageFormatGetJpegEx(&f); nrt_seto(info, "Format", f); }
	*out = info;
	return 0;
}

/* ---------------------------------------------------------------- images */
static NObj *from_rows(int pf, int w, int h, int srcStride, const uint8_t *data, size_t size) {
	NObj *o = img_new(pf, w, h); Img *m = o->ext;
	if (srcStride <= 0) srcStride = (int)m->stride;
	if ((size_t)srcStride * (h - 1) + m->stride > size) { nrt_unref(o); return NULL; }
	for (int y = 0; y < h; y++) memcpy(m->pix + m->stride * y, data + (size_t)srcStride * y, m->stride);
	return o;
}
NAPI int NImageCreateFromDataEx(int32_t pf, int32_t w, int32_t h, int32_t srcStride, int32_t dstStride, void *data, size_t size, void **out) {
	(void)dstStride;
	if (!out || !data) return N_E_NULL_REFERENCE;
	*out = NULL;
	if (!pf_ok(pf)) return nrt_error(N_E_NOT_SUPPORTED, "pixel format 0x%x is not supported", pf);
	if (w <= 0 || h <= 0) return nrt_error(N_E_ARGUMENT, "image size %dx%d", w, h);
	*out = from_rows(pf, w, h, srcStride, data, size);
	return *out ? 0 : nrt_error(N_E_ARGUMENT, "pixel data too small");
}
/* the part (left, top, width, height) of the pixels held by an NBuffer; the image keeps its own copy */
NAPI int NImageCreateWrapperForPartEx(int32_t pf, int32_t sw, int32_t sh, int32_t srcStride, void *buf, int32_t left, int32_t top, int32_t w, int32_t h, void **out) {
	size_t n; uint8_t *p = nrt_buffer_ptr(buf, &n);
	if (!out || !p) return N_E_NULL_REFERENCE;
	*out = NULL;
	if (!pf_ok(pf)) return nrt_error(N_E_NOT_SUPPORTED, "pixel format 0x%x is not supported", pf);
	if (left < 0 || top < 0 || w <= 0 || h <= 0 || left + w > sw || top + h > sh) return nrt_error(N_E_ARGUMENT_OUT_OF_RANGE, "part outside the image");
	if (srcStride <= 0) srcStride = sw * pf_bpp(pf);
	size_t off = (size_t)srcStride * top + (size_t)left * pf_bpp(pf);
	*out = off < n ? from_rows(pf, w, h, srcStride, p + off, n - off) : NULL;
	return *out ? 0 : nrt_error(N_E_ARGUMENT, "pixel data too small");
}
NAPI int NImageCreateFromImageEx(int32_t pf, int32_t stride, void *src, int32_t flags, void **out) {
	(void)stride; (void)flags;
	Img *s = media_img(src);
	if (!s || !out) return N_E_NULL_REFERENCE;
	if (!s->pix) return nrt_error(N_E_NOT_SUPPORTED, "compressed image data cannot be converted");
	if (!pf_ok(pf)) return nrt_error(N_E_NOT_SUPPORTED, "pixel format 0x%x is not supported", pf);
	NObj *o = img_new(pf, s->w, s->h); Img *d = o->ext;
	int sb = pf_bpp(s->pf), db = pf_bpp(pf), srgb = s->pf != PF_GRAY8, drgb = pf != PF_GRAY8;
	for (int y = 0; y < s->h; y++) for (int x = 0; x < s->w; x++) {
		const uint8_t *p = s->pix + s->stride * y + (size_t)x * sb;
		uint8_t *q = d->pix + d->stride * y + (size_t)x * db;
		uint8_t g = srgb ? (uint8_t)((p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000) : p[0];
		if (!drgb) q[0] = g;
		else { q[0] = srgb ? p[0] : g; q[1] = srgb ? p[1] : g; q[2] = srgb ? p[2] : g; if (db == 4) q[3] = sb == 4 ? p[3] : 255; }
	}
	d->hres = s->hres; d->vres = s->vres;
	*out = o;
	return 0;
}
NAPI int NImageCreateFromMemoryN(void *buf, void *format, int32_t flags, void **out) {
	(void)format; (void)flags;
	size_t n; void *p = nrt_buffer_ptr(buf, &n);
	if (!out || !p) return N_E_NULL_REFERENCE;
	*out = decode(p, n);
	return *out ? 0 : nrt_error(N_E_NOT_SUPPORTED, "image format not recognised");
}
NAPI int NImageCreateFromStreamEx(void *stream, void *format, int32_t flags, void **out) {
	(void)format; (void)flags;
	if (!out) return N_E_NULL_REFERENCE;
	size_t n; uint8_t *b = nrt_stream_read_all(stream, &n);
	if (!b) return N_E_IO;
	*out = decode(b, n);
	free(b);
	return *out ? 0 : nrt_error(N_E_NOT_SUPPORTED, "image format not recognised");
}
#define IMGGET(fn, ctype, expr) NAPI int fn(void *h, ctype *out) { Img *m = media_img(h); if (!m || !out) return nrt_error(N_E_NULL_REFERENCE, #fn ": argument is NULL"); *out = (expr); return 0; }
IMGGET(NImageGetWidth, int32_t, m->w)
IMGGET(NImageGetHeight, int32_t, m->h)
IMGGET(NImageGetPixelFormat, int32_t, m->pf)
IMGGET(NImageGetStride, int32_t, (int32_t)m->stride)
NAPI int NImageGetPixels(void *h, void **out) {
	Img *m = media_img(h);
	if (!m || !out) return nrt_error(N_E_NULL_REFERENCE, "NImageGetPixels: argument is NULL");
	*out = m->pix;
	return m->pix ? 0 : nrt_error(N_E_NOT_SUPPORTED, "the stand-in keeps %s images encoded: no pixels", m->encfmt == 'J' ? "JPEG" : "PNG");
}
IMGGET(NImageGetHorzResolution, float, m->hres)
IMGGET(NImageGetVertResolution, float, m->vres)
NAPI int NImageSetHorzResolution(void *h, float v) { Img *m = media_img(h); if (!m) return N_E_NULL_REFERENCE; m->hres = v; return 0; }
NAPI int NImageSetVertResolution(void *h, float v) { Img *m = media_img(h); if (!m) return N_E_NULL_REFERENCE; m->vres = v; return 0; }

/* images kept encoded save their own bytes; others are saved as JPEG (with libjpeg), else as PNG */
NAPI int NImageSaveToMemoryN(void *h, void *format, void *info, int32_t flags, void **out) {
	(void)format; (void)info; (void)flags;
	Img *m = media_img(h);
	if (!m || !out) return N_E_NULL_REFERENCE;
	size_t n; uint8_t *b;
	if (m->enc) { b = malloc(m->encsize); memcpy(b, m->enc, m->encsize); n = m->encsize; }
#ifdef HAVE_JPEG
	else if (m->pix && (b = jpeg_encode(m, &n)) != NULL) {}
#endif
	else if (m->pix) b = encode_png(m, &n);
	else return nrt_error(N_E_INVALID_OPERATION, "image has no data");
	*out = nrt_buffer_new(b, n);
	free(b);
	return 0;
}

/* a rotated (multiples of 90 degrees, clockwise) and/or flipped copy */
static NObj *transform(Img *m, int rot, int flipH, int flipV) {
	int bpp = pf_bpp(m->pf), w = m->w, h = m->h;
	NObj *o = img_new(m->pf, rot % 2 ? h : w, rot % 2 ? w : h); Img *d = o->ext;
	d->hres = m->hres; d->vres = m->vres;
	for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
		int sx = flipH ? w - 1 - x : x, sy = flipV ? h - 1 - y : y, dx, dy;
		switch (rot & 3) {
		case 1: dx = h - 1 - y; dy = x; break;
		case 2: dx = w - 1 - x; dy = h - 1 - y; break;
		case 3: dx = y; dy = w - 1 - x; break;
		default: dx = x; dy = y;
		}
		memcpy(d->pix + d->stride * dy + (size_t)dx * bpp, m->pix + m->stride * sy + (size_t)sx * bpp, bpp);
	}
	return o;
}
/* NImageRotateFlipType: low 2 bits rotation in 90 degree steps, 4 = flip X, 8 = flip Y */
NAPI int NImageRotateFlip(void *h, int32_t type, void **out) {
	Img *m = media_img(h);
	if (!m || !out) return N_E_NULL_REFERENCE;
	if (m->pix) { *out = transform(m, type & 3, (type >> 2) & 1, (type >> 3) & 1); return 0; }
	/* an encoded image keeps its bytes: only its size turns */
	NObj *o = img_new(m->pf, (type & 1) ? m->h : m->w, (type & 1) ? m->w : m->h); Img *d = o->ext;
	free(d->pix); d->pix = NULL;
	d->enc = malloc(m->encsize); memcpy(d->enc, m->enc, m->encsize); d->encsize = m->encsize; d->encfmt = m->encfmt;
	d->hres = m->hres; d->vres = m->vres;
	*out = o;
	return 0;
}
NAPI int NImageFlipVertically(void *h) {
	Img *m = media_img(h);
	if (!m) return N_E_NULL_REFERENCE;
	if (!m->pix) return 0; /* an encoded image keeps its bytes */
	NObj *o = transform(m, 0, 0, 1); Img *d = o->ext;
	uint8_t *t = m->pix; m->pix = d->pix; d->pix = t;
	nrt_unref(o);
	return 0;
}

/* a preview frame (NV21 and the like): its luma plane as a grayscale image of the video format's size */
NAPI int NImageCreateFromVideoSample(void *format, void *data, size_t size, void **out) {
	int w = (int)nrt_geti(format, "Width", 0), h = (int)nrt_geti(format, "Height", 0), stride = (int)nrt_geti(format, "Stride", 0);
	if (!out || !data) return N_E_NULL_REFERENCE;
	*out = NULL;
	if (w <= 0 || h <= 0) return nrt_error(N_E_ARGUMENT, "video format without a frame size");
	*out = from_rows(PF_GRAY8, w, h, stride, data, size);
	return *out ? 0 : nrt_error(N_E_ARGUMENT, "sample data too small");
}
