/* Native part of SudokuPreview: finds a printed sudoku in a camera frame, reads its digits, solves
 * it and draws the missing digits into the picture that is shown. Plain C with JNI. */
#include <jni.h>
#include <stdlib.h>

#define MAX_CONTEXTS 8
#define GW 8	/* Width and height of a digit in the table. */
#define GH 12
#define P 64	/* Samples across a cell when reading it. */
#define BOX(i) (18 + (i) / 27 * 3 + (i) % 9 / 3)

/* Digits 1 to 9, a byte a row, left pixel in the high bit: matched when reading, drawn when solved. */
static const unsigned char digits[9][GH] = {
	{0x38,0x78,0x18,0x18,0x18,0x18,0x18,0x18,0x18,0x18,0x18,0x7e},
	{0x7c,0xc6,0x83,0x03,0x02,0x06,0x0c,0x18,0x30,0x60,0xe1,0xff},
	{0x7c,0xc6,0x02,0x02,0x06,0x3c,0x06,0x03,0x03,0x83,0xc6,0xfc},
	{0x0e,0x1c,0x14,0x34,0x24,0x44,0xc4,0x86,0xff,0x06,0x04,0x0e},
	{0x7e,0x40,0x40,0x40,0x7c,0x46,0x03,0x03,0x03,0x83,0xc6,0xfc},
	{0x3e,0x62,0x40,0xc0,0xdc,0xe6,0xc3,0xc3,0xc3,0xc3,0x66,0x3c},
	{0xff,0x83,0x02,0x06,0x04,0x0c,0x0c,0x08,0x18,0x10,0x30,0x30},
	{0x3c,0x66,0xc3,0xc3,0x66,0x3c,0x66,0xc3,0xc3,0xc3,0xe7,0x3c},
	{0x3c,0x66,0xc2,0xc3,0xc3,0xc3,0x67,0x3b,0x03,0x02,0x46,0x78},
};

/* The work buffers for one frame size. */
typedef struct {
	int cx, cy;
	int *sum;			/* Integral image of the luminance, (cx+1)*(cy+1). */
	unsigned char *dark;	/* 0 light, 1 dark, 2 dark and visited, 3 the grid. */
	int *stack;			/* Pixels still to visit while filling a shape. */
	unsigned char *ink;	/* How much darker each pixel is than the mean around it. */
} Context;

/* A pointer does not fit in a Java int, so handles are table index + 1. */
static Context *contexts[MAX_CONTEXTS];

JNIEXPORT jint JNICALL Java_com_alnefen_sudokusolver_SudokuPreview_initContext(JNIEnv *env, jobject self, jint cx, jint cy)
{
	for (int i = 0; i < MAX_CONTEXTS; i++)
		if (!contexts[i]) {
			Context *c = malloc(sizeof(Context));
			c->cx = cx;
			c->cy = cy;
			c->sum = calloc((cx + 1) * (cy + 1), sizeof(int));
			c->dark = malloc(cx * cy);
			c->ink = malloc(cx * cy);
			c->stack = malloc(cx * cy * sizeof(int));
			contexts[i] = c;
			return i + 1;
		}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alnefen_sudokusolver_SudokuPreview_closeContext(JNIEnv *env, jobject self, jint handle)
{
	Context *c = contexts[handle - 1];
	free(c->sum);
	free(c->dark);
	free(c->stack);
	free(c->ink);
	free(c);
	contexts[handle - 1] = NULL;
	return 0;
}

/* Gives value to to the 8-connected shape of value from at seed; returns its size, and in *edge
 * whether it touches the frame's edge. */
static int fill(Context *c, int seed, int from, int to, int *edge)
{
	int n = 0, top = 0;
	*edge = 0;
	c->dark[seed] = to;
	c->stack[top++] = seed;
	while (top) {
		int i = c->stack[--top], x = i % c->cx, y = i / c->cx;
		n++;
		if (x == 0 || y == 0 || x == c->cx - 1 || y == c->cy - 1)
			*edge = 1;
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++)
				if (x + dx >= 0 && x + dx < c->cx && y + dy >= 0 && y + dy < c->cy && c->dark[i + dy * c->cx + dx] == from) {
					c->dark[i + dy * c->cx + dx] = to;
					c->stack[top++] = i + dy * c->cx + dx;
				}
	}
	return n;
}

/* Maps (u, v) of the unit square through the grid's perspective mapping h to a pixel index, or -1
 * outside the frame. */
static int map(const double *h, double u, double v, int cx, int cy)
{
	double d = h[6] * u + h[7] * v + 1, x = (h[0] * u + h[1] * v + h[2]) / d, y = (h[3] * u + h[4] * v + h[5]) / d;
	return x >= 0 && x < cx && y >= 0 && y < cy ? (int) y * cx + (int) x : -1;
}

/* Reads cell k (0 to 80): the digit whose table picture correlates best with the print, or 0. */
static int readCell(Context *c, const double *h, int k)
{
	int a[GH + 2][GW + 2] = {{0}}, n = 0, edge, x0 = P, x1 = 0, y0 = P, y1 = 0, digit = 0;
	int ps[P][P];
	unsigned char s[P][P];
	Context cell = {P, P, NULL, &s[0][0], c->stack};
	// The middle of the cell, where the print is the dark shapes that keep off its edge.
	for (int j = 0; j < P; j++)
		for (int i = 0; i < P; i++) {
			int p = ps[j][i] = map(h, (k % 9 + 0.1 + 0.8 * (i + 0.5) / P) / 9, (k / 9 + 0.1 + 0.8 * (j + 0.5) / P) / 9, c->cx, c->cy);
			s[j][i] = p >= 0 && c->dark[p] == 2;
		}
	for (int j = 0; j < P; j++)
		for (int i = 0; i < P; i++)
			if (s[j][i] == 1 && (fill(&cell, j * P + i, 1, 2, &edge), !edge))
				fill(&cell, j * P + i, 2, 3, &edge);
	for (int j = 0; j < P; j++)
		for (int i = 0; i < P; i++)
			if (s[j][i] == 3) {
				n++;
				x0 = i < x0 ? i : x0;
				x1 = i > x1 ? i : x1;
				y0 = j < y0 ? j : y0;
				y1 = j > y1 ? j : y1;
			}
	if (n < P * P / 40)
		return 0;
	// Its ink, scaled to the table's height and halfway to its width, centred, in a with a free border.
	double height = y1 - y0 + 1, width = (height * GW / GH + x1 - x0 + 1) / 2, mid = (x0 + x1 + 1) / 2.0, best = 0;
	for (int j = y0; j <= y1; j++)
		for (int i = x0; i <= x1; i++) {
			double x = (i + 0.5 - mid) / width * GW + GW / 2.0;
			if (ps[j][i] >= 0 && c->dark[ps[j][i]] != 3 && x >= 0 && x < GW)
				a[(int) ((j - y0) * GH / height) + 1][(int) x + 1] += c->ink[ps[j][i]];
		}
	for (int d = 0; d < 9; d++) {
		double on = 0, dot = 0, total = 0;
		for (int j = 0; j < GH; j++)
			for (int i = 0; i < GW; i++) {
				// Blurred, so that a stroke a little off the table's still counts.
				int b = 0;
				for (int y = 0; y < 3; y++)
					for (int x = 0; x < 3; x++)
						b += a[j + y][i + x] << ((y == 1) + (x == 1));
				total += b;
				if (digits[d][j] & 0x80 >> i)
					on++, dot += b;
			}
		// Normalised cross-correlation, squared with its sign.
		double r = dot * GW * GH - on * total, score = r * (r < 0 ? -r : r) / (on * (GW * GH - on));
		if (score > best)
			best = score, digit = d + 1;
	}
	return digit;
}

/* Digits used in the rows, columns and boxes, from the masks m. */
static int used(const int *m, int i)
{
	return m[i / 9] | m[9 + i % 9] | m[BOX(i)];
}

static void toggle(int *m, int i, int d)
{
	m[i / 9] ^= 1 << d;
	m[9 + i % 9] ^= 1 << d;
	m[BOX(i)] ^= 1 << d;
}

/* Fills the free cells of g; returns 1 when solved. The cell with the fewest choices goes first. */
static int solve(int *g, int *m)
{
	int best = -1, fewest = 10;
	for (int i = 0; i < 81; i++)
		if (!g[i]) {
			int n = 9 - __builtin_popcount(used(m, i));
			if (n < fewest)
				fewest = n, best = i;
		}
	if (best < 0)
		return 1;
	for (int d = 1; d <= 9; d++)
		if (!(used(m, best) >> d & 1)) {
			toggle(m, best, g[best] = d);
			if (solve(g, m))
				return 1;
			toggle(m, best, d);
			g[best] = 0;
		}
	return 0;
}

/* Draws digit d upright in cell k, scaled to the cell through h. */
static void drawDigit(const double *h, int k, int d, jint *out, int cx, int cy)
{
	for (int j = 0; j < GH * 8; j++)
		for (int i = 0; i < GW * 8; i++)
			if (digits[d - 1][j / 8] & 0x80 >> i / 8) {
				int p = map(h, (k % 9 + 0.3 + 0.4 * (i + 0.5) / (GW * 8)) / 9, (k / 9 + 0.2 + 0.6 * (j + 0.5) / (GH * 8)) / 9, cx, cy);
				if (p >= 0)
					out[p] = 0xffe00000;
			}
}

/* Turns the frame into the picture that is shown and solves the sudoku in it; returns the number of
 * puzzles found and solved. debug 1 shows the thresholded picture, 2 and above the grid found too. */
JNIEXPORT jint JNICALL Java_com_alnefen_sudokusolver_SudokuPreview_convert(JNIEnv *env, jobject self, jbyteArray y, jintArray rgb, jint handle, jint cx, jint cy, jint debug)
{
	Context *c = contexts[handle - 1];
	unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, y, NULL);
	jint *out = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);
	int w = cx + 1, r = cx / 64 + 1, best = -1, size = 0, solved = 0, *s = c->sum;

	// Integral image of the luminance plane, the first cx*cy bytes of the NV21 frame.
	for (int j = 0; j < cy; j++)
		for (int i = 0, row = 0; i < cx; i++) {
			row += in[j * cx + i];
			s[(j + 1) * w + i + 1] = s[j * w + i + 1] + row;
		}
	// A pixel is dark when it is an eighth darker than the mean around it, so uneven light does not matter.
	for (int j = 0; j < cy; j++)
		for (int i = 0; i < cx; i++) {
			int x0 = i > r ? i - r : 0, x1 = i + r < cx ? i + r + 1 : cx, y0 = j > r ? j - r : 0, y1 = j + r < cy ? j + r + 1 : cy;
			int p = j * cx + i, g = in[p], mean = (s[y1 * w + x1] - s[y0 * w + x1] - s[y1 * w + x0] + s[y0 * w + x0]) / ((x1 - x0) * (y1 - y0));
			c->dark[p] = g * 8 < mean * 7;
			c->ink[p] = g < mean ? mean - g : 0;
			if (debug > 0)
				g = c->dark[p] ? 0 : 255;
			out[p] = 0xff000000 | g * 0x10101;
		}
	// The grid is the largest dark shape that keeps off the frame's edge.
	for (int i = 0; i < cx * cy; i++)
		if (c->dark[i] == 1) {
			int edge, n = fill(c, i, 1, 2, &edge);
			if (!edge && n > size)
				size = n, best = i;
		}
	if (best >= 0) {
		int edge, p[4][2], given[81], g[81], m[27] = {0}, givens = 0;
		fill(c, best, 2, 3, &edge);
		// Its outer corners, clockwise from the top left.
		for (int k = 0; k < 4; k++)
			p[k][0] = best % cx, p[k][1] = best / cx;
		for (int i = 0; i < cx * cy; i++)
			if (c->dark[i] == 3) {
				int x = i % cx, y = i / cx;
				if (x + y < p[0][0] + p[0][1])
					p[0][0] = x, p[0][1] = y;
				if (x - y > p[1][0] - p[1][1])
					p[1][0] = x, p[1][1] = y;
				if (x + y > p[2][0] + p[2][1])
					p[2][0] = x, p[2][1] = y;
				if (x - y < p[3][0] - p[3][1])
					p[3][0] = x, p[3][1] = y;
			}
		// The perspective mapping of the unit square onto the corners.
		double sx = p[0][0] - p[1][0] + p[2][0] - p[3][0], sy = p[0][1] - p[1][1] + p[2][1] - p[3][1];
		double dx1 = p[1][0] - p[2][0], dx2 = p[3][0] - p[2][0], dy1 = p[1][1] - p[2][1], dy2 = p[3][1] - p[2][1];
		double den = dx1 * dy2 - dx2 * dy1, gu = (sx * dy2 - dx2 * sy) / den, gv = (dx1 * sy - sx * dy1) / den;
		double h[8] = {p[1][0] - p[0][0] + gu * p[1][0], p[3][0] - p[0][0] + gv * p[3][0], p[0][0],
				p[1][1] - p[0][1] + gu * p[1][1], p[3][1] - p[0][1] + gv * p[3][1], p[0][1], gu, gv};

		// Givens that break a rule, or too few for a sudoku, give no result.
		for (int i = 0; i < 81; i++)
			if ((g[i] = given[i] = readCell(c, h, i))) {
				givens += used(m, i) >> g[i] & 1 ? -81 : 1;
				toggle(m, i, g[i]);
			}
		if (givens >= 17 && (solved = solve(g, m)))
			for (int i = 0; i < 81; i++)
				if (!given[i])
					drawDigit(h, i, g[i], out, cx, cy);
		if (debug > 1) {
			for (int t = 0; t < 1000; t++) {
				double a = t / 1000.0, e[4][2] = {{a, 0}, {1, a}, {1 - a, 1}, {0, 1 - a}};
				for (int k = 0; k < 4; k++) {
					int q = map(h, e[k][0], e[k][1], cx, cy);
					if (q >= 0)
						out[q] = 0xff00c000;
				}
			}
			for (int k = 0; k < 4; k++)
				for (int j = p[k][1] - 3; j <= p[k][1] + 3; j++)
					for (int i = p[k][0] - 3; i <= p[k][0] + 3; i++)
						if (i >= 0 && i < cx && j >= 0 && j < cy)
							out[j * cx + i] = 0xff0000ff;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, rgb, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, y, in, JNI_ABORT);
	return solved;
}
