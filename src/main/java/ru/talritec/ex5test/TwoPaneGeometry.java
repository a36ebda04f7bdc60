/*
 * Splits a rectangle into two side-by-side panes, each {left, top, right, bottom}, separated by
 * gap; ratio is the left pane's percent of the width left after the gap.
 */
package ru.talritec.ex5test;

/** Чистое распределение клиентской области без обращений к WindowManager. */
public final class TwoPaneGeometry {
    public static int[][] split(int left, int top, int right, int bottom, int gap, int ratio) {
        if (left < 0 || top < 0 || right - left < 240 || bottom - top < 120
                || gap < 0 || gap > 40 || ratio < 20 || ratio > 80) {
            throw new IllegalArgumentException("Недостаточно места для двух окон или неверное соотношение");
        }
        // Example: 0..1000 with gap 20 and ratio 50 gives free 980 and middle 490, so the panes
        // are 0–490 and 510–1000.
        int free = right - left - gap;
        int middle = left + Math.round(free * ratio / 100f);
        return new int[][] {
                {left, top, middle, bottom},
                {middle + gap, top, right, bottom}
        };
    }
}
