// 有名字的标志位
public final class NamedFlag {
    /**
     * Holds a name with one byte of state; the fields are set directly.
     */
    public String name;
    public byte flag;
}
