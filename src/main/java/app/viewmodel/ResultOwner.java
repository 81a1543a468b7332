/*
 * Extends o_2 with a single accessor returning a ResultHolder.
 */
package app.viewmodel;

import androidx.lifecycle.o_2;

public interface ResultOwner extends o_2 {

	ResultHolder getOwner();

}
