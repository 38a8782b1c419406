package app.util;

import java.io.PrintWriter;

/**
 * chars is one static buffer reused by every call. print holds LOCK from formatting until the text
 * is copied out.
 */
public final class TimeFormatter {
    public static final Object LOCK = new Object();
    public static char[] chars = new char[24];

    /**
     * Formatuje czas trwania w układzie dni, godzin, minut, sekund i milisekund i wypisuje go.
     *
     * @param nanos Czas trwania w milisekundach.
     * @param pw Writer, do którego trafia tekst.
     * @param printNanos Minimalna szerokość pola lub 0.
     */
    public static void print(long nanos, PrintWriter pw, int printNanos) {
        synchronized (LOCK) {
            int len = formatTime(nanos, printNanos);
            pw.print(new String(chars, 0, len));
        }
    }

    /**
     * Formatuje czas trwania w układzie dni, godzin, minut, sekund i milisekund.
     *
     * @param nanos Czas trwania w milisekundach.
     * @param printNanos Minimalna szerokość pola lub 0.
     * @return Długość sformatowanego tekstu.
     */
    public static int formatTime(long nanos, int printNanos) {
        //Sprawdzamy, czy bufor jest wystarczająco duży
        if (chars.length < printNanos) {
            chars = new char[printNanos];
        }

        //Referencja do bufora
        char[] array = chars;

        // Zero prints a bare "0", right-aligned to printNanos, with no sign or unit.
        if (nanos == 0) {
            int pos = 0;
            while (pos < printNanos - 1) {
                array[pos++] = ' ';
            }
            array[pos] = '0';
            return pos + 1;
        }

        int plusMinus;
        if (nanos > 0) {
            plusMinus = '+';
        } else {
            plusMinus = '-';
            nanos = -nanos;
        }

        // Example: 3723004 gives remSeconds 4 and timeSeconds 3723, which splits into 1 h, 2 m and
        // 3 s.
        int remSeconds = (int) (nanos % 1000);
        int timeSeconds = (int) Math.floor(nanos / 1000);
        int days = 0, hours = 0, minutes = 0;
        if (timeSeconds > 60 * 60 * 24) {
            days = timeSeconds / (60 * 60 * 24);
            timeSeconds -= days * (60 * 60 * 24);
        }
        if (timeSeconds > 60 * 60) {
            hours = timeSeconds / (60 * 60);
            timeSeconds -= hours * (60 * 60);
        }
        if (timeSeconds > 60) {
            minutes = timeSeconds / 60;
            timeSeconds -= minutes * 60;
        }
        int bufferPos = 0;

        boolean loadSpaces = printNanos != 0;
        // accum predicts the width appendNumber will write, so the padding right-aligns the text.
        // For 3723004 and printNanos 15 the text "+1h02m03s004ms" is 14 chars and gets one leading
        // space.
        if (loadSpaces) { //wyrównaj do prawej
            int staticFieldLength = accum(days, 1, false, 0); //dni
            staticFieldLength += accum(hours, 1, staticFieldLength > 0, 2); //godziny
            staticFieldLength += accum(minutes, 1, staticFieldLength > 0, 2); //minuty
            staticFieldLength += accum(timeSeconds, 1, staticFieldLength > 0, 2); //sekundy

            //Milisekundy i znak +/-
            staticFieldLength += accum(remSeconds, 2, true, staticFieldLength > 0 ? 3 : 0) + 1;

            //Dodajemy paddingi
            while (staticFieldLength < printNanos) {
                array[bufferPos] = ' ';
                bufferPos++;
                staticFieldLength++;
            }
        }

        //Pierwszy znak to +/-
        array[bufferPos++] = (char) plusMinus;

        //Czy wypełniamy cyfry zerami
        int tabulated = loadSpaces ? 1 : 0;

        //Wklepujemy formatowane liczby
        int wroteDays = appendNumber(array, days, 'd', bufferPos, false, 0);
        // A unit is forced once a larger unit was written. Leading zero units are dropped but
        // inner zeros stay, e.g. "+1h0m5s0ms".
        int wroteHours = appendNumber(array, hours, 'h', wroteDays, wroteDays != bufferPos, 2 * tabulated);
        int wroteMinutes = appendNumber(array, minutes, 'm', wroteHours, wroteHours != bufferPos, 2 * tabulated);
        int wroteSeconds = appendNumber(array, timeSeconds, 's', wroteMinutes, wroteMinutes != bufferPos, 2 * tabulated);
        // Milliseconds are always written. They get three digits only when padding is on and a
        // larger unit precedes them.
        bufferPos = appendNumber(array, remSeconds, 'm', wroteSeconds, true,
                wroteSeconds != bufferPos && tabulated > 0 ? 3 * tabulated : 0);
        array[bufferPos++] = 's'; //terminator milisekund
        return bufferPos;
    }

    /**
     * Wklepuje liczbę na odpowiednią pozycję bufora z przyrostkiem.
     *
     * @param tab Bufor.
     * @param v Liczba do wpisania.
     * @param i Przyrostek jednostki.
     * @param pos Pozycja.
     * @param wrote Czy wpisać liczbę także wtedy, gdy jest zerem.
     * @param padToDigits Do ilu cyfr wypełniać zerami.
     * @return Nowa pozycja bufora.
     */
    public static int appendNumber(char[] tab, int v, char i, int pos, boolean wrote, int padToDigits) {
        // Writes at most three digits. A zero is skipped unless wrote is set, and pos is then
        // returned unchanged. Example: v 7 with padToDigits 3 gives "007".
        if (wrote || v > 0) {
            int start = pos;
            if (wrote && padToDigits >= 3 || v > 99) { //wkładamy setki?
                int digits = v / 100;
                tab[pos] = (char) (digits + '0');
                pos++;
                v -= digits * 100;
            }
            // Once a hundreds digit is written, the tens digit always follows, so 105 keeps its
            // zero.
            if (wrote && padToDigits >= 2 || v > 9 || start != pos) { //wkładamy dziesiątki?
                int digits = v / 10;
                tab[pos] = (char) (digits + '0');
                pos++;
                v -= digits * 10;
            }
            tab[pos] = (char) (v + '0');
            pos++;
            tab[pos] = i;
            pos++;
        }

        return pos;
    }

    /**
     * Liczy, ile znaków zajmie liczba z przyrostkiem.
     *
     * @param v Liczba do wpisania.
     * @param suffixLength Długość przyrostka.
     * @param force Czy liczyć liczbę także wtedy, gdy jest zerem.
     * @param padToDigits Do ilu cyfr wypełniać zerami.
     * @return Ilość znaków.
     */
    public static int accum(int v, int suffixLength, boolean force, int padToDigits) {
        // Must count exactly what appendNumber writes for the same value and flag, or the right
        // alignment is off by the difference.
        if (v <= 99 && (!force || padToDigits < 3)) {
            if (v <= 9 && (!force || padToDigits < 2)) {
                if (!force && v <= 0) {
                    return 0;
                }
                return suffixLength + 1;
            }
            return suffixLength + 2;
        }
        return suffixLength + 3;
    }
}
