/*
 * Reads a raw resource as text line by line and ends every line, including the last, with '\n'. If
 * reading throws, the partial text is dropped and an empty string is returned. The stream is
 * closed in every case.
 */
package render.geometry;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ResourceReader {
    public static String readRawResource(Resources res, int id) {
        InputStream inputStream = res.openRawResource(id);
        // No charset is given, so the platform default decodes the bytes.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;

        StringBuilder body = new StringBuilder();

        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (Exception e) {
            body = new StringBuilder();
            e.printStackTrace();
        } finally {
            try {
                // Closing the underlying stream directly is enough, because the readers add no
                // resources of their own.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return body.toString();
    }
}
