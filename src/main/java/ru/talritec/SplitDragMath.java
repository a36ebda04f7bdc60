/*
 * Pure geometry for the split drag, where rectangles are {left, top, right, bottom} arrays and
 * shares are percentages. ratios maps a pointer offset to fractional preview shares, and commit
 * snaps them to multiples of 5 under the same limits. rectangles lays the hosts out for a given
 * pair of shares while keeping the gaps between them.
 */
package ru.talritec;

final class SplitDragMath {
    static float width(float[] r) { return r[2] - r[0]; }

    static float height(float[] r) { return r[3] - r[1]; }

    static float clamp(float value, float lower, float upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Half-length of the grip bar. It is collapsed by default; when exclude holds, it grows to
     * reach margin beyond whichever end of [lower, upper] is farther from pointer. It is capped at
     * half the length minus half the margin, but never below half the margin. Example: 120, 48,
     * 1000, with pointer 500 and range 450 to 600, gives max(50, 100) + 48 = 148, which is under
     * the cap of 476.
     */
    static float markerHalf(float collapsed, float margin, float length, float pointer,
                            float lower, float upper, boolean exclude) {
        float result = collapsed;
        if (exclude) {
            result = Math.max(result, Math.max(pointer - lower, upper - pointer) + margin);
        }
        return Math.min(result, Math.max(margin / 2f, length / 2f - margin / 2f));
    }

    /**
     * A share changes by 100 times the offset over the pixels it splits. In schemes 0 and 1 with
     * base widths of 500 and 500, a dx of 100 adds 10 to first. Each share stays at least 20.
     */
    static float[] ratios(float[][] base, int scheme, int index, float first, float second,
                          float dx, float dy) {
        float previewA = first, previewB = second;
        float total = scheme == 2
                ? width(base[0]) + width(base[1]) : width(base[0]);
        float available = total + (scheme == 2 ? width(base[2]) : width(base[1]));
        if (scheme == 2 && index == 0) {
            // first absorbs the change and second takes the rest, so their sum stays constant.
            previewA = clamp(first + 100f * dx / available, 20f, first + second - 20f);
            previewB = first + second - previewA;
        } else if (scheme == 2) {
            // Moves only the second share; the upper limit keeps the third column, 100 - first -
            // second, at least 20.
            previewB = clamp(second + 100f * dx / available, 20f, 80f - first);
        } else if (index == 0) {
            // Scheme 1 mirrors scheme 0, so dragging right shrinks the first share.
            float direction = scheme == 1 ? -dx : dx;
            previewA = clamp(first + 100f * direction / available, 20f, 80f);
        } else {
            float height = height(base[1]) + height(base[2]);
            // The border between stacked hosts uses the vertical offset over their combined
            // height.
            previewB = clamp(second + 100f * dy / height, 20f, 80f);
        }
        return new float[]{previewA, previewB};
    }

    /**
     * Example: a previewA of 47.3 becomes round(9.46) = 9, times 5 = 45, which lies within 20 to
     * 80.
     */
    static int[] commit(int scheme, int index, float previewA, float previewB,
                        int first, int second) {
        int valueA = first, valueB = second;
        if (scheme == 2 && index == 0) {
            valueA = (int) clamp(Math.round(previewA / 5f) * 5, 20f, first + second - 20);
            valueB = first + second - valueA;
        } else if (scheme == 2) {
            valueB = (int) clamp(Math.round(previewB / 5f) * 5, 20f, 80 - first);
        } else if (index == 0) {
            valueA = (int) clamp(Math.round(previewA / 5f) * 5, 20f, 80f);
        } else {
            valueB = (int) clamp(Math.round(previewB / 5f) * 5, 20f, 80f);
        }
        return new int[]{valueA, valueB};
    }

    /**
     * Returns new rectangles; base is cloned and left unchanged. Columns (schemes -1 and 2) run
     * from host 0's left edge, each taking its share of the total width, with the original gaps
     * kept. Scheme -1 gives every later host 100 - previewA.
     */
    static float[][] rectangles(float[][] base, int scheme, float previewA, float previewB) {
        float[][] result = new float[base.length][];
        for (int i = 0; i < base.length; i++) {
            result[i] = base[i].clone();
        }
        if (scheme == -1 || scheme == 2) {
            float total = 0;
            for (float[] r : base) {
                total += width(r);
            }
            float x = base[0][0];
            for (int i = 0; i < base.length; i++) {
                float value = i == 0 ? previewA
                        : scheme == -1 ? 100f - previewA
                        : i == 1 ? previewB : 100f - previewA - previewB;
                result[i][0] = x;
                result[i][2] = x + total * value / 100f;
                if (i + 1 < base.length) {
                    x = result[i][2] + base[i + 1][0] - base[i][2];
                }
            }
        } else {
            // Scheme 0 example: host 0 spans 0 to 500 and hosts 1 and 2 span 510 to 1010. A
            // previewA of 40 gives widthA 400, widthB 600 and secondX 0 + 400 + 10 = 410. Scheme 1
            // puts the column on the left.
            float available = width(base[0]) + width(base[1]);
            float widthA = available * previewA / 100f;
            float widthB = available - widthA;
            float firstX, secondX;
            if (scheme == 0) {
                firstX = base[0][0];
                secondX = firstX + widthA + base[1][0] - base[0][2];
            } else {
                secondX = base[1][0];
                firstX = secondX + widthB + base[0][0] - base[1][2];
            }
            result[0][0] = firstX;
            result[0][2] = firstX + widthA;
            for (int i = 1; i < 3; i++) {
                result[i][0] = secondX;
                result[i][2] = secondX + widthB;
            }
            // Splits the column's combined height by previewB, keeping the original gap between
            // hosts 1 and 2.
            float rightHeight = height(base[1]) + height(base[2]);
            float gap = base[2][1] - base[1][3];
            result[1][3] = base[1][1] + rightHeight * previewB / 100f;
            result[2][1] = result[1][3] + gap;
        }
        return result;
    }
}
