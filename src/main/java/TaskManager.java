/*
 * Keeps the task table. Titles, types, descriptions and objectives load from task.bin into
 * parallel arrays, and taskStates holds each task's progress: 0 not taken, 1 accepted, and 10 plus
 * the tier once submitted. States are saved to and restored from numbered records of the "task"
 * store through GameUtils. Task text is the description with one count placeholder filled in,
 * wrapped to 224 pixels. loadTasks must run before any other method.
 */
import java.io.DataInputStream;
import java.util.Vector;

// 任务管理
public final class TaskManager {
    public static byte[] taskStates;
    public static byte[] taskTypes;
    private static String[] titles;
    private static String[] descriptions;
    private static String[] objectives;

    // 初始化任务数据
    public static void loadTasks() {
        DataInputStream dis = new DataInputStream("".getClass()
                .getResourceAsStream("/" + "task.bin"));
        try {
            // Each record is a header string and a body string. The header's first character is a
            // single-digit task type and the rest is the title; the body is split at '%' into
            // description and objective.
            int len = dis.readByte();
            taskStates = new byte[len];
            titles = new String[len];
            descriptions = new String[len];
            objectives = new String[len];
            taskTypes = new byte[len];
            for (int i = 0; i < len; i++) {
                String header = GameUtils.readString(dis);
                taskTypes[i] = Byte.parseByte(String.valueOf(header.charAt(0)));
                titles[i] = header.substring(1);
                // A body with no '%' yields one part, so parts[1] throws and loading stops at that
                // task.
                String[] parts = GameUtils.splitString(GameUtils.readString(dis),
                        '%');
                descriptions[i] = parts[0];
                objectives[i] = parts[1];
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int indexOfTask(String title) {
        // Returns the first exact title match, or -1.
        for (int i = 0; i < titles.length; i++) {
            if (title.equals(titles[i])) {
                return i;
            }
        }
        return -1;
    }

    public static void saveTaskState(int record) {
        // Records 1 to 3 exist once saveRecord has filled a new store.
        GameUtils.saveRecord(taskStates, "task", record);
    }

    public static void restoreTaskState(int record) {
        byte[] data = GameUtils.loadRecord("task", record);
        // A missing store or record leaves the states unchanged, and a shorter record updates only
        // the leading tasks.
        if (data != null) {
            for (int i = 0; i < data.length && i < taskStates.length; i++) {
                taskStates[i] = data[i];
            }
        }
    }

    public static String[] acceptTask(String title) {
        int index = indexOfTask(title);
        if (index != -1) {
            // Accepting also sets the canvas phase to the task's type byte. An unknown title
            // changes nothing and returns null.
            taskStates[index] = 1;
            GameCanvas.instance.phase = taskTypes[index];
            return buildTaskText(index);
        }
        return null;
    }

    public static void submitTask(String title) {
        int index = indexOfTask(title);
        if (index != -1) {
            // A submitted task stores 10 plus the current tier, so tier 2 gives 12, which
            // getTaskListForStage(2) then lists.
            taskStates[index] = (byte) (10 + GameCanvas.getTier());
        }
    }

    public static void resetTasks() {
        for (int i = 0; i < taskStates.length; i++) {
            taskStates[i] = 0;
        }
    }

    public static String[] getActiveTaskTexts() {
        Vector vec = new Vector();
        for (int i = 0; i < taskStates.length; i++) {
            // Lines from every accepted task are joined in task order. With none accepted, a
            // single placeholder line is returned.
            if (taskStates[i] == 1) {
                String[] texts = buildTaskText(i);
                for (int j = 0; j < texts.length; j++) {
                    vec.addElement(texts[j]);
                }
            }
        }
        if (vec.size() == 0) {
            return new String[]{"没有任务"};
        }
        String[] result = new String[vec.size()];
        vec.copyInto(result);
        return result;
    }

    private static String[] buildTaskText(int taskIndex) {
        // 将 $G名称$ 或 $W名称$ 占位符替换为对应的数量
        String text = descriptions[taskIndex];
        // Only the first $...$ token is replaced, and it needs a closing '$'. The letter after the
        // first '$' picks the source, G for kill counts and W for item stock, and an unknown name
        // or letter gives 0. For example, "Kill $Gwolf$ of 5" with 3 kills becomes "Kill 3 of 5".
        int start = text.indexOf('$');
        if (start != -1) {
            int end = text.indexOf('$', start + 1);
            String token = text.substring(start, end + 1);
            char typ = token.charAt(1);
            String name = token.substring(2, token.length() - 1);
            byte value = 0;
            if (typ == 'G') {
                int idx = Monster.indexOf(name);
                if (idx != -1) {
                    value = Monster.killCounts[idx];
                }
            } else if (typ == 'W') {
                int idx = Item.findIndexByName(name);
                if (idx != -1) {
                    value = GameCanvas.player.itemStock[idx];
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append(text.substring(0, start));
            sb.append(value);
            sb.append(text.substring(end + 1));
            text = sb.toString();
        }
        return GameUtils.wrapText(GameCanvas.font, text, 224);
    }

    public static String[] getTaskListForStage(int stage) {
        Vector vec = new Vector();
        for (int i = 0; i < taskStates.length; i++) {
            // A task submitted at this stage is listed as it is. Otherwise, when this stage is the
            // current tier, accepted tasks are listed with a leading "C". With no match, the list
            // holds one placeholder line.
            if (taskStates[i] - 10 == stage) {
                vec.addElement(objectives[i]);
            } else if (GameCanvas.getTier() == stage && taskStates[i] == 1) {
                vec.addElement(new StringBuffer("C").append(objectives[i]).toString());
            }
        }
        String[] list;
        if (vec.size() == 0) {
            list = new String[]{"没有任务"};
        } else {
            list = new String[vec.size()];
            vec.copyInto(list);
        }
        return list;
    }
}
