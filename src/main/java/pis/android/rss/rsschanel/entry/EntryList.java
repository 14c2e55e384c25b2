/*
 * Pairs a name with a list of entries; the list is stored and returned as the same object, so the
 * caller and this holder share it and changes through either are seen by both.
 */
package pis.android.rss.rsschanel.entry;

import java.util.ArrayList;

public class EntryList {

    private ArrayList<Entry> arrayList;

    private String name;

    public EntryList(String name, ArrayList<Entry> arrayList) {
        super();
        this.name = name;
        this.arrayList = arrayList;
    }

    public ArrayList<Entry> getArrayList() {
        return arrayList;
    }

    public String getName() {
        return name;
    }

    public void setArrayList(ArrayList<Entry> arrayList) {
        this.arrayList = arrayList;
    }

    public void setName(String name) {
        this.name = name;
    }

}
