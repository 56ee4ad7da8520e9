/*
 * Process-wide singleton that holds three byte arrays behind plain getters and setters, created
 * lazily on the first getInstance call. Arrays are kept by reference, so a caller that changes an
 * array it passed in or read back changes the stored one.
 */
package unnamed;

public class ByteStore {

    private static ByteStore instance;

    private byte[] firstBytes;
    private byte[] secondBytes;
    private byte[] thirdBytes;

    /**
     * The first and third arrays start empty, but the second stays null until setSecondBytes is
     * called, so readers of getSecondBytes must handle null.
     */
    private ByteStore() {
        setFirstBytes(new byte[]{});
        setThirdBytes(new byte[]{});
    }

    public static ByteStore getInstance() {
        if (instance == null) instance = new ByteStore();
        return instance;
    }

    public byte[] getFirstBytes() {
        return firstBytes;
    }

    public void setFirstBytes(byte[] firstBytes) {
        this.firstBytes = firstBytes;
    }

    public byte[] getSecondBytes() {
        return secondBytes;
    }

    public void setSecondBytes(byte[] secondBytes) {
        this.secondBytes = secondBytes;
    }

    public byte[] getThirdBytes() {
        return thirdBytes;
    }

    public void setThirdBytes(byte[] thirdBytes) {
        this.thirdBytes = thirdBytes;
    }
}
