package function;

public interface Call extends Cloneable {

  Combiner getResult();
}
