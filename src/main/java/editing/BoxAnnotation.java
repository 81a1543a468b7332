package editing;

/** Extra information the model binds to a layout box: its label and whether it is marked. */
public class BoxAnnotation {
	public String label;
	public boolean marked;

	public BoxAnnotation(String label, boolean marked) {
		this.label = label;
		this.marked = marked;
	}
}
