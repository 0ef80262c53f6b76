// [文本项，按需换行]
public final class LoadedText {

    public String label;

    public int index;

    public String resKey;

    public int kind;

    public String[] lines;

    /**
     * count is stored as index.
     */
    public LoadedText(int kind, String label, int count, String resKey) {
        this.kind = kind;
        this.label = label;
        this.index = count;
        this.resKey = resKey;
    }

    /**
     * resKey is wrapped once at width 136 on the first call; later calls reuse lines.
     */
    public final void loadLines()
    {
        if( lines == null )
            lines = GameUtils.wrapText( GameCanvas.font, resKey, 136 );
    }
}
