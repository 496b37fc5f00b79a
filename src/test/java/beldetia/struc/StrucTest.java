/*
 * Checks fragment numbering and selection in MoleculeGraph, and the rotation, translation, product
 * and mirror of CTransform3D, on points worked out by hand.
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StrucTest {

    @Test
    public void fragmentsFollowTheGraphsBonds() {
        MoleculeGraph g = new MoleculeGraph();
        MolAtom[] a = new MolAtom[5];
        for(int i = 0; i < a.length; i++) {
            a[i] = new MolAtom(i, 0, 0);
            g.add(a[i]);
        }
        g.add(new MolBond(a[3], a[0]));
        g.add(new MolBond(a[4], a[1]));
        g.add(new MolBond(a[1], a[3]));
        // Bonds 3-0, 4-1 and 1-3 join atoms 0, 1, 3 and 4 and leave atom 2 alone; the first pass
        // ends with ids 0, 0, 2, 0, 1, so a second pass is needed before atom 4 gets 0.
        int[] ids = g.getFragIds();
        assertEquals(ids[0], ids[4]);
        assertFalse(ids[0] == ids[2]);

        SelectionMolecule selection = new SelectionMolecule();
        g.findFrag(2, selection);
        assertEquals(1, selection.getAtomCount());
        // findFrag adds to the same selection, so the atom count grows from 1 to 5, and all three
        // bonds come from this second call.
        g.findFrag(4, selection);
        assertEquals(5, selection.getAtomCount());
        assertEquals(3, selection.getBondCount());
        assertEquals(2, a[1].getBondCount()); // the selection lists no bond on an atom
    }

    @Test
    public void transformRotatesTranslatesAndMirrors() {
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI/2);
        t.setTranslation(1, 0, 0);
        // A quarter turn sends (1, 0) to (0, 1), and the translation then adds (1, 0).
        assertPoint(1, 1, 0, t, new DPoint3(1, 0, 0));
        t.setRotationCenter(new DPoint3(1, 1, 0));
        assertPoint(1, 1, 0, t, new DPoint3(1, 1, 0));
        // The translation is now (2, 0), so (1, 1) stays put, and (2, 1) turns to (-1, 2) and then
        // shifts to (1, 2).
        assertPoint(1, 2, 0, t, new DPoint3(2, 1, 0));

        // this = this * t: the translation is applied first, then the rotation
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(1, 0, 0);
        t.setIdentity();
        t.setRotation(0, 0, 1, Math.PI/2);
        t.mul(shift);
        assertPoint(0, 1, 0, t, new DPoint3(0, 0, 0));

        // mirror through the line at 45 degrees, as the module builds it
        CTransform3D flip = new CTransform3D();
        t.setIdentity();
        t.setRotation(0, 0, 1, -Math.PI/4);
        flip.m11 = -1;
        flip.mul(t);
        t.setRotation(0, 0, 1, Math.PI/4);
        t.mul(flip);
        // The product rotates by -45 degrees, flips y, then rotates back by 45 degrees, which
        // reflects across the line y = x; z is unchanged.
        assertPoint(0, 2, 3, t, new DPoint3(2, 0, 3));
    }

    private static void assertPoint(double x, double y, double z, CTransform3D t, DPoint3 p) {
        // transform moves p in place, so p is read after the call.
        t.transform(p);
        assertArrayEquals(new double[]{ x, y, z }, new double[]{ p.x, p.y, p.z }, 1e-9);
    }
}
