// [文本项，按需换行]
public final class LoadedText {

    public String label;

    public int count;

    public String description;

    public int kind;

    public String[] lines;

    public LoadedText(int kind, String label, int count, String description) {
        this.kind = kind;
        this.label = label;
        this.count = count;
        this.description = description;
    }

    /**
     * description is wrapped once at width 136 on the first call; later calls reuse lines.
     */
    public final void loadLines()
    {
        if( lines == null )
            lines = GameUtils.wrapText( GameCanvas.font, description, 136 );
    }
}
