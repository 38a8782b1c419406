package app.util;

import android.util.Log;

import java.io.Writer;

/**
 * Klasa Writera, wysyłająca wpisy do klasy Log.
 */
public class LogWriter extends Writer {
    /**
     * Bufor, w którym zbierają się fragmenty.
     */
    public StringBuilder buffer = new StringBuilder(128);

    /**
     * Tag wpisów logu.
     */
    public final String tag;

    /**
     * Writer zapisujący do logu ze zadanym tagiem.
     *
     * @param tag Tag wpisów.
     */
    public LogWriter(String tag) {
        this.tag = tag;
    }

    /**
     * Text not ended by a newline reaches the log only on flush or close.
     */
    @Override
    public void close() {
        //Spłukujemy pozostały tekst
        flushBuffer();
    }

    @Override
    public void flush() {
        //Spłukuj bufor
        flushBuffer();
    }

    /**
     * Wysyła treść bufora jako jeden wpis logu i czyści bufor.
     */
    public final void flushBuffer() {
        // Skipping an empty buffer means consecutive newlines produce no blank log entries.
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void write(char[] inputBuffer, int offset, int count) {
        //Wklepuj fragment bufora do stringa
        for (int i = 0; i < count; i++) {
            char cc = inputBuffer[offset + i];
            // A newline ends one log entry and is not itself logged. With "\r\n" the '\r' stays in
            // the text.
            if (cc == '\n') { //enter
                flushBuffer(); //wysyłamy wpis
            } else { //cokolwiek innego niż enter
                buffer.append(cc); //wklepujemy do bufora
            }
        }
    }
}
