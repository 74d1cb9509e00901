/**
 * A growable list, like Vector but with a public size and typed accessors for the lists of
 * items and skills.
 */
public final class ObjList {
    public int size;
    private Object data[] = new Object[8];

    public void add(Object obj) {
        insert(obj, size);
    }

    public void insert(Object obj, int index) {
        if (size == data.length) {
            // Doubles capacity when full, so eight slots grow to 16, then 32.
            Object grown[] = new Object[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        // Shifts the tail one slot right to open index; index must lie between 0 and size, and for
        // add (index equal to size) nothing moves.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = obj;
        size++;
    }

    public boolean remove(Object obj) {
        int index = indexOf(obj);
        if (index < 0) {
            return false;
        }
        // Decrementing first makes size minus index the count of elements after the removed one;
        // clearing the vacated slot drops its reference.
        size--;
        System.arraycopy(data, index + 1, data, index, size - index);
        data[size] = null;
        return true;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            data[i] = null;
        }
        size = 0;
    }

    /**
     * Checks only the array length, so indices from size up to capacity return null.
     */
    public Object elementAt(int index) {
        return data[index];
    }

    /**
     * Compares by identity, not equals, and returns the first match.
     */
    public int indexOf(Object obj) {
        for (int i = 0; i < size; i++) {
            if (data[i] == obj) {
                return i;
            }
        }
        return -1;
    }

    public void copyInto(Object array[]) {
        System.arraycopy(data, 0, array, 0, size);
    }

    public Item itemAt(int index) {
        return (Item) data[index];
    }

    public Skill skillAt(int index) {
        return (Skill) data[index];
    }
}
