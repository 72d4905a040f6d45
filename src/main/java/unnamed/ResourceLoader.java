package unnamed;

import com.lannolor.agave.MessageSink;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceLoader implements MessageSink {

    /**
     * Check whether a resource at a given path exists.
     * @param path
     *            a path to a resource
     * @return true if the resource exists; false, otherwise
     */
    public final boolean resourceExists(final String path) {
        // The lookup goes through String's class, so paths resolve as absolute from the resource
        // root. The stream is opened only as a check and is closed at once.
        final InputStream stream = path.getClass().getResourceAsStream(path);
        if (stream == null) { return false; }
        try { stream.close(); } catch (final IOException e) { e.printStackTrace(); }
        return true;
    }

    public final String[] readStringArray(final String filename)
            throws IOException {

        final InputStream file = filename.getClass().getResourceAsStream(filename);
        final DataInputStream input = new DataInputStream(file);
        // Format: an int count followed by that many UTF strings. A missing resource fails as soon
        // as the first read happens.
        final int length = input.readInt();
        final String[] result = new String[length];
        for (int i = 0; i < length; i++) {
            result[i] = input.readUTF();
        }
        input.close();
        return result;
    }

    /**
     * Method to read a resource file and extract all shorts into an integer
     * array.
     * @param filename
     *            the path to the resource
     * @return an integer array with the data
     */
    public final int[] readShortArray(final String filename) {
        try {
            final InputStream file = filename.getClass().getResourceAsStream(filename);
            if (file == null) { throw new IOException("File not found "
                    + filename); }
            final DataInputStream input = new DataInputStream(file);
            final int column_count;
            // Format: a short row count, then 4 shorts per row; for example, 3 rows gives 12
            // values. A value of -1 anywhere counts as corrupt.
            final short rows = input.readShort();
            if (rows == -1) { throw new Exception(
                    "Bad format (size = -1) in " + filename); }
            column_count = 4;
            final int[] array = new int[rows * column_count];
            for (int i = 0; i < rows * column_count; i++) {
                final short shortValue = input.readShort();
                if (shortValue == -1) { throw new Exception(
                        "Bad format (data = -1) in " + filename); }
                array[i] = shortValue;
            }
            input.close();
            return array;
        } catch (final Throwable e) {
            // Every failure, checked ones included, leaves the method without being wrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * @param filename
     * @return A map from each stored key of an entry to the entry's index.
     */
    public final Hashtable readIndexMap(final String filename)
            throws IOException {
        final Hashtable map_result = new Hashtable();
        final InputStream file = filename.getClass().getResourceAsStream(filename);
        if (file == null) { throw new IOException("File not found "
                + filename); }
        final DataInputStream input = new DataInputStream(file);
        final short size = input.readShort();
        // The UTF string and byte after the count are header fields and are skipped.
        input.readUTF();
        input.readByte();
        for (int i = 0; i < size; i++) {
            final short map_index = input.readShort();
            final short scr_index = input.readShort();
            map_result.put(new Integer(map_index), new Integer(i));
            // A second key of 0 means none; if keys are repeated, the later entry wins.
            if (scr_index != 0) {
                map_result.put(new Integer(scr_index), new Integer(i));
            }
        }
        input.close();
        return map_result;
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
