package com.dalvitor.sync.datasource;

/**
 * Nombres de columna estilo hoja de cálculo para datos sin encabezado: A, B, ... Z, AA, AB, ...
 */
public class AlphabetIndexer {

    public static String[] generateHeaders(int count) {
        String[] headers = new String[count];
        for (int i = 0; i < count; i++) {
            StringBuilder sb = new StringBuilder();
            for (int n = i + 1; n > 0; n = (n - 1) / 26) {
                sb.insert(0, (char) ('A' + (n - 1) % 26));
            }
            headers[i] = sb.toString();
        }
        return headers;
    }
}
