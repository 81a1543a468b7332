package tree;

import java.util.List;

/** A node that holds an ordered list of children. */
public interface ChildContainer {
	List getChildren();
}
