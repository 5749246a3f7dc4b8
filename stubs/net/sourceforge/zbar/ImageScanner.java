// Local stand-in for ZBar's net.sourceforge.zbar.ImageScanner (libs/zbar.jar of the
// me.dm7.barcodescanner:zbar AAR, whose native zbarjni cannot load on the JVM).
// Decodes QR codes only, with ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    /** ZBar's config id for enabling a symbology (ZBAR_CFG_ENABLE). */
    private static final int CFG_ENABLE = 0;

    private boolean qrEnabled = true;
    private List<Symbol> results = new ArrayList<Symbol>();

    /**
     * Only enabling or disabling QR codes (symbology 64, or 0 for all) is kept; other settings
     * are ignored.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == CFG_ENABLE && (symbology == 0 || symbology == Symbol.QRCODE)) {
            qrEnabled = value != 0;
        }
    }

    /** Returns the number of symbols found, 0 when none. */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        if (qrEnabled) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            try {
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                results.add(new Symbol(Symbol.QRCODE, result.getText()));
            } catch (ReaderException e) {
                // no QR code in this frame
            }
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
