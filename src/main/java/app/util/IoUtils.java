/*
 * Closes without propagating errors; a null argument ends caught too.
 */
package app.util;

import java.io.Closeable;

public class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable th) {
        }
    }
}
