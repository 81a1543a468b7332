package d8;

public interface e_2 {
    void e(Object obj);

    /**
     * Every implementation must supply a context, because the interface gives no default.
     */
    i_2 getContext();
}
