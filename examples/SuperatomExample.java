import beldetia.marvin.modules.SuperatomSgroupCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Does the editor's part: a group X1-X2 bonded to the chain A1-A2 and to the atom B is contracted
 * into its superatom and expanded again, and the coordinates are printed at each step.
 */
public class SuperatomExample {

    public static void main(String[] args) {
        // outside the group
        MolAtom a1 = new MolAtom(-1, 2, 0), a2 = new MolAtom(-2.5, 2.5, 0), b = new MolAtom(3, 1, 0);
        MoleculeGraph mol = new MoleculeGraph();
        mol.add(a1);
        mol.add(a2);
        mol.add(b);
        mol.add(new MolBond(a1, a2));
        // the group, with its attach atoms in the order of its bonds to the rest
        MolAtom x1 = new MolAtom(0, 0, 0), x2 = new MolAtom(1.54, 0, 0);
        MoleculeGraph group = new MoleculeGraph();
        group.add(x1);
        group.add(x2);
        group.add(new MolBond(x1, x2));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1, x2);
        print("expanded", mol, group);

        // contracted, the bonds to the rest start from the superatom and are listed on it
        MoleculeGraph superAtomBonds = new MoleculeGraph();
        superAtomBonds.add(sgroup.getSuperAtom());
        superAtomBonds.add(new MolBond(sgroup.getSuperAtom(), a1));
        superAtomBonds.add(new MolBond(sgroup.getSuperAtom(), b));
        SuperatomSgroupCoords coords = new SuperatomSgroupCoords();
        coords.callback("setMol", mol);
        coords.callback("setSgroupGraph", group);
        coords.callback("setSgroupBonds", new MolBond[]{ superAtomBonds.getBond(0), superAtomBonds.getBond(1) });
        coords.callback("setOptions", 0);
        coords.callback("contract", sgroup);
        print("contracted", mol, superAtomBonds);

        // expanded, they start from the attach atoms and are listed on no atom
        coords.callback("setSgroupBonds", new MolBond[]{ new MolBond(x1, a1), new MolBond(x2, b) });
        coords.callback("expand", sgroup);
        print("expanded again", mol, group);
    }

    private static void print(String title, MoleculeGraph mol, MoleculeGraph group) {
        System.out.println(title + ":");
        String[] names = { "A1", "A2", "B" };
        for(int i = 0; i < mol.getAtomCount(); i++) {
            System.out.printf("  %-10s %7.3f %7.3f%n", names[i], mol.getAtom(i).getX(), mol.getAtom(i).getY());
        }
        for(int i = 0; i < group.getAtomCount(); i++) {
            String name = group.getAtomCount() == 1 ? "superatom" : "X" + (i + 1);
            System.out.printf("  %-10s %7.3f %7.3f%n", name, group.getAtom(i).getX(), group.getAtom(i).getY());
        }
    }
}
