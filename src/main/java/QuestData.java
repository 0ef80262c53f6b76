// 任务数据
public final class QuestData {
    /**
     * Plain data holder whose fields are set directly by callers.
     */
    public int id;
    public byte status;
    public byte stage;
    public String title;
    public String objective;
    public String detail;
    public String reward;
}
