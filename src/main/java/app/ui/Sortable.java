package app.ui;

import java.util.Comparator;

/**
 * List that can be sorted by column; getComparator gives the comparator for a column.
 */
public interface Sortable {

	String getTitle2();
	
	int[] getSortColumns();
	
    /**
     * @param column The column to be sorted.
     * @return The comparator corresponding to the column. 
     */
    Comparator getComparator(int column);
    
    int getCount();
    
    /**
     * Sets the comparator.
     * 
     * @param comparator The new comparator. 
     */
    void setComparator(Comparator comparator);
}
