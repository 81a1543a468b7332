package function;

public interface Rule {

  public static interface Context2 {

    Call call();
    Sum getState();
    Combiner apply(Sum subState);
  }

  Combiner apply(Context2 context);
}
