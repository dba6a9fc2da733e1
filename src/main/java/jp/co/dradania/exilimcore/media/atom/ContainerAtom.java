/*
 * Groups child atoms in insertion order and reports itself as a container. Callers walk the tree
 * through getChildren or look up the first child of a given type.
 */
package jp.co.dradania.exilimcore.media.atom;

import java.util.ArrayList;
import java.util.List;

public class ContainerAtom extends Atom {

    //=== private members =====================================================

    private ArrayList<Atom> mChildren;

    //=== constructor =========================================================

    public ContainerAtom(long offset, int size, boolean extended) {
        super(offset, size, extended);

        mChildren = new ArrayList<Atom>();
    }

    //=== overrides ===========================================================

    @Override
    public String toString() {
        return super.toString()
               + " children:" + mChildren.size();
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    //=== exposed methods =====================================================

    public void add(Atom child) {
        mChildren.add(child);
    }

    public List<Atom> getChildren() {
        // Returns the live list, so callers can add or remove children directly.
        return mChildren;
    }

    /**
     * Linear scan in insertion order. When types repeat, the earliest-added match wins; the result
     * is null when nothing matches or there are no children.
     */
    public Atom findByType(int typeToFind) {

        for (Atom a : getChildren()) {
            if (a.isEqualToType(typeToFind)) {
                return a;
            }
        }

        return null;
    }
}
