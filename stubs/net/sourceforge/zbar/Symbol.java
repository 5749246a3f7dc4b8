// Local stand-in for ZBar's net.sourceforge.zbar.Symbol (libs/zbar.jar of the
// me.dm7.barcodescanner:zbar AAR, whose native zbarjni cannot load on the JVM).
package net.sourceforge.zbar;

public class Symbol {

    /** ZBar's symbology id for QR codes. */
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
