// Local stand-in for ZBar's net.sourceforge.zbar.SymbolSet (libs/zbar.jar of the
// me.dm7.barcodescanner:zbar AAR, whose native zbarjni cannot load on the JVM).
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
