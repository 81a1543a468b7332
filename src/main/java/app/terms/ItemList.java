/*
 * A Reference made of ordered terms, rebuildable from a new term list.
 */
package app.terms;

import eval.Reference;

import java.util.List;

public interface ItemList extends Reference {
	public ItemList withTerms(List items);

	public int count();
	
	public List getTerms();
}
