// Local stand-in for ZBar's net.sourceforge.zbar.Image (libs/zbar.jar of the
// me.dm7.barcodescanner:zbar AAR, whose native zbarjni cannot load on the JVM).
// Holds a frame of Y800 (8-bit luminance) bytes.
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
