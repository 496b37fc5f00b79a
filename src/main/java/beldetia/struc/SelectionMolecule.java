package beldetia.struc;

/**
 * Refers to atoms and bonds of another graph; it lists no bond on an atom.
 */
public class SelectionMolecule extends MoleculeGraph {

    @Override
    public void add(MolBond bond) {
        bonds.addElement(bond);
    }
}
