/*
 * Base search type: search methods are empty and getResult returns the unassigned list, null.
 */
package kr.ac.daldator;

import java.util.ArrayList;

public class SearchProto {
    private ArrayList<RDMLModel> queryResult;

    public void search() {     }

    public void doPagingSearch() { }

    public ArrayList<RDMLModel> getResult() {
        return queryResult;
    }
}
